package evbenor.com.mkslaser.views;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import evbenor.com.mkslaser.R;

/**
 * Dialog with a title, a progress bar (0-100) and two buttons, cancel and other (confirm), used by
 * the slice screen for slicing and upload progress.
 */
public class ProgressDialog extends Dialog implements View.OnClickListener {
    private TextView titleView;
    private ProgressBar progressBar;
    private Button cancelBtn, otherBtn;
    private TwoClickListener listener;

    public ProgressDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.progress_dialog);
        setCancelable(false);
        titleView = (TextView) findViewById(R.id.progress_title);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        cancelBtn = (Button) findViewById(R.id.progress_cancel);
        otherBtn = (Button) findViewById(R.id.progress_other);
        cancelBtn.setOnClickListener(this);
        otherBtn.setOnClickListener(this);
    }

    public interface TwoClickListener {
        void Cancel();

        void Other();
    }

    public void setTwoClickListener(TwoClickListener listener) {
        this.listener = listener;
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

    public void setProgressBar(int progress) {
        progressBar.setProgress(progress);
    }

    public int getProgressBar() {
        return progressBar.getProgress();
    }

    public void setProgressBarVisible(int visibility) {
        progressBar.setVisibility(visibility);
    }

    public void setCancelBtnVisible(int visibility) {
        cancelBtn.setVisibility(visibility);
    }

    public void setOtherBtnVisible(int visibility) {
        otherBtn.setVisibility(visibility);
    }

    @Override
    public void onClick(View view) {
        if (listener == null) return;
        if (view.getId() == R.id.progress_cancel) {
            listener.Cancel();
        } else {
            listener.Other();
        }
    }
}
