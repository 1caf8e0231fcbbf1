/*
 * Width/height entry row with a lock toggle; while locked, the two values are kept in the
 * proportion originWidth:originHeight. Each field's TextWatcher is attached only while that field
 * has focus, so text set programmatically on the other field does not run that field's watcher. A
 * watcher filters and caps the typed number, then posts it to the handler. The handler clamps it
 * to maxWidth or maxHeight, rewrites the field with its watcher detached and, when locked, derives
 * the other side. Callers set the proportion through setWidthValue then setHeightValue, or through
 * setOriginWH; until then both origins are 80, a 1:1 ratio.
 */
package evbenor.com.mkslaser.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import evbenor.com.mkslaser.R;

public class SliceParamSizeItem extends LinearLayout {
    private View rootView;
    private ImageView imageView,lockImageView;
    private TextView textView;
    private TextView unittextView;
    private EditText widthText, heightText;

    private Drawable image;
    private String unit;
    private String title;
    /**
     * Locked by default, so the ratio applies from the start.
     */
    private boolean isLock = true;

    /**
     * Reference size whose proportion the locked fields keep. Only the ratio between the two
     * values is used.
     */
    private float originWidth = 80;
    private float originHeight = 80;

    /**
     * No method in this class changes these bounds, so handled values end up at most 100.
     */
    private int maxWidth = 100;
    private int maxHeight = 100;

