import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.*;
import java.io.File;
import java.util.Set;

// Rewrites an AAR built on com.android.support to AndroidX: Jetify <in.aar> <out.aar>
public class Jetify {
    public static void main(String[] a) {
        // a[0] is the input AAR and a[1] the output; both arguments are required, with no usage
        // check.
        Processor.Companion.createProcessor4(ConfigParser.INSTANCE.loadDefaultConfig(), false, false, true,
                false, false, null, TimestampsPolicy.Companion.getKEEP_PREVIOUS())
            .transform2(Set.of(new FileMapping(new File(a[0]), new File(a[1]))), true, false);
    }
}
