/*
 * Titled input row: it inflates an icon, a title, a unit label and an EditText, and filters what
 * can be typed according to the itemType attribute. After every edit the watcher inspects only the
 * last character, and for the numeric types it also clamps the parsed value to an upper limit.
 * Type "0" keeps letters and digits, type "1" keeps digits up to 8000 and type "2" keeps digits up
 * to 1000; any other type string leaves input unfiltered. getValue and setValue read and write the
 * raw text, and text from setValue also passes through the watcher.
 */
package evbenor.com.mkslaser.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import evbenor.com.mkslaser.R;

public class SliceParamItem extends LinearLayout {
    private View rootView;
    private ImageView imageView;
    private TextView textView;
    private TextView unittextView;
    private EditText editText;

    private Drawable image;
    private String unit;
    private String title;
    private String type;//0：文本，1：数值；2：数值1000以内

    public SliceParamItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.HomeItem);
        title = a.getString(R.styleable.HomeItem_itemTitle);
        image = a.getDrawable(R.styleable.HomeItem_itemImage);
        unit = a.getString(R.styleable.HomeItem_itemUnit);

        // itemType is kept as a string and matched by string equality against "0", "1" and "2",
        // both in the input-type setup and in the watcher.
        type = a.getString(R.styleable.HomeItem_itemType);
        a.recycle();


        rootView = LayoutInflater.from(context).inflate(R.layout.slice_param_item, this, false);
        imageView = (ImageView) rootView.findViewById(R.id.param_image);
        textView = (TextView) rootView.findViewById(R.id.param_title);
        unittextView = (TextView) rootView.findViewById(R.id.param_unit);
        editText = (EditText) rootView.findViewById(R.id.param_name);

        imageView.setImageDrawable(image);
        textView.setText(title);
        unittextView.setText(unit);

        addView(rootView);

        // Only type "0" switches the keyboard to plain text. The other types leave the EditText's
        // input type as inflated.
        if (type.equals("0")){
            editText.setInputType(InputType.TYPE_CLASS_TEXT);
        }

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                switch (type) {
                    case "0":
                        try {
                            String temp = editable.toString();
                            if (temp.length() > 0) {
                                // Only the last character is checked, which suits typing at the
                                // end. A character inserted earlier in the text is not examined.
                                char num = temp.substring(temp.length() - 1).toCharArray()[0];
                                // 48 to 57 are the char codes of '0' to '9', 65 to 90 of 'A' to
                                // 'Z', and 97 to 122 of 'a' to 'z'. Anything else typed last is
                                // deleted, so "ab-" becomes "ab".
                                if (!(num >= 48 && num <= 57)) {
                                    if (num >= 65 && num <= 90) {

                                        return;
                                    }
                                    if (num >= 97 && num <= 122) {

                                        return;
                                    }
                                    editable.delete(temp.length() - 1, temp.length());
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case "1":
                        try {
                            String temp = editable.toString();
                            if (temp.length() > 0) {
                                char num = temp.substring(temp.length() - 1).toCharArray()[0];
                                // A trailing non-digit is removed first so that the remaining text
                                // is parsed; for example, "12." becomes "12" before the range
                                // check.
                                if (!(num >= 48 && num <= 57)) {
                                    editable.delete(temp.length() - 1, temp.length());
                                }

                                String temp2 = editable.toString();
                                if (temp2.length() > 0) {
                                    // A parse failure is caught below and only logged, leaving the
                                    // text as it stands.
                                    float value = Float.parseFloat(temp2);
                                    // A value above 8000 replaces the whole text, so typing
                                    // "80001" yields "8000". The append re-enters the watcher,
                                    // where 8000 passes unchanged, so the recursion stops there.
                                    if (value > 8000) {
                                        editable.clear();
                                        editable.append("8000");
                                    }

                                    if (value < 0) {
                                        editable.clear();
                                        editable.append("0");
                                    }
                                }
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        break;
                    case "2":
                        try {
                            String temp = editable.toString();
                            if (temp.length() > 0) {
                                char num = temp.substring(temp.length() - 1).toCharArray()[0];
                                if (!(num >= 48 && num <= 57)) {
                                    editable.delete(temp.length() - 1, temp.length());
                                }
                                String temp2 = editable.toString();
                                if (temp2.length() > 0) {
                                    float value = Float.parseFloat(temp2);
                                    // Type "2" uses the same clamp as type "1" but with a ceiling
                                    // of 1000, so "1005" becomes "1000".
                                    if (value > 1000) {
                                        editable.clear();
                                        editable.append("1000");
                                    }

                                    if (value < 0) {
                                        editable.clear();
                                        editable.append("0");
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        break;
                    default:
                        break;
                }
            }
        });
    }

    public String getValue(){
        return editText.getText().toString();
    }

    /**
     * setText passes through the same watcher, so a value with a trailing disallowed character, or
     * one above the type's limit, is altered exactly as if it had been typed.
     */
    public void setValue(String value){
        editText.setText(value);
    }
}
