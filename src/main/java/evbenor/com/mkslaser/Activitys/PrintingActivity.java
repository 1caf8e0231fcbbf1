/*
 * Runs the job screen. onCreate optionally shows the image named by the "path" extra, installs the
 * static mMainHandler that the links post to, reads the link state and shows the stored job values
 * once. Each what-5 message calls updateJob, which reads the three preferences again, so the
 * screen shows whatever the links stored last. Pause, resume and stop all go through send, which
 * drops the command while isConnect is false and otherwise writes it over the link that
 * Constants.IS_WIFI selects; stop asks for confirmation first.
 */
package evbenor.com.mkslaser.Activitys;

import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;

import evbenor.com.mkslaser.Common.Constants;
import evbenor.com.mkslaser.R;
import evbenor.com.mkslaser.Service.BluetoothService;
import evbenor.com.mkslaser.Utils.PrefUtil;
import evbenor.com.mkslaser.Utils.ToolUtil;
import evbenor.com.mkslaser.netty.NettyClient;
import evbenor.com.mkslaser.views.NormalDialog;

/**
 * Follows the running job from the "engravingName", "currentProgress" and "currentStatus"
 * preferences that the links fill from the status reports; pause, resume and stop it.
 */
public class PrintingActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "PrintingActivity";

    /**
     * Replaced on every onCreate and passed to the link getInstance calls, so status messages are
     * posted to the newest instance.
     */
    public static Handler mMainHandler;

    private TextView printing_name;
    private TextView printing_progress;
    private TextView printing_status;
    private ProgressBar printing_bar;
    private NormalDialog normalDialog;
    /**
     * Tracks the link through setSocketHandel and handler cases 0, 6 and 7; send checks it before
     * each command.
     */
    private boolean isConnect;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_printing);
        printing_name = findViewById(R.id.printing_name);
        printing_progress = findViewById(R.id.printing_progress);
        printing_status = findViewById(R.id.printing_status);
        printing_bar = findViewById(R.id.printing_bar);
        findViewById(R.id.re_back_btn).setOnClickListener(this);
        findViewById(R.id.pause_btn).setOnClickListener(this);
        findViewById(R.id.resume_btn).setOnClickListener(this);
        findViewById(R.id.stop_btn).setOnClickListener(this);

        // The path extra is the image's URI string, as SliceSettingsActivity reads it
        String path = getIntent().getStringExtra("path");
        // Without the extra, as when LaserFileActivity opens this screen, the image view keeps its
        // layout content.
        if (path != null) {
            try {
                ImageView printing_image = findViewById(R.id.printing_image);
                InputStream inputStream = getContentResolver().openInputStream(Uri.parse(path));
                // decodeStream returns null for data it cannot decode, which leaves the image view
                // empty.
                printing_image.setImageBitmap(BitmapFactory.decodeStream(inputStream));
                inputStream.close();
            } catch (IOException e) {
                Log.e(TAG, "image: " + path, e);
            }
        }

        mMainHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 0:
                        isConnect = false;
                        Toast.makeText(PrintingActivity.this, R.string.connectFail, Toast.LENGTH_SHORT).show();
                        break;
                    case 6:
                        isConnect = true;
                        Toast.makeText(PrintingActivity.this, R.string.connectSuccess, Toast.LENGTH_SHORT).show();
                        break;
                    case 7:
                        isConnect = false;
                        Toast.makeText(PrintingActivity.this, R.string.disconnect, Toast.LENGTH_SHORT).show();
                        break;
                    case 5: // status received
                        updateJob();
                        break;
                }
            }
        };
        // Gives isConnect the link's real state before any button can be pressed.
        setSocketHandel();
        // Shows the stored values at once instead of waiting for the next status report.
        updateJob();
    }

    @Override
    protected void onResume() {
        super.onResume();
        setSocketHandel();
    }

    public void setSocketHandel() {
        if (Constants.IS_WIFI) {
            isConnect = NettyClient.getInstance(mMainHandler).getConnectStatus();
        } else {
            isConnect = BluetoothService.getInstance(mMainHandler).getConnectStatus();
        }
    }

    private void updateJob() {
        printing_name.setText(PrefUtil.getInstance().get("engravingName", ""));
        // The default "0" makes the text "0%" and the bar empty before any report has arrived.
        String cp = PrefUtil.getInstance().get("currentProgress", "0");
        printing_progress.setText(cp + "%");
        try {
            // The report may carry a fraction: "42.7" gives 42, since the cast truncates. Text
            // that is not a number leaves the bar as it was and is logged.
            printing_bar.setProgress((int) Float.parseFloat(cp));
        } catch (NumberFormatException e) {
            Log.e(TAG, "progress: " + cp);
        }
        printing_status.setText(PrefUtil.getInstance().get("currentStatus", ""));
    }

    private void send(String cmd) {
        // Nothing is queued; a command pressed while disconnected is dropped after the toast.
        if (!isConnect) {
            Toast.makeText(this, R.string.connectFirst, Toast.LENGTH_SHORT).show();
            return;
        }
        if (Constants.IS_WIFI) {
            NettyClient.getInstance(mMainHandler).sendMsgToServer(cmd.getBytes(), null);
        } else {
            BluetoothService.getInstance(mMainHandler).writeData(cmd);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.re_back_btn:
                finish();
                break;
            case R.id.pause_btn:
                // Pause and resume are sent as bare single characters with no newline, unlike the
                // bracketed requests.
                send("!");
                break;
            case R.id.resume_btn:
                send("~");
                break;
            case R.id.stop_btn:
                showStopDialog();
                break;
        }
    }

    private void showStopDialog() {
        // Repeated taps on stop are ignored while the confirm dialog is up.
        if (normalDialog != null && normalDialog.isShowing()) {
            return;
        }
        normalDialog = ToolUtil.openDialog(this);
        normalDialog.setTitle(getResources().getString(R.string.confirm_stop));
        normalDialog.setCancelText(getResources().getString(R.string.cancel));
        normalDialog.setOtherText(getResources().getString(R.string.confirm));
        Point p = new Point();
        getWindowManager().getDefaultDisplay().getSize(p);
        // Same sizing as the engrave dialog: 90% of the width and 45% of the height of the
        // display.
        normalDialog.setSize((int) (p.x * 0.9f), (int) (p.y * 0.45f));
        normalDialog.setTwoClickListener(new NormalDialog.TwoClickListener() {
            @Override
            public void Cancel() {
                normalDialog.dismiss();
            }

            @Override
            public void Other() {
                // Dismissed before sending, so a connectFirst toast from send is not hidden behind
                // the dialog.
                normalDialog.dismiss();
                // 0x18 is the machine's soft reset, which ends the job
                send("\u0018");
            }
        });
        normalDialog.show();
    }
}
