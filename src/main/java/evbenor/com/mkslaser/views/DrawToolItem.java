/*
 * Builds a tool button from an inflated layout: a title that toggles a highlight, and three size
 * views of which one is shown at full opacity. Both kinds of tap report to one listener, 0 for the
 * title and 1 to 3 for a size, so the caller tells them apart by the number alone. Neither setter
 * calls the listener, so only taps report.
 */
package evbenor.com.mkslaser.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import evbenor.com.mkslaser.R;

/**
 * Tool button (title from HomeItem's itemTitle) with three size choices, 1 large to 3 small.
 * A tap on the tool toggles its selection and calls ChooseItem(0); a size calls ChooseItem(1..3).
 */
public class DrawToolItem extends LinearLayout implements View.OnClickListener {

    public interface OnChooseListener {
        void ChooseItem(int position);
    }

    private TextView titleView;
    private View[] sizeViews;
    private boolean isselected;
    private OnChooseListener listener;

    public DrawToolItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.draw_tool_item, this, true);
        // The title comes from the HomeItem attribute set, not a styleable of its own, and the
        // array is recycled right after that one read.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.HomeItem);
        titleView = findViewById(R.id.tool_title);
        titleView.setText(a.getString(R.styleable.HomeItem_itemTitle));
        a.recycle();
        sizeViews = new View[]{findViewById(R.id.tool_size1), findViewById(R.id.tool_size2), findViewById(R.id.tool_size3)};
        titleView.setOnClickListener(this);
        for (View v : sizeViews) {
            v.setOnClickListener(this);
        }
    }

    public void setOnChooseListener(OnChooseListener listener) {
        this.listener = listener;
    }

    //选中的尺寸 1..3
    public void setChoose(int position) {
        for (int i = 0; i < sizeViews.length; i++) {
            // position is 1-based: setChoose(2) makes the middle view opaque and dims the other
            // two to 0.3, while 0 or any number past 3 dims all three.
            sizeViews[i].setAlpha(i == position - 1 ? 1f : 0.3f);
        }
    }

    public boolean isIsselected() {
        return isselected;
    }

    public void setIsselected(boolean isselected) {
        this.isselected = isselected;
        titleView.setBackgroundColor(isselected ? Color.parseColor("#FFD54F") : Color.TRANSPARENT);
    }

    @Override
    public void onClick(View v) {
        int position = 0;
        if (v == titleView) {
            // A title tap always sends position 0, whatever the new state, so the listener must
            // read isIsselected to learn whether the tool is now on or off.
            setIsselected(!isselected);
        } else {
            for (int i = 0; i < sizeViews.length; i++) {
                if (v == sizeViews[i]) position = i + 1;
            }
            setChoose(position);
        }
        if (listener != null) {
            listener.ChooseItem(position);
        }
    }
}
