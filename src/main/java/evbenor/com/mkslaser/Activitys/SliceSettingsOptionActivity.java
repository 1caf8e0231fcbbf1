/*
 * Shows and stores the two slice options in PrefUtil. onCreate sets the radio buttons and the
 * checkbox from "LaserMode" (default "M3") and "LaserCool" (default false). Each click writes its
 * value at once, so there is no separate save step. The back button goes through the same onClick,
 * which logs the stored pair after every click.
 */
package evbenor.com.mkslaser.Activitys;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;

import evbenor.com.mkslaser.R;
import evbenor.com.mkslaser.Utils.PrefUtil;

/**
 * Slice options: laser mode M3 (constant power) or M4 (dynamic power), and cooling on or off.
 * SliceService reads them (LaserMode, LaserCool) when it writes the next file.
 */
public class SliceSettingsOptionActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "SliceSettingsOption";
    private RadioButton modeM3, modeM4;
    private CheckBox coolCheck;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_slice_settings_option);
        findViewById(R.id.re_back_btn).setOnClickListener(this);
        modeM3 = (RadioButton) findViewById(R.id.option_m3);
        modeM4 = (RadioButton) findViewById(R.id.option_m4);
        coolCheck = (CheckBox) findViewById(R.id.option_cool);

        // Any stored value other than "M4" counts as M3, so exactly one of the two radio buttons
        // starts checked.
        boolean isM4 = PrefUtil.getInstance().get("LaserMode", "M3").equals("M4");
        modeM3.setChecked(!isM4);
        modeM4.setChecked(isM4);
        coolCheck.setChecked(PrefUtil.getInstance().get("LaserCool", false));

        modeM3.setOnClickListener(this);
        modeM4.setOnClickListener(this);
        coolCheck.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.option_m3:
                PrefUtil.getInstance().put("LaserMode", "M3");
                break;
            case R.id.option_m4:
                PrefUtil.getInstance().put("LaserMode", "M4");
                break;
            case R.id.option_cool:
                // A CheckBox toggles before its click listener runs, so isChecked already gives
                // the new state.
                PrefUtil.getInstance().put("LaserCool", coolCheck.isChecked());
                break;
            case R.id.re_back_btn:
                finish();
                break;
        }
        Log.i(TAG, "LaserMode=" + PrefUtil.getInstance().get("LaserMode", "M3") + " LaserCool=" + PrefUtil.getInstance().get("LaserCool", false));
    }
}
