package evbenor.com.mkslaser.Utils;

import android.util.Log;

import evbenor.com.mkslaser.Models.CommandSetInfo;

public class engraveUtils {

    /**
     * True for a real-time command, which the machine answers without "ok": "?", "!", "~", 0x18,
     * and the override bytes 0x80 and above (with the 0xC2 that UTF-8 puts before them).
     */
    public static boolean CMDWithoutOK(byte[] cmd) {
        if (cmd == null || cmd.length == 0) {
            return false;
        }
        for (byte b : cmd) {
            // Every byte must be real-time. One ordinary byte, as in "?\n" or "$H", means an "ok"
            // will follow.
            if (b != '?' && b != '!' && b != '~' && b != 0x18 && (b & 0xFF) < 0x80) {
                return false;
            }
        }
        return true;
    }

    /**
     * The text to send for a control command; "" means nothing is sent. Power is changed with the
     * real-time override bytes (0x9A/0x9B +-10, 0x9C/0x9D +-1) that take currentPower to power.
     */
    public static String string2Command(CommandSetInfo info) {
        String option = info.getOption() == null ? "" : info.getOption();
        switch (option) {
            case "x_add":
                // G91 makes the jog relative to the current head position. locat uses G90 for an
                // absolute move.
                return "$J=G91 X" + info.getDistance() + " F" + info.getSpeed() + "\n";
            case "x_sub":
                return "$J=G91 X-" + info.getDistance() + " F" + info.getSpeed() + "\n";
            case "y_add":
                return "$J=G91 Y" + info.getDistance() + " F" + info.getSpeed() + "\n";
            case "y_sub":
                return "$J=G91 Y-" + info.getDistance() + " F" + info.getSpeed() + "\n";
            case "home":
                return "$H\n";
            case "locat":
                return "$J=G90 X0 Y0 F" + info.getSpeed() + "\n";
            case "weaklight":
                return "M03 S20\n";
            case "offlight":
                return "M5\n";
            case "oncool":
                return "M8\n";
            case "offcool":
                return "M9\n";
            case "checkAndEngraving":
                return "[ESP220]/" + info.getPrintFileName() + "\n";
            case "power":
                int diff;
                try {
                    // Null or non-numeric power text ends here, and nothing is sent.
                    diff = Integer.parseInt(info.getPower().trim()) - Integer.parseInt(info.getCurrentPower().trim());
                } catch (Exception e) {
                    Log.e("string2Command", "power: " + info.getPower() + " current: " + info.getCurrentPower());
                    return "";
                }
                StringBuilder sb = new StringBuilder();
                // Example: power 57 from currentPower 30 gives a diff of 27, so two 0x9A bytes
                // then seven 0x9C bytes.
                for (int i = 0; i < Math.abs(diff) / 10; i++) {
                    sb.append(diff > 0 ? (char) 0x9A : (char) 0x9B);
                }
                for (int i = 0; i < Math.abs(diff) % 10; i++) {
                    sb.append(diff > 0 ? (char) 0x9C : (char) 0x9D);
                }
                return sb.toString();
            default:
                return "";
        }
    }
}
