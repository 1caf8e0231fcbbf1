/*
 * Fills the about screen once, in onCreate. The back button finishes the activity, the name view
 * gets the application label, and the version view gets versionName formatted into the
 * core_version string. If the package lookup throws NameNotFoundException, the error is only
 * logged and the version view keeps its layout text.
 */
package evbenor.com.mkslaser.Activitys;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import evbenor.com.mkslaser.R;

/**
 * The app's name and version, read from the package manager.
 */
public class AboutActivity extends BaseActivity {
    private static final String TAG = "AboutActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        findViewById(R.id.re_back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView about_name = findViewById(R.id.about_name);
        TextView about_version = findViewById(R.id.about_version);
        PackageManager pm = getPackageManager();
        about_name.setText(getApplicationInfo().loadLabel(pm));
        try {
            // Flags 0 asks for no extra package data; only versionName is read.
            String version = pm.getPackageInfo(getPackageName(), 0).versionName;
            about_version.setText(getResources().getString(R.string.core_version, version));
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "version", e);
        }
    }
}
