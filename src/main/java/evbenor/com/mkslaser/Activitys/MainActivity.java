/*
 * Home screen that shows the laser's X, Y and power readings, tracks whether a Wi-Fi (Netty) or
 * Bluetooth link is up, and opens the connect, draw, control, about, material and engraving
 * screens. A static Handler created in onCreate receives link events and data: connection events
 * set isConnect, and data messages refresh the readings from the shared Constants.currentLaserInfo
 * and, during PRINTING or PAUSE, offer to open PrintingActivity. The engrave button either asks to
 * stop a running job, sending a control string over the active transport, or opens
 * LaserFileActivity. onResume shows a disclaimer until it is accepted and re-reads the link
 * status.
 */
package evbenor.com.mkslaser.Activitys;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.util.Locale;

import evbenor.com.mkslaser.AppContext;
import evbenor.com.mkslaser.Common.Constants;
import evbenor.com.mkslaser.Models.LaserInfo;
import evbenor.com.mkslaser.R;
import evbenor.com.mkslaser.Service.BluetoothService;
import evbenor.com.mkslaser.Utils.PrefUtil;
import evbenor.com.mkslaser.Utils.ToolUtil;
import evbenor.com.mkslaser.netty.NettyClient;
import evbenor.com.mkslaser.views.NormalDialog;

public class MainActivity extends BaseActivity implements View.OnClickListener {

    private View control_btn;
    private View draw_btn;
    private View connect_btn;
    private View connect_btn_up;
    private View about_btn;
    private View material_btn;
    private View grave_btn;

    /**
     * Points at whatever Constants.currentLaserInfo referenced at the last update; it is
     * reassigned to that shared object, not filled in here.
     */
    private LaserInfo laserInfo;
    /**
     * Public and static so other classes can post to it; each onCreate replaces it with a new
     * Handler bound to the thread that created it, which is the main thread here.
     */
    public static Handler mMainHandler;

    private AlertDialog.Builder builder;
    /**
     * True while the disclaimer dialog is open, so repeated onResume calls do not stack a second
     * copy; every dialog button sets it back to false.
     */
    private boolean hasshowdialog = false;

    private TextView home_x_view;
    private TextView home_y_view;
    private TextView home_s_view;

    /**
     * Gates the engrave button; it is set by handler events, by setSocketHandel, and to true
     * whenever a non-empty status is seen.
     */
    private boolean isConnect;
    private NormalDialog normalDialog;

    /**
     * True between onCreate/onResume and onPause; data messages that arrive while another screen
     * is in front do not touch this screen's views.
     */
    private boolean isActive = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before setContentView so the layout is inflated with strings from the chosen locale
        // rather than the previous configuration.
        setLanguage();


        setContentView(R.layout.activity_main);
        isActive = true;
        laserInfo = new LaserInfo();

        isConnect = false;

