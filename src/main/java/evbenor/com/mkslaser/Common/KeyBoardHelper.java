/*
 * Reports the soft keyboard opening and closing by watching layout passes. onCreate must be called
 * after setContentView, since it adds a global layout listener to android.R.id.content. Each pass
 * compares the screen height with the bottom of the visible window frame and calls the listener
 * only when that gap changes. The listener may be set before or after onCreate.
 */
package evbenor.com.mkslaser.Common;

import android.app.Activity;
import android.graphics.Rect;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Watches the activity's content view and reports the soft keyboard's height when it opens and
 * closes: the keyboard is taken as open when the visible frame is more than a fifth of the screen
 * shorter than the screen.
 */
public class KeyBoardHelper {
    private static final String TAG = "KeyBoardHelper";
    private Activity activity;
    private OnKeyBoardStatusChangeListener onKeyBoardStatusChangeListener;
    private int screenHeight;
    /**
     * The last height that was reported, with 0 meaning closed.
     */
    private int blankHeight = 0;

    public KeyBoardHelper(Activity activity) {
        this.activity = activity;
        // Read once here, so the threshold does not follow a rotation.
        screenHeight = activity.getResources().getDisplayMetrics().heightPixels;
    }

    public void onCreate() {
        View content = activity.findViewById(android.R.id.content);
        content.getViewTreeObserver().addOnGlobalLayoutListener(onGlobalLayoutListener);
    }

    public void setOnKeyBoardStatusChangeListener(OnKeyBoardStatusChangeListener listener) {
        this.onKeyBoardStatusChangeListener = listener;
    }

    private ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            Rect rect = new Rect();
            activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
            int newBlankHeight = screenHeight - rect.bottom;
            // With a 2000-pixel screen the threshold is 400: a 150-pixel gap such as a navigation
            // bar counts as 0, while an 800-pixel gap is an open keyboard of 800.
            if (newBlankHeight <= screenHeight / 5) {
                newBlankHeight = 0;
            }
            // Only changes are reported; a resize from 800 to 820 calls OnKeyBoardPop(820) again.
            if (newBlankHeight == blankHeight) {
                return;
            }
            Log.i(TAG, "keyboard height " + blankHeight + " -> " + newBlankHeight);
            int oldBlankHeight = blankHeight;
            blankHeight = newBlankHeight;
            if (onKeyBoardStatusChangeListener == null) {
                return;
            }
            if (newBlankHeight > 0) {
                onKeyBoardStatusChangeListener.OnKeyBoardPop(newBlankHeight);
            } else {
                // Closing reports the height that was open, because blankHeight is already 0 at
                // this point.
                onKeyBoardStatusChangeListener.OnKeyBoardClose(oldBlankHeight);
            }
        }
    };

    public interface OnKeyBoardStatusChangeListener {
        void OnKeyBoardPop(int keyboardHeight);

        void OnKeyBoardClose(int oldKeyboardHeight);
    }
}
