package evbenor.com.mkslaser.views;

import android.content.Context;
import android.widget.ProgressBar;

import evbenor.com.mkslaser.R;

/**
 * A NormalDialog with a progress bar (0-100) under its title, used by the slice screen for slicing
 * and upload progress.
 */
public class ProgressDialog extends NormalDialog {
    private ProgressBar progressBar;

    public ProgressDialog(Context context) {
        super(context, R.layout.progress_dialog);
        // Back and outside taps do not close it. Only the buttons do, through
        // NormalDialog.onClick.
        setCancelable(false);
        progressBar = findViewById(R.id.progress_bar);
    }

    public void setProgressBar(int progress) {
        progressBar.setProgress(progress);
    }

    public int getProgressBar() {
        return progressBar.getProgress();
    }

    /**
     * Takes View.VISIBLE, INVISIBLE or GONE. The same holds for the two button setters below.
     */
    public void setProgressBarVisible(int visibility) {
        progressBar.setVisibility(visibility);
    }

    public void setCancelBtnVisible(int visibility) {
        cancelBtn.setVisibility(visibility);
    }

    public void setOtherBtnVisible(int visibility) {
        otherBtn.setVisibility(visibility);
    }
}