    public SliceParamSizeItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.HomeItem);
        title = a.getString(R.styleable.HomeItem_itemTitle);
        image = a.getDrawable(R.styleable.HomeItem_itemImage);
        unit = a.getString(R.styleable.HomeItem_itemUnit);
        a.recycle();

        rootView = LayoutInflater.from(context).inflate(R.layout.slice_param_size_item, this, false);
        imageView = (ImageView) rootView.findViewById(R.id.param_image);
        textView = (TextView) rootView.findViewById(R.id.param_title);
        unittextView = (TextView) rootView.findViewById(R.id.param_unit);
        widthText = (EditText) rootView.findViewById(R.id.param_width);
        heightText = (EditText) rootView.findViewById(R.id.param_height);
        lockImageView= (ImageView) rootView.findViewById(R.id.param_lock);

        imageView.setImageDrawable(image);
        textView.setText(title);
        unittextView.setText(unit);

        addView(rootView);

        // Tapping the lock icon flips the lock. Re-locking immediately recomputes height from the
        // current width.
        lockImageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("-----", "onClick: lock---");
                setISLock(!isLock);
            }
        });

        // The watcher is added on focus and removed on blur, so only the field being typed in
        // reacts. The handler's writes to the opposite field therefore do not trigger a second
        // recalculation.
        widthText.setOnFocusChangeListener(new OnFocusChangeListener() {
            //焦点改变的事件监听
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus){
                        widthText.addTextChangedListener(widthTextWatcher);
                }else{
                    widthText.removeTextChangedListener(widthTextWatcher);
                };
            }
        });

        heightText.setOnFocusChangeListener(new OnFocusChangeListener() {
            //焦点改变的事件监听
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus){
                    heightText.addTextChangedListener(heightTextWatcher);
                }else{
                    heightText.removeTextChangedListener(heightTextWatcher);
                };
            }
        });
    }

    TextWatcher heightTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            try {
                String temp = heightText.getText().toString().trim();
                Log.i("afterTextChanged", "heightText--"+temp);
                if (temp.isEmpty())
                    return;
                char num = temp.substring(temp.length() - 1).toCharArray()[0];
                // A trailing non-digit is stripped by setText, which re-enters this watcher with
                // the shortened text before execution continues below.
                if (!(num >= 48 && num <= 57)) {
                    heightText.setText(temp.substring(0, temp.length() - 1));
                }
                String temp2 = heightText.getText().toString().trim();
                if (temp2.length() > 0) {
                    // An over-long digit string makes parseInt throw; the exception is caught
                    // below, logged, and nothing is posted. The 2000 cap is coarse, because the
                    // handler clamps again to maxHeight, and a negative result is replaced with
                    // 10.
                    int h = Integer.parseInt(temp2);;

                    if (h > 2000)
                        h = 2000;

                    if (h < 0)
                        h = 10;

                    // The value is posted rather than applied here, so the field is rewritten
                    // after this text-change callback returns instead of from inside it. what=2
                    // marks height and what=1 marks width.
                    Message msg = new Message();
                    msg.what = 2;
                    msg.obj = h;
                    hanler.sendMessage(msg);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    TextWatcher widthTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            try {
                String temp = widthText.getText().toString().trim();
                Log.i("afterTextChanged", "widthText--"+temp);
                if (temp.isEmpty())
                    return;

                char num = temp.substring(temp.length() - 1).toCharArray()[0];
                if (!(num >= 48 && num <= 57)) {
                    widthText.setText(temp.substring(0, temp.length() - 1));
                }

                String temp2 = widthText.getText().toString().trim();
                if (temp2.length() > 0) {
                    int w = Integer.parseInt(temp2);

                    if (w > 2000)
                        w = 2000;

                    if (w < 0)
                        w = 10;

                    Message msg = new Message();
                    msg.what = 1;
                    msg.obj = w;
                    hanler.sendMessage(msg);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }

    };

    /**
     * A Handler created without an explicit Looper binds to the thread that constructs the view,
     * so handleMessage runs on that thread and can touch the EditTexts there.
     */
    private Handler hanler = new Handler() {
        public void handleMessage(Message msg) {
            Log.i("handleMessage", "SliceParamSizeItem--"+msg.what );
            switch (msg.what) {
                case 1: //width
                    // The width watcher is detached while the field is rewritten, because
                    // otherwise setText would post another message and loop. It is re-attached at
                    // the end of the case.
                    widthText.removeTextChangedListener(widthTextWatcher);
                    int w = (int) msg.obj;
                    if (w > maxWidth)
                        w = maxWidth;

                    widthText.setText(String.valueOf(w));
                    widthText.requestFocus();
                    // Focus and the cursor are restored to the end of the text so typing continues
                    // after the rewritten value.
                    widthText.setSelection(String.valueOf(w).length());

                    // when locked, keep the original aspect ratio
                    if (isLock) {
                        // Height is w*originHeight/originWidth, rounded after scaling by 10 and
                        // then integer-divided by 10, which truncates to a whole number. With
                        // origin 80x60 and w=50: 37.5*10=375, and 375/10=37.
                        int h = Math.round(w * originHeight / originWidth * 10) / 10;
                        // A derived height above maxHeight is capped and the width is recomputed
                        // from it. With origin 40x80 and w=90, h=180, so h becomes 100 and
                        // w=round(100*40/80*10)/10=50.
                        if (h > maxHeight) {
                            h = maxHeight;
                            w = Math.round(h * originWidth / originHeight * 10) / 10;

                            widthText.setText(String.valueOf(w));
                            widthText.setSelection(String.valueOf(w).length());
                        }
                        heightText.setText(String.valueOf(h));
                    }
                    widthText.addTextChangedListener(widthTextWatcher);
                    break;
                case 2://height
                    heightText.removeTextChangedListener(heightTextWatcher);
                    // Mirror of the width case with the roles of width and height swapped.
                    int h = (int) msg.obj;
                    if (h > maxHeight)
                        h = maxHeight;

                    heightText.setText(String.valueOf(h));
                    heightText.requestFocus();
                    heightText.setSelection(String.valueOf(h).length());
                    if (isLock) {
                        // This w is the variable declared in the width case, because switch cases
                        // share one scope. It is assigned here before it is read.
                        w = Math.round(h * originWidth / originHeight * 10) / 10;
                        if (w > maxWidth) {
                            w = maxWidth;
                            h = Math.round(w * originHeight / originWidth * 10) / 10;

                            heightText.setText(String.valueOf(h));
                            heightText.setSelection(String.valueOf(h).length());
                        }
                        widthText.setText(String.valueOf(w));
                    }
                    heightText.addTextChangedListener(heightTextWatcher);
                    break;
                default:
                    break;
            }
        }
    };

    public String getWidthValue(){
        return widthText.getText().toString();
    }

    public String getHeightValue(){
        return heightText.getText().toString();
    }

    /**
     * Stores the width as the ratio's reference, then always shows min(maxWidth, 60), which is 60
     * with the fixed max of 100. A non-integer string makes parseInt throw NumberFormatException.
     * Call this before setHeightValue so the height step uses the new origin width.
     */
    public void setWidthValue(String value){
        widthText.setText(value);

        originWidth = Integer.parseInt(value);
        int w = (maxWidth > 60) ? 60 : maxWidth;
        widthText.setText(String.valueOf(w));
    }

    public void setHeightValue(String value) {
        heightText.setText(value);

        originHeight = Integer.parseInt(value);
        int height = (maxHeight > 60) ? 60 : maxHeight;
        heightText.setText(String.valueOf(height));
        // Example with origin 200x100 and displayed height 60: w=round(200*60/100*10)/10=120,
        // which is above maxWidth, so w=100 and h=round(100*100/200*10)/10=50.
        if (isLock) {
            int w = Math.round(originWidth * height / originHeight * 10) / 10;
            if (w > maxWidth) {
                w = maxWidth;
                int h = Math.round(w * originHeight / originWidth * 10) / 10;
                heightText.setText(String.valueOf(h));
            }
            widthText.setText(String.valueOf(w));
        }
    }


    /**
     * Swaps the lock icon's background. Only locking touches the values; unlocking leaves both
     * fields as they are.
     */
    public void setISLock(boolean lock){
        isLock = lock;
        if(isLock){
            lockImageView.setBackground(getResources().getDrawable(R.drawable.parameter_lock));
            // An empty or unreadable width field falls back to 10 before height is derived from
            // the ratio.
            int w = 10;
            String temp = widthText.getText().toString().trim();
            if (temp.length() > 0) {
                try {
                    w = Integer.parseInt(temp);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
            // Uses the same ratio and cap logic as the handler's width case.
            int h = Math.round(w * originHeight / originWidth * 10) / 10;
            if (h > maxHeight) {
                h = maxHeight;
                w = Math.round(h * originWidth / originHeight * 10) / 10;

                widthText.setText(String.valueOf(w));
            }
            heightText.setText(String.valueOf(h));
        }else{
            lockImageView.setBackground(getResources().getDrawable(R.drawable.parameter_unlock));
        }
    }

    /**
     * Sets the reference proportion and displays it unclamped, so the fields can show values above
     * maxWidth or maxHeight until they are next edited.
     */
    public void setOriginWH(int w, int h) {
        originWidth = w;
        originHeight = h;

        widthText.setText(String.valueOf(w));
        heightText.setText(String.valueOf(h));
    }

}
