/*
 * Labeled slider row: it inflates a layout holding an icon, a title, min/max labels and a SeekBar,
 * and configures them from XML attributes. The constructor reads the attributes into fields, then
 * init() builds the views from them, so every field must be set before init() runs. The title text
 * is rebuilt as title plus current progress plus an optional unit on progress changes, on touch
 * start and stop, and on programmatic sets. A registered OnSeekBarViewChangeListener hears only
 * touch start and stop, never each intermediate progress value.
 */
package evbenor.com.mkslaser.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import evbenor.com.mkslaser.R;

public class SeekbarItem extends LinearLayout {

    private Context contexts;
    private View rootView;
    private ImageView imageView;
    private TextView textView, minTextView,maxTextView,valueView;
    private SeekBar seekBar;

    private String title,unit;
    private OnSeekBarViewChangeListener listener;
    private Drawable image_normal;
    private int seekBarProgress,maxProgress,minProgress;
    private boolean showValue,showUnit;

    public SeekbarItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.contexts = context;
        // Title, icon and unit come from the shared HomeItem attribute set, and range and display
        // flags come from SeekbarItem. The defaults are max 255, min 0 and showUnit true.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.HomeItem);
        title = a.getString(R.styleable.HomeItem_itemTitle);
        image_normal = a.getDrawable(R.styleable.HomeItem_itemImage);

        TypedArray b = context.obtainStyledAttributes(attrs, R.styleable.SeekbarItem);
        maxProgress = b.getInt(R.styleable.SeekbarItem_maxValue,255);
        minProgress = b.getInt(R.styleable.SeekbarItem_minValue,0);
        showValue = b.getBoolean(R.styleable.SeekbarItem_showValue,false);
        showUnit = b.getBoolean(R.styleable.SeekbarItem_showUnit,true);
        b.recycle();
        unit = a.getString(R.styleable.HomeItem_itemUnit);
        a.recycle();
        // A missing or empty unit falls back to a percent sign, so a title "Power " at progress 40
        // reads "Power 40%".
        if (unit == null || unit.isEmpty()){
            unit="%";
        }
        init();
    }

    private void init() {
        // The layout is inflated with attachToRoot false and added explicitly below, so rootView
        // is the layout's own root rather than this LinearLayout.
        rootView = LayoutInflater.from(contexts).inflate(R.layout.seekbar_item, this,false);
        imageView = (ImageView) rootView.findViewById(R.id.seekBar_image);
        textView = (TextView) rootView.findViewById(R.id.seekBar_title);
        seekBar =(SeekBar)rootView.findViewById(R.id.seekBar_bar);
        minTextView=(TextView)rootView.findViewById(R.id.seekBar_min);
        maxTextView=(TextView)rootView.findViewById(R.id.seekBar_max);
        valueView=(TextView)rootView.findViewById(R.id.seekBar_value);


        imageView.setImageDrawable(image_normal);

        valueView.setVisibility(View.GONE);
        seekBar.setProgress(0);

        seekBar.setMax(maxProgress);
        // SeekBar.setMin exists only from API 26. On older devices the bar starts at 0 whatever
        // minValue says, while the min label still shows minProgress.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            seekBar.setMin(minProgress);
        }
        if(showUnit){
            minTextView.setText(minProgress+unit);
        }else {
            minTextView.setText(minProgress+"");
        }

        maxTextView.setText(maxProgress+unit);
        if(showUnit){
            textView.setText(title+getSeekBarProgress()+unit);
        }else {
            textView.setText(title+getSeekBarProgress());
        }

        addView(rootView);

        seekBar.setOnSeekBarChangeListener(new SeekBarViewChangeListener());
    }

    /**
     * Callback for drag sessions: item is 1 when a touch starts and 0 when it stops, and it comes
     * with the progress at that moment.
     */
    public interface OnSeekBarViewChangeListener {
        void ChangeItem(int item, int seekBarProgress);
    }

    class SeekBarViewChangeListener implements SeekBar.OnSeekBarChangeListener{


        @Override
        public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
            if(showUnit){
                textView.setText(title+getSeekBarProgress()+unit);
            }else {
                textView.setText(title+getSeekBarProgress());
            }

        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // The title refresh here sits inside the null check, so without a listener only
            // onProgressChanged updates the title.
            if (listener != null) {
                listener.ChangeItem(1, getSeekBarProgress());

                if(showUnit){
                    textView.setText(title+getSeekBarProgress()+unit);
                }else {
                    textView.setText(title+getSeekBarProgress());
                }
            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            if (listener != null) {
                listener.ChangeItem(0, getSeekBarProgress());

                if(showUnit){
                    textView.setText(title+getSeekBarProgress()+unit);
                }else {
                    textView.setText(title+getSeekBarProgress());
                }
            }
        }
    }


    public int getSeekBarProgress() {
        return seekBar.getProgress();
    }

    /**
     * SeekBar clamps a progress outside its range. The title is rebuilt from the clamped value
     * read back through getSeekBarProgress, and the listener is not called.
     */
    public void setSeekBarProgress(int progress) {
        seekBar.setProgress(progress);
        if(showUnit){
            textView.setText(title+getSeekBarProgress()+unit);
        }else {
            textView.setText(title+getSeekBarProgress());
        }

    }

    public void setOnSeekBarViewChangeListener(OnSeekBarViewChangeListener listener){
        this.listener = listener;
    }

}
