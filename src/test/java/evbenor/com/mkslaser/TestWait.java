package evbenor.com.mkslaser;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/** Lets the links' threads and the laser stand-in work, running the main looper, until done holds (15 s at most). */
final class TestWait {
    static void waitFor(BooleanSupplier done) {
        // 300 × 50 ms gives 15 s at most. The condition is checked after each idle, so a condition
        // that already holds returns without sleeping.
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out");
    }
}
