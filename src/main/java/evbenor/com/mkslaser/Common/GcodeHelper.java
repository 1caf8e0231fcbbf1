package evbenor.com.mkslaser.Common;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import evbenor.com.mkslaser.Models.PrinterFiles;

public class GcodeHelper {
    private static final String TAG = "GcodeHelper";

    /**
     * Reads the [ESP210] listing: one "[FILE:/name.nc|SIZE:1234]" per file, then "[SD Free:...]".
     * Returns the files in listing order, names without the leading "/".
     */
    public static List<PrinterFiles> decodeFileListForESP(String value) {
        List<PrinterFiles> list = new ArrayList<PrinterFiles>();
        // For example, "[FILE:/a.nc|SIZE:1234]" is cut from index 6 to "/a.nc|SIZE:1234", split at
        // "|" to "/a.nc", and the "/" is dropped, giving "a.nc". Other lines are skipped, and
        // empty input gives an empty list.
        for (String line : value.split("\n")) {
            line = line.trim();
            if (!line.startsWith("[FILE:") || !line.endsWith("]")) {
                continue;
            }
            String name = line.substring(6, line.length() - 1).split("\\|")[0];
            if (name.startsWith("/")) {
                name = name.substring(1);
            }
            Log.i(TAG, "decodeFileListForESP: " + name);
            list.add(new PrinterFiles(name));
        }
        return list;
    }
}
