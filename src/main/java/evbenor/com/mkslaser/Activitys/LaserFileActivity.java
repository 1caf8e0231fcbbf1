/*
 * Runs the SD-card file screen. onCreate builds the list, installs the static mMainHandler that
 * the links post to, reads the link state and requests the listing. Each what-4 message makes
 * updateList split the "currentFiles" preference again into mList and refresh the adapter. A tap
 * opens a confirm dialog. Confirming sends the engrave command over the link that
 * Constants.IS_WIFI selects, then opens PrintingActivity. isConnect is refreshed from the link
 * singleton in setSocketHandel and by the connect and disconnect messages.
 */
package evbenor.com.mkslaser.Activitys;

import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import evbenor.com.mkslaser.Common.Constants;
import evbenor.com.mkslaser.Models.CommandSetInfo;
import evbenor.com.mkslaser.R;
import evbenor.com.mkslaser.Service.BluetoothService;
import evbenor.com.mkslaser.Utils.PrefUtil;
import evbenor.com.mkslaser.Utils.ToolUtil;
import evbenor.com.mkslaser.Utils.engraveUtils;
import evbenor.com.mkslaser.netty.NettyClient;
import evbenor.com.mkslaser.views.NormalDialog;

/**
 * Lists the .nc files on the machine's SD card and engraves the chosen one. The links gather the
 * [ESP210] listing into the "currentFiles" preference as "name#$name#$".
 */
public class LaserFileActivity extends BaseActivity {
    private static final String TAG = "LaserFileActivity";

    /**
     * Replaced on every onCreate and handed to each getInstance call, so the links get the handler
     * of the newest instance of this screen.
     */
    public static Handler mMainHandler;

    private View re_back_btn;
    private View file_empty;
    private ListView file_list;
    private ArrayAdapter<String> adapter;
    /**
     * The adapter's backing list, so it is cleared and refilled in place; assigning a new list
     * would leave the adapter showing the old one.
     */
    private final List<String> mList = new ArrayList<>();
    private NormalDialog normalDialog;
    /**
     * Set by setSocketHandel and by handler cases 0, 6 and 7; getFiles and engrave send nothing
     * while it is false.
     */
    private boolean isConnect;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_laser_file);
        re_back_btn = findViewById(R.id.re_back_btn);
        file_empty = findViewById(R.id.file_empty);
        file_list = findViewById(R.id.file_list);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, mList);
        file_list.setAdapter(adapter);
        re_back_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        file_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showEngraveDialog(mList.get(position));
            }
        });

        // Built with no Looper argument inside onCreate, so it runs on the main thread and may
        // touch the views directly.
        mMainHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Cases 0, 6 and 7 track the link and show a toast; every other what value is
                // ignored.
                switch (msg.what) {
                    case 0:
                        isConnect = false;
                        Toast.makeText(LaserFileActivity.this, R.string.connectFail, Toast.LENGTH_SHORT).show();
                        break;
                    case 6:
                        isConnect = true;
                        Toast.makeText(LaserFileActivity.this, R.string.connectSuccess, Toast.LENGTH_SHORT).show();
                        break;
                    case 7:
                        isConnect = false;
                        Toast.makeText(LaserFileActivity.this, R.string.disconnect, Toast.LENGTH_SHORT).show();
                        break;
                    case 4: // file-list chunk
                        updateList();
                        break;
                }
            }
        };
        // Must come before getFiles: isConnect starts false, and getFiles would otherwise only
        // toast connectFirst.
        setSocketHandel();
        getFiles();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The link may have dropped or returned while another screen was on top.
        setSocketHandel();
    }

    /**
     * Asks whichever link Constants.IS_WIFI selects for its status, registering this screen's
     * handler with it.
     */
    public void setSocketHandel() {
        if (Constants.IS_WIFI) {
            isConnect = NettyClient.getInstance(mMainHandler).getConnectStatus();
        } else {
            isConnect = BluetoothService.getInstance(mMainHandler).getConnectStatus();
        }
    }

    /**
     * Clears the old listing and asks the machine for its card; the answer fills "currentFiles".
     */
    private void getFiles() {
        if (!isConnect) {
            Toast.makeText(this, R.string.connectFirst, Toast.LENGTH_SHORT).show();
            return;
        }
        // Emptied first so that the new answer is not mixed with an older listing.
        PrefUtil.getInstance().put("currentFiles", "");
        PrefUtil.getInstance().put("isgettingFiles", true);
        if (Constants.IS_WIFI) {
            NettyClient.getInstance(mMainHandler).sendMsgToServer("[ESP210]\n".getBytes(), null);
        } else {
            BluetoothService.getInstance(mMainHandler).clearEspFileString();
            BluetoothService.getInstance(mMainHandler).writeData("[ESP210]\n");
        }
        // Shows the now-empty list at once, so file_empty stays visible until the first chunk
        // arrives.
        updateList();
    }

    private void updateList() {
        String files = PrefUtil.getInstance().get("currentFiles", "");
        mList.clear();
        // Splits on the literal "#$". "a.nc#$b.nc#$" gives ["a.nc", "b.nc"], and "" gives [""],
        // which the empty check drops, so the list ends empty.
        for (String name : files.split("#\\$")) {
            if (!name.isEmpty()) {
                mList.add(name);
            }
        }
        adapter.notifyDataSetChanged();
        file_empty.setVisibility(mList.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void showEngraveDialog(final String name) {
        // A second tap while the dialog is up is ignored, so only one dialog exists at a time.
        if (normalDialog != null && normalDialog.isShowing()) {
            return;
        }
        normalDialog = ToolUtil.openDialog(this);
        normalDialog.setTitle(getResources().getString(R.string.core_confirm_engrave, name));
        normalDialog.setCancelText(getResources().getString(R.string.cancel));
        normalDialog.setOtherText(getResources().getString(R.string.confirm));
        Point p = new Point();
        getWindowManager().getDefaultDisplay().getSize(p);
        // 90% of the display width and 45% of its height; on a 1080x2340 display that is 972x1053.
        normalDialog.setSize((int) (p.x * 0.9f), (int) (p.y * 0.45f));
        normalDialog.setTwoClickListener(new NormalDialog.TwoClickListener() {
            @Override
            public void Cancel() {
                normalDialog.dismiss();
            }

            @Override
            public void Other() {
                normalDialog.dismiss();
                engrave(name);
            }
        });
        normalDialog.show();
    }

    private void engrave(String name) {
        // Checked again because the link may have dropped while the dialog was open.
        setSocketHandel();
        if (!isConnect) {
            Toast.makeText(this, R.string.connectFirst, Toast.LENGTH_SHORT).show();
            return;
        }
        CommandSetInfo commandSetInfo = new CommandSetInfo();
        commandSetInfo.setOption("checkAndEngraving");
        commandSetInfo.setPrintFileName(name);
        // The command text comes from the option "checkAndEngraving" and the chosen file name; its
        // format is set by engraveUtils.
        String s = engraveUtils.string2Command(commandSetInfo);
        Log.i(TAG, "engrave: " + s);
        if (Constants.IS_WIFI) {
            NettyClient.getInstance(mMainHandler).sendMsgToServer(s.getBytes(), null);
        } else {
            BluetoothService.getInstance(mMainHandler).writeData(s);
        }
        // Opened right after sending, without waiting for a reply; no "path" extra is passed, so
        // PrintingActivity shows no image.
        Intent intent = new Intent(this, PrintingActivity.class);
        startActivity(intent);
    }
}
