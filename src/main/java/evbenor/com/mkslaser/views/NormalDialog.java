/*
 * A title-less dialog whose title and two buttons are looked up by fixed ids in whatever layout
 * the constructor receives. A button tap closes the dialog when no listener is set; otherwise it
 * goes to the listener, which then has to dismiss the dialog itself.
 */
package evbenor.com.mkslaser.views;

import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import evbenor.com.mkslaser.R;

/**
 * A dialog with a title and two buttons, cancel and other (confirm). Subclasses can pass their own
 * layout, which must hold the same three views.
 */
public class NormalDialog extends Dialog implements View.OnClickListener {
    private static final String TAG = "NormalDialog";
    protected TextView titleView;
    protected Button cancelBtn;
    protected Button otherBtn;
    protected TwoClickListener twoClickListener;

    public interface TwoClickListener {
        void Cancel();

        void Other();
    }

    public NormalDialog(Context context) {
        this(context, R.layout.dialog_normal);
    }

    protected NormalDialog(Context context, int layoutId) {
        super(context);
        // The window feature has to be requested before setContentView, because Android rejects
        // feature requests once content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(layoutId);
        titleView = findViewById(R.id.dialog_title);
        cancelBtn = findViewById(R.id.dialog_cancel);
        otherBtn = findViewById(R.id.dialog_other);
        cancelBtn.setOnClickListener(this);
        otherBtn.setOnClickListener(this);
    }

    @Override
    public void setTitle(CharSequence title) {
        titleView.setText(title);
    }

    public void setCancelText(String text) {
        cancelBtn.setText(text);
    }

    public void setOtherText(String text) {
        otherBtn.setText(text);
    }

    public void setSize(int width, int height) {
        getWindow().setLayout(width, height);
    }

    public void setTwoClickListener(TwoClickListener listener) {
        twoClickListener = listener;
    }

    @Override
    public void onClick(View v) {
        Log.i(TAG, "onClick: " + v.getId());
        // The tapped view id picks Cancel only for the cancel button; any other view, the confirm
        // button included, lands in Other.
        if (twoClickListener == null) {
            dismiss();
        } else if (v.getId() == R.id.dialog_cancel) {
            twoClickListener.Cancel();
        } else {
            twoClickListener.Other();
        }
    }
}
