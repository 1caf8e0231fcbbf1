/*
 * Shows a scrollable disclaimer assembled from string resources, with a back control that closes
 * the screen.
 */
package evbenor.com.mkslaser.Activitys;

import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import evbenor.com.mkslaser.R;

/**
 * 免责声明Activity
 */
public class DisclaimerActivity extends BaseActivity {
    private LinearLayout llBackToSetting;// 返回

    private TextView dis;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_disclaimer);
        // initView must run first, because it assigns dis, which setText uses next.
        initView();

        // Single newlines join lines within a group and double ones separate groups; resources 100
        // to 103 sit between 15 and 16, so the order follows this list, not the numbers; four
        // newlines set the last line apart and a trailing pair leaves room below it.
        dis.setText(getResources().getString(R.string.disclaimer_1)+"\n"
                +getResources().getString(R.string.disclaimer_2)+"\n\n"
                +getResources().getString(R.string.disclaimer_3)+"\n"
                +getResources().getString(R.string.disclaimer_4)+"\n"
                +getResources().getString(R.string.disclaimer_5)+"\n\n"
                +getResources().getString(R.string.disclaimer_6)+"\n"
                +getResources().getString(R.string.disclaimer_7)+"\n"
                +getResources().getString(R.string.disclaimer_8)+"\n"
                +getResources().getString(R.string.disclaimer_9) + "\n"
                + getResources().getString(R.string.disclaimer_10)+"\n"
                + getResources().getString(R.string.disclaimer_11)+"\n"
                + getResources().getString(R.string.disclaimer_12)+"\n"
                + getResources().getString(R.string.disclaimer_13)+"\n"
                + getResources().getString(R.string.disclaimer_14)+"\n"
                + getResources().getString(R.string.disclaimer_15)+"\n"
                + getResources().getString(R.string.disclaimer_100)+"\n"
                + getResources().getString(R.string.disclaimer_101)+"\n"
                + getResources().getString(R.string.disclaimer_102)+"\n"
                + getResources().getString(R.string.disclaimer_103)+"\n"
                + getResources().getString(R.string.disclaimer_16)+"\n\n"
                + getResources().getString(R.string.disclaimer_17)+"\n"
                + getResources().getString(R.string.disclaimer_18)+"\n\n"
                + getResources().getString(R.string.disclaimer_19)+"\n"
                + getResources().getString(R.string.disclaimer_20)+"\n\n"
                + getResources().getString(R.string.disclaimer_21)+"\n"
                + getResources().getString(R.string.disclaimer_22)+"\n\n\n\n"
                + getResources().getString(R.string.disclaimer_23)+"\n\n");
    }

    private void initView() {
        // Cast to LinearLayout, so the re_back_btn view in this layout must be one or the cast
        // fails.
        llBackToSetting = (LinearLayout) findViewById(R.id.re_back_btn);
        llBackToSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        dis = (TextView) findViewById(R.id.tv_disclaimer_intro);
        // Lets the TextView scroll its own text by touch, which the long disclaimer needs.
        dis.setMovementMethod(ScrollingMovementMethod.getInstance());
    }

    /**
     * Both lifecycle overrides only call through to the superclass.
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