        initWidget();
        initWidgetListener();
        // Registered in the shared activity list; the disclaimer's disagree button removes it
        // again before finishing.
        AppContext.Activitylist.add(this);
        //接收传过来的值
        mMainHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                // Message codes other than these four are ignored.
                switch (msg.what) {
                    case 0: // connection failed
                        isConnect = false;
                        Toast.makeText(MainActivity.this, R.string.connectFail, Toast.LENGTH_SHORT).show();

                        break;
                    case 7: // disconnected
                        isConnect = false;
                        Toast.makeText(MainActivity.this, R.string.disconnect, Toast.LENGTH_SHORT).show();
                        break;
                    case 6: // connected
                        isConnect = true;
                        Toast.makeText(MainActivity.this, R.string.connectSuccess, Toast.LENGTH_SHORT).show();

                        break;

                    case 5: // data received
                        if (isActive) {
                            dealMassage(msg.obj.toString());
                        }

                        break;

                }
            }

        };
        // Written on every creation, so these two preferences are reset to these values each time
        // the home screen starts.
        PrefUtil.getInstance().put("mainboard", "esp");
        PrefUtil.getInstance().put("isclosingLight", false);

        // Called after mMainHandler is assigned so getInstance receives this activity's handler
        // instead of null or a previous instance's.
        setSocketHandel();
    }

    @Override
    protected void onPause() {
        super.onPause();
        isActive = false;
    }


    /**
     * Display values come from the shared Constants.currentLaserInfo rather than from buf. X, Y
     * and power are each written only when non-null, so a missing field keeps the value already on
     * screen.
     */
    private void dealMassage(String buf) {
        laserInfo = Constants.currentLaserInfo;

        if (laserInfo.getxPos() != null) {
            home_x_view.setText(laserInfo.getxPos());
        }

        if (laserInfo.getyPos() != null) {
            home_y_view.setText(laserInfo.getyPos());
        }
        if (laserInfo.getPower() != null) {
            home_s_view.setText(laserInfo.getPower());
        }

        // Without a status the method stops here, leaving isConnect and any dialog untouched; any
        // non-empty status is taken as proof that the link is up.
        if (laserInfo.getStatus() == null || laserInfo.getStatus().isEmpty()) {
            return;
        }
        isConnect = true;

        if (laserInfo.getStatus().equals("PRINTING") || laserInfo.getStatus().equals("PAUSE")) {
            boolean isShow = true;
            // Only one dialog at a time: if the previous one is still showing, no new one is
            // built, so further PRINTING or PAUSE reports while it is open change nothing.
            if (normalDialog != null) {
                if (normalDialog.isShowing()) {
                    isShow = false;
                }
            }
            if (isShow) {
                normalDialog = ToolUtil.openDialog(this);
                normalDialog.setTitle(getResources().getString(R.string.gravingChange));
                normalDialog.setCancelText(getResources().getString(R.string.cancel));
                normalDialog.setOtherText(getResources().getString(R.string.confirm));
                Point p = new Point();
                getWindowManager().getDefaultDisplay().getSize(p);

                // The dialog is sized to 90% of screen width and 45% of height, truncated to int;
                // a 1080 x 2340 display gives 972 x 1053.
                int width = (int) (p.x * 0.9f);

                int height = (int) (p.y * 0.45f);
                normalDialog.setSize(width, height);

                normalDialog.setTwoClickListener(new NormalDialog.TwoClickListener() {
                    @Override
                    public void Cancel() {
                        normalDialog.dismiss();
                    }

                    @Override
                    public void Other() {
                        // The dialog is closed before PrintingActivity starts, so it is gone when
                        // the user comes back.
                        normalDialog.dismiss();
                        Intent intent = new Intent(MainActivity.this, PrintingActivity.class);
                        startActivity(intent);
                    }
                });
                normalDialog.show();
            }
        }

    }


    private void initWidgetListener() {
        control_btn.setOnClickListener(this);
        draw_btn.setOnClickListener(this);
        material_btn.setOnClickListener(this);
        grave_btn.setOnClickListener(this);
        connect_btn.setOnClickListener(this);
        connect_btn_up.setOnClickListener(this);
        about_btn.setOnClickListener(this);
    }

    private void initWidget() {
        control_btn = findViewById(R.id.control_btn);
        draw_btn = findViewById(R.id.draw_btn);
        material_btn = findViewById(R.id.material_btn);
        grave_btn = findViewById(R.id.grave_btn);
        connect_btn = findViewById(R.id.connect_option);
        connect_btn_up = findViewById(R.id.connect_option_btn);
        about_btn = findViewById(R.id.about_option);

        home_x_view = (TextView) findViewById(R.id.home_x);
        home_y_view = (TextView) findViewById(R.id.home_y);
        home_s_view = (TextView) findViewById(R.id.home_s);


    }

    /**
     * Engrave button action. With status PRINTING or PAUSE it asks whether to stop the job; any
     * other non-empty status opens LaserFileActivity; a null or empty status returns at once, so
     * the button does nothing until a status has been received.
     */
    private void showPrintingStopDialog() {
        laserInfo = Constants.currentLaserInfo;

        if (laserInfo.getStatus() == null || laserInfo.getStatus().isEmpty()) {
            return;
        }
        isConnect = true;
        if (laserInfo.getStatus().equals("PRINTING") || laserInfo.getStatus().equals("PAUSE")) {
            boolean isShow = true;
            if (normalDialog != null) {
                if (normalDialog.isShowing()) {
                    isShow = false;
                }
            }
            if (isShow) {

                normalDialog = ToolUtil.openDialog(this);
                normalDialog.setTitle(getResources().getString(R.string.confirm_stop));
                normalDialog.setCancelText(getResources().getString(R.string.cancel));
                normalDialog.setOtherText(getResources().getString(R.string.confirm));
                Point p = new Point();
                getWindowManager().getDefaultDisplay().getSize(p);

                int width = (int) (p.x * 0.9f);

                int height = (int) (p.y * 0.45f);
                normalDialog.setSize(width, height);

                normalDialog.setTwoClickListener(new NormalDialog.TwoClickListener() {
                    @Override
                    public void Cancel() {
                        normalDialog.dismiss();
                    }

                    @Override
                    public void Other() {
                        normalDialog.dismiss();
                        // The same control string goes over whichever transport Constants.IS_WIFI
                        // selects: as bytes to the Netty client, or as text to the Bluetooth
                        // service.
                        if (Constants.IS_WIFI) {
                            NettyClient.getInstance(mMainHandler).sendMsgToServer("\u0018".getBytes(), null);
                        } else {
                            BluetoothService.getInstance(mMainHandler).writeData("\u0018");
                        }
                    }
                });
                normalDialog.show();

            }

        } else {
            Intent intent = new Intent(MainActivity.this, LaserFileActivity.class);
            startActivity(intent);
        }

    }


    @Override
    public void onClick(View view) {
        Log.e("onclick----------", "------" + view.getId());

        // connect_option and connect_option_btn share one branch and both open ConnectActivity.
        switch (view.getId()) {

            case R.id.connect_option:
            case R.id.connect_option_btn:
                Intent intent = new Intent(this, ConnectActivity.class);
                startActivity(intent);
                break;
            case R.id.draw_btn:
                Intent draw_intent = new Intent(this, DrawActivity.class);
                startActivity(draw_intent);
                break;
            case R.id.control_btn:
                Intent control_intent = new Intent(this, ControlActivity.class);
                startActivity(control_intent);
                break;
            case R.id.about_option:
                Intent about_intent = new Intent(this, AboutActivity.class);
                startActivity(about_intent);
                break;
            case R.id.material_btn:
                Intent material_intent = new Intent(this, MaterialActivity.class);
                startActivity(material_intent);
                break;
            // Engraving needs a live link; isConnect is refreshed in onResume, so it reflects a
            // connection made in ConnectActivity.
            case R.id.grave_btn:
                //雕刻
                if (isConnect) {
                    showPrintingStopDialog();
                } else {
                    Toast.makeText(MainActivity.this, R.string.connectFirst, Toast.LENGTH_SHORT).show();
                }
                break;
        }


    }

    @Override
    protected void onResume() {
        Log.i("WelcomingActivity", "onResume");
        super.onResume();
        isActive = true;
        // Only a stored value containing "true" counts as accepted; a missing key falls back to
        // "false" and the disclaimer is shown again on every resume where it is not already open.
        SharedPreferences SP = getSharedPreferences("MKSLASER", MODE_MULTI_PROCESS);
        String accept = SP.getString("ACCEPT", "false");
        // The hasshowdialog check keeps a second copy from appearing when onResume runs again
        // while the first is still open.
        if (!accept.contains("true") && !hasshowdialog) {
            builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.disclaimertitle));
            builder.setMessage(getString(R.string.disclaimermsg));
            // Not cancelable, so the user has to pick one of the three buttons.
            builder.setCancelable(false);
            builder.setNeutralButton(getString(R.string.disclaimerread), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Reading records no answer, so the dialog appears again when the user returns
                    // from DisclaimerActivity.
                    hasshowdialog = false;
                    Intent intent = new Intent(MainActivity.this, DisclaimerActivity.class);
                    startActivity(intent);
                }
            });
            builder.setNegativeButton(getString(R.string.disclaimerdisagree), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    SharedPreferences SP = getSharedPreferences("MKSLASER", MODE_MULTI_PROCESS);
                    SharedPreferences.Editor ed = SP.edit();
                    ed.putString("ACCEPT", "false");
                    ed.commit();
                    hasshowdialog = false;
                    // Drops this activity from the shared list before finishing, undoing the add
                    // made in onCreate.
                    AppContext.Activitylist.remove(MainActivity.this);
                    finish();
                }
            });
            builder.setPositiveButton(getString(R.string.disclaimeragree), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    hasshowdialog = false;
                    SharedPreferences SP = getSharedPreferences("MKSLASER", MODE_MULTI_PROCESS);
                    SharedPreferences.Editor ed = SP.edit();
                    // Only this button writes "true", the one value that stops the dialog from
                    // appearing on later resumes.
                    ed.putString("ACCEPT", "true");
                    ed.commit();
                }
            });

            builder.show();
            hasshowdialog = true;
        }
        // The link status is re-read each time the screen returns to the front, since a connection
        // may have been made or lost in another activity.
        setSocketHandel();
    }

    /**
     * Asks the transport chosen by Constants.IS_WIFI for its current status and overwrites
     * isConnect with it, passing mMainHandler to getInstance.
     */
    public void setSocketHandel() {
        if (Constants.IS_WIFI) {
            isConnect = NettyClient.getInstance(mMainHandler).getConnectStatus();
        } else {
            isConnect = BluetoothService.getInstance(mMainHandler).getConnectStatus();
        }
    }

    /**
     * Reads the stored LANGUAGE key (an empty string when it is absent), lets ToolUtil.getLan map
     * it to a Locale with the editor at hand, applies that locale to this activity's resources,
     * then commits whatever the editor holds.
     */
    private void setLanguage() {
        //获得选中的语言
        SharedPreferences SP = getSharedPreferences("MKSLASER", MODE_MULTI_PROCESS);
        String lan = SP.getString("LANGUAGE", "");

        Log.i("setLanguage-----", "----------" + lan);

        SharedPreferences.Editor ed = getSharedPreferences("MKSLASER", MODE_MULTI_PROCESS).edit();
        Resources resources = getResources();
        Configuration configuration = resources.getConfiguration();
        DisplayMetrics dm = resources.getDisplayMetrics();
        configuration.locale = ToolUtil.getLan(lan, ed);
        resources.updateConfiguration(configuration, dm);
        ed.commit();
    }

    private void oldsetLanguage() {
        //获得选中的语言
        SharedPreferences SP = getSharedPreferences("MKSLASER", MODE_MULTI_PROCESS);
        String lan = SP.getString("LANGUAGE", "");

        Log.i("setLanguage-----", "----------" + lan);

        SharedPreferences.Editor ed = getSharedPreferences("MKSLASER", MODE_MULTI_PROCESS).edit();
        if (lan.contains("auto")) {//选定的是自動
            ed.putString("LANGUAGE", "auto");
            //获得系统的语言
            if (getResources().getConfiguration().locale.getLanguage().contains("zh")) {
                Resources resources = getResources();
                Configuration configuration = resources.getConfiguration();
                DisplayMetrics dm = resources.getDisplayMetrics();
                configuration.locale = Locale.SIMPLIFIED_CHINESE;
                resources.updateConfiguration(configuration, dm);
            } else {//英语
                Resources resources = getResources();
                Configuration configuration = resources.getConfiguration();
                DisplayMetrics dm = resources.getDisplayMetrics();
                configuration.locale = Locale.ENGLISH;
                resources.updateConfiguration(configuration, dm);

            }

        } else {
            if (lan.contains("zh")) {
                ed.putString("LANGUAGE", "zh");
                Resources resources = getResources();
                Configuration configuration = resources.getConfiguration();
                DisplayMetrics dm = resources.getDisplayMetrics();
                configuration.locale = Locale.SIMPLIFIED_CHINESE;
                resources.updateConfiguration(configuration, dm);
            } else if (lan.contains("en")) {
                Log.i("setLanguage-----", "-----lan.contains(\"en\")-----" + lan);

                ed.putString("LANGUAGE", "en");
                Resources resources = getResources();
                Configuration configuration = resources.getConfiguration();
                DisplayMetrics dm = resources.getDisplayMetrics();
                configuration.locale = Locale.ENGLISH;
                resources.updateConfiguration(configuration, dm);
            } else {

                if (Locale.getDefault().toString().contains("zh")) {
                    Resources resources = getResources();
                    Configuration configuration = resources.getConfiguration();
                    DisplayMetrics dm = resources.getDisplayMetrics();
                    configuration.locale = Locale.SIMPLIFIED_CHINESE;
                    resources.updateConfiguration(configuration, dm);
                    ed.putString("LANGUAGE", "auto");

                } else {//英语
                    Resources resources = getResources();
                    Configuration configuration = resources.getConfiguration();
                    DisplayMetrics dm = resources.getDisplayMetrics();
                    configuration.locale = Locale.ENGLISH;
                    resources.updateConfiguration(configuration, dm);
                    ed.putString("LANGUAGE", "auto");

                }

            }
        }
        ed.commit();
    }

}
