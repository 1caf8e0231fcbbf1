/*
 * Draws the numbers 1 to 10 in a row around the current value and turns horizontal drags into
 * single-step value changes. A drag keeps a pixel offset. Each time the offset passes half an item
 * width, the value moves one step and the offset is pulled back by a width, so the numbers follow
 * the finger. On release the offset resets, and a fast release turns the velocity into a step
 * count that a posted runnable spends at one step every 40 ms. Every user step calls the value
 * listener, and scroll-state listeners hear only real changes of state.
 */
package evbenor.com.mkslaser.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Horizontal number picker: the numbers min..max in a row, the current one in the middle.
 * A drag moves the value one step per item width, a fling keeps it moving a few more steps,
 * a tap is a click.
 */
public class NumberPicker extends View {

    public interface OnValueChangeListener {
        void onValueChange(NumberPicker picker, int oldVal, int newVal);
    }

    public interface OnScrollListener {
        int SCROLL_STATE_IDLE = 0;
        int SCROLL_STATE_TOUCH_SCROLL = 1;
        int SCROLL_STATE_FLING = 2;

        void onScrollStateChange(NumberPicker picker, int scrollState);
    }

    private final int minValue = 1;
    private final int maxValue = 10;
    private int value = 1;
    private int itemSpacing = 0;
    private int scrollState = OnScrollListener.SCROLL_STATE_IDLE;
    /**
     * Pixel shift of the row from its resting place, positive to the right; it is reset to 0 on
     * each down and on release.
     */
    private float offset;
    private float lastX;
    private boolean moved;
    /**
     * Signed count of steps left in a fling, positive toward bigger numbers; 0 means no fling is
     * running.
     */
    private int flingSteps;
    private final int touchSlop;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private VelocityTracker velocityTracker;
    private OnValueChangeListener valueChangeListener;
    private OnScrollListener scrollListener;

    public NumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        paint.setTextSize(18 * getResources().getDisplayMetrics().scaledDensity);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setItemSpacing(int itemSpacing) {
        this.itemSpacing = itemSpacing;
        invalidate();
    }

    public int getValue() {
        return value;
    }

    /** Clamped to min..max; does not call the value-change listener (only the user's scroll does). */
    public void setValue(int value) {
        this.value = Math.max(minValue, Math.min(maxValue, value));
        invalidate();
    }

    public int getMinValue() {
        return minValue;
    }

    public int getMaxValue() {
        return maxValue;
    }

    public int getScrollState() {
        return scrollState;
    }

    public void setOnValueChangedListener(OnValueChangeListener listener) {
        this.valueChangeListener = listener;
    }

    public void setOnScrollListener(OnScrollListener listener) {
        this.scrollListener = listener;
    }

    private float itemWidth() {
        // Each item is twice the width of the widest label, "10", plus the spacing, so every
        // number gets the same slot.
        return paint.measureText(String.valueOf(maxValue)) * 2 + itemSpacing;
    }

    /** One step left (-1) or right (+1); false at either end. */
    private boolean step(int dir) {
        int old = value;
        setValue(value + dir);
        if (old == value) {
            return false;
        }
        if (valueChangeListener != null) {
            valueChangeListener.onValueChange(this, old, value);
        }
        return true;
    }

    private void setScrollState(int state) {
        if (scrollState != state) {
            scrollState = state;
            if (scrollListener != null) {
                scrollListener.onScrollStateChange(this, state);
            }
        }
    }

    private final Runnable flingRunnable = new Runnable() {
        @Override
        public void run() {
            // Each run takes one step toward the sign of flingSteps. When the count reaches 0, or
            // a step fails at an end, the fling ends and the state returns to idle.
            if (flingSteps != 0 && step(flingSteps > 0 ? 1 : -1)) {
                flingSteps -= flingSteps > 0 ? 1 : -1;
                postDelayed(this, 40);
            } else {
                flingSteps = 0;
                setScrollState(OnScrollListener.SCROLL_STATE_IDLE);
            }
        }
    };

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int h = (int) (paint.getTextSize() * 2.5f);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(h, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = itemWidth();
        float cx = getWidth() / 2f + offset;
        // ascent is negative, so subtracting half of descent plus ascent puts the baseline where
        // the glyphs sit centred on the middle line.
        float cy = getHeight() / 2f - (paint.descent() + paint.ascent()) / 2;
        for (int v = minValue; v <= maxValue; v++) {
            float x = cx + (v - value) * w;
            // Numbers more than one slot past either edge are skipped; partly visible ones at the
            // border are still drawn.
            if (x < -w || x > getWidth() + w) {
                continue;
            }
            paint.setColor(v == value ? Color.BLACK : Color.GRAY);
            canvas.drawText(String.valueOf(v), x, cy, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A new touch stops any running fling at once and starts the drag from a zero
                // offset.
                removeCallbacks(flingRunnable);
                flingSteps = 0;
                lastX = event.getX();
                moved = false;
                offset = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getX() - lastX;
                // Until the finger has once passed the touch slop, the move is ignored and lastX
                // stays at the down point, so the slop distance still counts toward the first
                // offset.
                if (!moved && Math.abs(dx) < touchSlop) {
                    break;
                }
                moved = true;
                setScrollState(OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
                lastX = event.getX();
                offset += dx;
                // dragging to the left brings the bigger numbers to the middle
                float w = itemWidth();
                // Example with w = 60: a drag of -35 px gives an offset of -35, past -30, so the
                // value rises by one and the offset becomes 25. At 10 the step fails and the loop
                // stops, leaving the offset to keep growing.
                while (offset <= -w / 2 && step(1)) {
                    offset += w;
                }
                while (offset >= w / 2 && step(-1)) {
                    offset -= w;
                }
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                offset = 0;
                invalidate();
                velocityTracker.computeCurrentVelocity(1000);
                float vx = velocityTracker.getXVelocity();
                velocityTracker.recycle();
                velocityTracker = null;
                // A release without a drag counts as a click, but only on ACTION_UP, not on
                // cancel.
                if (!moved) {
                    if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                        performClick();
                    }
                } else if (Math.abs(vx) > ViewConfiguration.get(getContext()).getScaledMinimumFlingVelocity()) {
                    // Velocity is in pixels per second, so a leftward fling of -1200 px/s with w =
                    // 60 gives 1200 / 60 / 4 = 5 steps up. The cast truncates, so a fling just
                    // over the minimum can give 0 steps, and the runnable then goes idle at once.
                    flingSteps = (int) (-vx / itemWidth() / 4);
                    setScrollState(OnScrollListener.SCROLL_STATE_FLING);
                    post(flingRunnable);
                } else {
                    setScrollState(OnScrollListener.SCROLL_STATE_IDLE);
                }
                break;
        }
        return true;
    }
}
