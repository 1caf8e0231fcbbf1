package evbenor.com.mkslaser.Utils;

import android.widget.CheckBox;

import java.util.List;

/**
 * Makes a list of check boxes act as one radio group; a box is named by its index in the list.
 */
public class CheckBoxUtil {

    /**
     * Checks the box at index (a number as a string) and unchecks the others.
     */
    public static void checkOne(List<CheckBox> list, String index) {
        for (int i = 0; i < list.size(); i++) {
            // An index that names no box, such as the "" that getOne returns, leaves every box
            // unchecked.
            list.get(i).setChecked(String.valueOf(i).equals(index));
        }
    }

    public static void unCheck(List<CheckBox> list) {
        for (CheckBox box : list) {
            box.setChecked(false);
        }
    }

    /**
     * The index of the first checked box as a string, "" when none is checked.
     */
    public static String getOne(List<CheckBox> list) {
        // When several boxes are checked, only the first one counts.
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).isChecked()) {
                return String.valueOf(i);
            }
        }
        return "";
    }
}
