/*
 * Shows the two-button dialog with a text field; getEditText reads the field's current text as
 * typed, untrimmed, on each call.
 */
package evbenor.com.mkslaser.views;

import android.content.Context;
import android.widget.EditText;

import evbenor.com.mkslaser.R;

/**
 * NormalDialog with a text field (dialog_input layout).
 */
public class InputDialog extends NormalDialog {
    private EditText editText;

    public InputDialog(Context context) {
        super(context, R.layout.dialog_input);
        editText = findViewById(R.id.dialog_edit);
    }

    public String getEditText() {
        return editText.getText().toString();
    }
}
