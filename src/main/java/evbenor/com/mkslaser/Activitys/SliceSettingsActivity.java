/*
 * Turns a chosen image into a raster G-code file and sends it to a laser machine, over Wi-Fi
 * through NettyClient and the bound SliceService, or over Bluetooth through BluetoothService. The
 * image comes from the URI in the "path" extra, and its size is prefilled at one tenth of its
 * pixel size. toSlice validates the fields and asks the service to slice; the service's results
 * come back through onRecieve into handleResultHanler. In Bluetooth mode a slicing message writes
 * a handshake line, and the machine's "ok" or "error" reply, delivered through mMainHandler into
 * dealMassage, starts or fails the file transfer. statusTag tracks the job from init through
 * slicing and uploading to fail or success, and the progress dialog's two buttons act on it. The
 * file name is the day plus a counter kept in SharedPreferences, which grows after each confirmed
 * upload.
 */
package evbenor.com.mkslaser.Activitys;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import evbenor.com.mkslaser.AppContext;
import evbenor.com.mkslaser.Common.Constants;
import evbenor.com.mkslaser.Common.KeyBoardHelper;
import evbenor.com.mkslaser.Common.OnMessageRecieveListener;
import evbenor.com.mkslaser.Models.CommandSetInfo;
import evbenor.com.mkslaser.Models.LaserInfo;
import evbenor.com.mkslaser.R;
import evbenor.com.mkslaser.Service.BluetoothService;
import evbenor.com.mkslaser.Service.SliceService;
import evbenor.com.mkslaser.Utils.PrefUtil;
import evbenor.com.mkslaser.Utils.ToolUtil;
import evbenor.com.mkslaser.Utils.engraveUtils;
import evbenor.com.mkslaser.netty.NettyClient;
import evbenor.com.mkslaser.views.NormalDialog;
import evbenor.com.mkslaser.views.ProgressDialog;
import evbenor.com.mkslaser.views.SliceParamItem;
import evbenor.com.mkslaser.views.SliceParamSizeItem;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

public class SliceSettingsActivity extends BaseActivity implements View.OnClickListener, OnMessageRecieveListener {
    private ImageView filter_image;
    private ProgressDialog progressDialog;
    private Bitmap mBitmap;
    /**
     * statusTag holds one of these five values. The progress thread runs only while it is
     * TAG_UPLOADING, and Cancel stops a transfer only in that state. Other starts engraving only
     * at TAG_SUCCESS and just closes the dialog at TAG_FAIL.
     */
    private static final int TAG_INIT = 0;
    private static final int TAG_SLICING = 1;
    private static final int TAG_UPLOADING = 2;
    private static final int TAG_FAIL = 3;
    private static final int TAG_SUCCESS = 4;
    /**
     * Set while the Bluetooth handshake line has been written and the machine's reply is awaited.
     * dealMassage clears it on a reply containing "ok" or "error", and the timeout task clears it
     * if no reply comes.
     */
    private boolean blePreStart = false;

    /**
     * Set when the user cancels an upload and cleared at the start of each slice, so upLoadFile's
     * error callback stays silent after a user cancel.
     */
    private boolean isCancel = false;
    /**
     * True from a cancel request until the link reports the cancel, or until the link reconnects.
     * While it is true, the timeout posted on cancel shows an upload error instead of doing
     * nothing.
     */
    private boolean isCanceling = false;

    private String mFileName = "";
    private String mSpeed = "";
    private String mPower = "";
    /**
     * Output size in pixels handed to the slicer: the entered width and height times ten.
     */
    private int mWidth = 0;
    private int mHeight = 0;
    private boolean isDither = false;
    /**
     * Public and static; this handler is passed to the BluetoothService and NettyClient
     * getInstance calls throughout, and its handleMessage runs on the main thread that created it
     * in onCreate.
     */
    public static Handler mMainHandler;
    private SliceService.SliceBinder mBinder;
    private SliceParamItem fileNameView;
    private SliceParamItem speedView;
    private SliceParamItem powerView;
    private SliceParamSizeItem sizeView;
    private View re_back_btn;
    private View grave_btn;
    private View control_btn;
    private View frame_btn;
    private View sliceSettings_option_btn;
    private Intent startIntent;
    /**
     * volatile because the thread started by startProgressThead polls it from the background while
     * the main thread changes it.
     */
    private volatile int statusTag;
    private LaserInfo laserInfo;
    private boolean isConnect;
    /**
     * False between onPause and the next onResume, so machine data arriving while another screen
     * is in front neither opens dialogs nor drives the upload handshake here.
     */
    private boolean isActive=false;
    /**
     * Last machine line containing "MSG:" seen during an upload; both upload-error handlers append
     * it to their title, and toSlice clears it before each new slice.
     */
    private String uploadMsg="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_slice_settings);
        initUI();
        setSocketHandel();
        Intent intent = getIntent();
        String path=intent.getStringExtra("path");
        // isDither is forwarded unchanged to the slicer in toSlice.
        isDither=intent.getBooleanExtra("isDither",false);
        Log.e("onCreate---path---",path);
        // Kept so the PrintingActivity opened from the engraving-in-progress prompt receives the
        // same image path.
        img_path=path;
        Uri url = Uri.parse(path);
        Log.e("onCreate---url---",url+"");
        Bitmap bitmap=null;
        try {
            // The extra is parsed as a URI and read through the content resolver rather than
            // opened as a file path; a failed read leaves bitmap null.
            InputStream inputStream = getContentResolver().openInputStream(url);
            bitmap = BitmapFactory.decodeStream(inputStream);
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        mBitmap = bitmap;
        filter_image.setImageBitmap(bitmap);
        // Sizes are prefilled at one tenth of the pixel size and toSlice multiplies them back by
        // ten, so a 1200 x 800 image shows 120 and 80 and is sliced at 1200 x 800 pixels.
        Log.i("set-", "onCreate: "+mBitmap.getWidth()/10+"-----"+mBitmap.getHeight()/10);
        sizeView.setWidthValue(mBitmap.getWidth()/10+"");
        sizeView.setHeightValue(mBitmap.getHeight()/10+"");
        // Receives link events and machine data from the BluetoothService and NettyClient
        // singletons; the Bluetooth upload codes 20 to 24 drive the dialog and statusTag.
        mMainHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 6://连接成功
                        isConnect = true;
                        isCanceling = false;
                        Toast.makeText(SliceSettingsActivity.this, R.string.connectSuccess, Toast.LENGTH_SHORT).show();
                        break;
                    case 0://连接断开
                        isConnect = false;
                        Toast.makeText(SliceSettingsActivity.this, R.string.connectFail, Toast.LENGTH_SHORT).show();
                        break;
                    case 5://收到机器数据
                        if(isActive){
                            dealMassage(msg.obj.toString());
                        }

                        break;
                    case 20://蓝牙上传目标进度
                        // Code 20 only moves the target; the bar then climbs toward it one step at
                        // a time through the code 24 messages posted by startProgressThead.
                        statusTag = TAG_UPLOADING;
                        targetUploadValue = msg.arg1;
                        Log.i("handleMessage","handleMessage:ble targetUploadValue="+targetUploadValue);
                        break;
                    case 21://蓝牙上传错误
                        if (!progressDialog.isShowing()){
                            progressDialog.show();
                        }
                        progressDialog.setTitle(getResources().getString(R.string.uploadError)+"\n"+uploadMsg);
                        statusTag = TAG_FAIL;
                        progressDialog.setCancelBtnVisible(View.GONE);
                        progressDialog.setOtherBtnVisible(View.VISIBLE);
                        //此处状态查询
                        BluetoothService.getInstance(mMainHandler).setGetStatus(true);
                        BluetoothService.getInstance(mMainHandler).getStatusThead();
                        break;
                    case 22://上传完成执行该方法
                        if (!progressDialog.isShowing()){
                            progressDialog.show();
                        }
                        Log.i("handleMessage","handleMessage:ble 上传文件成功 2131689700");
                        statusTag = TAG_SUCCESS;
                        progressDialog.setTitle(getResources().getString(R.string.uploadSuccess));
                        progressDialog.setProgressBar(100);
                        progressDialog.setCancelBtnVisible(View.VISIBLE);
                        progressDialog.setOtherBtnVisible(View.VISIBLE);
                        //此处状态查询
                        BluetoothService.getInstance(mMainHandler).setGetStatus(true);
                        BluetoothService.getInstance(mMainHandler).getStatusThead();
                        //更新文件序号
                        updateNum();
                        break;
                    case 23://上传取消执行该方法
                        // Cancel confirmed: clearing isCanceling makes the 20-second timeout
                        // posted by Cancel find nothing to report.
                        statusTag = TAG_FAIL;
                        isCanceling = false;
                        progressDialog.setOtherBtnVisible(View.VISIBLE);
                        progressDialog.setTitle(getResources().getString(R.string.upload_canceled));
                        Log.d("statusTag--------","ble 上传文件取消");
                        //此处状态查询
                        BluetoothService.getInstance(mMainHandler).setGetStatus(true);
                        BluetoothService.getInstance(mMainHandler).getStatusThead();
                        break;
                    case 24://蓝牙上传进度
                        Log.i("handleMessage--24","handleMessage:ble ="+msg.arg1);
                        // msg.arg1 is the step posted by startProgressThead, one above the bar's
                        // value when it was read.
                        progressDialog.setTitle(getResources().getString(R.string.uploading)+String.valueOf(msg.arg1) + "%");
                        progressDialog.setProgressBar(msg.arg1);
                        break;

                }
            }
        };
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
    private int targetUploadValue=0;
    /**
     * Animates the bar toward targetUploadValue. Every 50 ms, while statusTag stays TAG_UPLOADING,
     * it posts a code 24 message one step above the bar's current value; with the bar at 30 and a
     * target of 40 this takes ten steps, about half a second. The loop ends as soon as statusTag
     * leaves TAG_UPLOADING, so setting TAG_FAIL or TAG_SUCCESS also stops the thread.
     */
    public void startProgressThead(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while(statusTag == TAG_UPLOADING) {
                        int progressBar=progressDialog.getProgressBar();
                        if(targetUploadValue>progressBar){
                            progressBar++;
                            Message msg = new Message();
                            msg.what = 24;
                            msg.obj=progressBar;
                            msg.arg1 = progressBar;
                            mMainHandler.sendMessage(msg);
                        }
                        Thread.sleep(50);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
    /**
     * Marks the screen active and refreshes isConnect from whichever link Constants.IS_WIFI
     * selects.
     */
    public void setSocketHandel(){
        isActive=true;
        if (Constants.IS_WIFI) {
            isConnect = NettyClient.getInstance(mMainHandler).getConnectStatus();
        } else {
            isConnect = BluetoothService.getInstance(mMainHandler).getConnectStatus();
        }
    }
    /**
     * Handles one line of machine data. The machine status comes from the shared
     * Constants.currentLaserInfo, while msg itself is matched against the handshake replies and
     * error text.
     */
    private void dealMassage(String msg){

        laserInfo = Constants.currentLaserInfo;
        // A null or empty status means no status report has been parsed yet, so neither the
        // connection flag nor the engraving-in-progress prompt is touched.
        if (laserInfo.getStatus() != null && !laserInfo.getStatus().isEmpty()) {
            isConnect = true;
            // While isclosingLight is set (toFrame and bletoFrame set it when a trace starts), a
            // PRINTING or PAUSE status does not open the prompt.
            if (!PrefUtil.getInstance().get("isclosingLight",false) && (laserInfo.getStatus().equals("PRINTING") || laserInfo.getStatus().equals("PAUSE"))) {

                // A dialog that is already visible suppresses a new one, so repeated status lines
                // do not stack dialogs.
                if (normalDialog == null || !normalDialog.isShowing()) {

                    normalDialog = ToolUtil.openDialog(this);
                    normalDialog.setTitle(getResources().getString(R.string.gravingChange));
                    normalDialog.setCancelText(getResources().getString(R.string.cancel));
                    normalDialog.setOtherText(getResources().getString(R.string.confirm));

                    Point point = new Point();
                    getWindowManager().getDefaultDisplay().getSize(point);
                    // The dialog is sized to 90% of the screen width and 45% of its height; on a
                    // 1080 x 2340 display that is 972 x 1053.
                    int w = (int) (point.x * 0.9f);
                    int h = (int) (point.y * 0.45f);
                    normalDialog.setSize(w, h);

                    normalDialog.setTwoClickListener(new NormalDialog.TwoClickListener() {
                        @Override
                        public void Cancel() {
                            normalDialog.dismiss();
                        }


                        @Override
                        public void Other() {
                            normalDialog.dismiss();
                            Intent intent = new Intent(SliceSettingsActivity.this, PrintingActivity.class);
                            intent.putExtra("path", img_path);
                            startActivity(intent);
                        }
                    });

                    normalDialog.show();
                }
            }
            // A "MSG:" line during an upload is saved for the error title and passed to the
            // binder's machineCancelUpload.
            if (statusTag == TAG_UPLOADING && msg.contains("MSG:")) {
                uploadMsg = msg;
                if (mBinder != null) {
                    mBinder.machineCancelUpload();
                }
            }
        }
        //正常开始上传
        if(blePreStart&&msg.contains("ok")) {
            blePreStart = false;
            statusTag = TAG_UPLOADING;
            progressDialog.setProgressBarVisible(View.VISIBLE);
            progressDialog.setCancelBtnVisible(View.VISIBLE);
            progressDialog.setOtherBtnVisible(View.GONE);
            targetUploadValue = 0;//目标进度归零
            progressDialog.setProgressBar(0);
            // Status polling stays off for the whole transfer. Each end-of-transfer path (codes
            // 21, 22 and 23, and the error branches below) turns it back on.
            BluetoothService.getInstance(mMainHandler).setGetStatus(false);
            BluetoothService.getInstance(mMainHandler).sendFile_new(mFileName);//上传文件
            // The animation thread is started only after statusTag is TAG_UPLOADING; started
            // earlier, its loop would exit at once.
            startProgressThead();
        }
        //开始上传就失败
        else if(blePreStart&&msg.contains("error")) {
            blePreStart = false;
            Log.d("--------","blePreStart----msg.contains error上传文件开始失败");
            if (!progressDialog.isShowing()){
                progressDialog.show();
            }
            progressDialog.setTitle(getResources().getString(R.string.uploadError)+"\n"+msg);
            statusTag = TAG_FAIL;
            progressDialog.setCancelBtnVisible(View.GONE);
            progressDialog.setOtherBtnVisible(View.VISIBLE);
            //此处状态查询
            BluetoothService.getInstance(mMainHandler).setErrorSendFile();
            BluetoothService.getInstance(mMainHandler).setGetStatus(true);
            BluetoothService.getInstance(mMainHandler).getStatusThead();
        }
        // This check is separate from the chain above, so any message containing "error" during a
        // transfer ends it, including one that reached the start branch in this same call.
        if(statusTag==TAG_UPLOADING&&msg.contains("error")) {
            Log.d("--------","msg.containserror上传文件失败");
            if (!progressDialog.isShowing()){
                progressDialog.show();
            }
            progressDialog.setTitle(getResources().getString(R.string.uploadError)+"\n"+msg);
            statusTag = TAG_FAIL;
            progressDialog.setCancelBtnVisible(View.GONE);
            progressDialog.setOtherBtnVisible(View.VISIBLE);
            //此处状态查询
            BluetoothService.getInstance(mMainHandler).setStopSendFile(false);
            BluetoothService.getInstance(mMainHandler).setGetStatus(true);
            BluetoothService.getInstance(mMainHandler).getStatusThead();
        }
    }
    /**
      * 功能描述: 根据保存在sp里面的日期和次数更新上传文件的名字
      */
    private void updateName() {
        // Builds the default file name from today's yyyyMMdd string and the per-day counter; both
        // are stored in the MKSLASER preferences that updateNum also writes.
        DateFormat format = new SimpleDateFormat("yyyyMMdd");
        String str = format.format(new Date(System.currentTimeMillis()));
        SharedPreferences preferences=getSharedPreferences("MKSLASER", MODE_MULTI_PROCESS);
        String name=preferences.getString("FILENAMEDATE", "20240218");
        int num=preferences.getInt("FILENAMENUM", 1);
        Log.i("", "updateName---------------------"+"str="+str+"-----name="+name);
        Log.i("", "updateName---------------------"+"num="+num);
        // A new day resets the counter to 1 and stores the new date; commit writes synchronously,
        // so the next read sees the new values.
        if(!str.equals(name)){
            Log.i("", "updateName---------------------"+"editor");
            SharedPreferences.Editor editor=getSharedPreferences("MKSLASER", MODE_MULTI_PROCESS).edit();
            name=str;
            num=1;
            editor.putString("FILENAMEDATE",name);
            editor.putInt("FILENAMENUM",num);
            editor.commit();
        }
        // %03d pads to at least three digits, so counter 7 gives "007" and 1234 gives "1234",
        // appended directly after the date.
        String sNum=String.format("%03d", num);
        fileNameView.setValue(name+sNum);
    }

    /**
      * 功能描述: 将次数加1并保存
      */
    private void updateNum() {
        Log.i("", "updateNum---------------------");
        SharedPreferences preferences=getSharedPreferences("MKSLASER", MODE_MULTI_PROCESS);
        int num=preferences.getInt("FILENAMENUM", 1);
        SharedPreferences.Editor editor=getSharedPreferences("MKSLASER", MODE_MULTI_PROCESS).edit();
        // The counter is written before updateName reads it, so the field shows the next number at
        // once: after 007 it shows 008, unless the day has changed, in which case updateName
        // resets it to 001.
        editor.putInt("FILENAMENUM",num+1);
        editor.commit();
        Log.i("", "updateNum---------------------"+(num+1));
        updateName();
    }

    private String img_path;
    /**
     * 初始化界面布局
     */
    private void initUI(){
        re_back_btn=findViewById(R.id.re_back_btn);
        re_back_btn.setOnClickListener(this);
        grave_btn=findViewById(R.id.setting_grave);
        grave_btn.setOnClickListener(this);
        control_btn=findViewById(R.id.setting_control);
        control_btn.setOnClickListener(this);
        frame_btn=findViewById(R.id.setting_frame);
        frame_btn.setOnClickListener(this);
        sliceSettings_option_btn=findViewById(R.id.sliceSettings_option);
        sliceSettings_option_btn.setOnClickListener(this);
        filter_image = (ImageView) findViewById(R.id.filter_image);
        fileNameView = findViewById(R.id.param_setting_file_name);
        speedView = findViewById(R.id.param_setting_speed);
        powerView = findViewById(R.id.param_setting_power);
        sizeView = findViewById(R.id.param_setting_size);
        //根据日期生成文件名
        updateName();
        //默认速度和功率
        speedView.setValue("300");
        powerView.setValue("1000");
        // Until a slice starts, TAG_INIT makes Cancel just close the dialog and makes Other show
        // the connect-first toast.
        statusTag = TAG_INIT;
        progressDialog = ToolUtil.openProgressDialog(this);
        progressDialog.setCancelText(getResources().getString(R.string.cancel));
        progressDialog.setOtherText(getResources().getString(R.string.confirm));
        Point point = new Point();
        getWindowManager().getDefaultDisplay().getSize(point);
        int w = (int) (point.x * 0.9f);
        int h = (int) (point.y * 0.45f);
        progressDialog.setSize(w, h);
        progressDialog.setTwoClickListener(new ProgressDialog.TwoClickListener() {
            @Override
            public void Cancel() {
                // Cancel during a transfer shows a canceling title and hides both buttons; the
                // link then reports the result, as code 9 over Wi-Fi or code 23 over Bluetooth.
                if(statusTag == TAG_UPLOADING){
                    Log.i("Cancel---",statusTag + "");
                    isCancel = true;
                    isCanceling = true;
                    progressDialog.setCancelBtnVisible(View.GONE);
                    progressDialog.setOtherBtnVisible(View.GONE);
                    progressDialog.setTitle(getResources().getString(R.string.upload_canceling));

                    if (Constants.IS_WIFI) {
                        // mBinder is set once the service connects. A Wi-Fi cancel goes to the
                        // service; a Bluetooth cancel goes to the BluetoothService singleton.
                        mBinder.exceptUpload();
                    } else {
                        BluetoothService.getInstance(mMainHandler).setStopSendFile(true);
                    }
                    // The earlier pending timeout is removed first, so only one is pending and it
                    // fires 20 seconds after the latest cancel, showing the error state if no
                    // cancel result has arrived.
                    handler.removeCallbacks(task);
                    handler.postDelayed(task,20000);
                }
                else {
                    // In any other state Cancel only closes the dialog; it does not contact the
                    // service or the machine.
                    progressDialog.dismiss();
                }
            }

            @Override
            public void Other() {
                Log.i("Other---",statusTag + "---4");
                // isConnect is read fresh from the link before deciding, rather than taken from
                // the last cached value.
                if (Constants.IS_WIFI) {
                    isConnect = NettyClient.getInstance(mMainHandler).getConnectStatus();
                } else {
                    isConnect = BluetoothService.getInstance(mMainHandler).getConnectStatus();
                }
                // TAG_FAIL just closes the dialog. TAG_SUCCESS with a live link sends the engrave
                // command for mFileName. Every other case, including success without a link, shows
                // the connect-first toast.
                if(statusTag != TAG_FAIL){
                    if (statusTag == TAG_SUCCESS && isConnect){
                        Log.i("TAG_SUCCESS---","-----");
                        CommandSetInfo commandSetInfo = new CommandSetInfo();
                        commandSetInfo.setOption("checkAndEngraving");
                        commandSetInfo.setPrintFileName(mFileName);
                        String s = engraveUtils.string2Command(commandSetInfo);
                        // An empty command string sends nothing; the dialog closes either way.
                        if (!s.equals("")) {
                            if (Constants.IS_WIFI){
                                NettyClient.getInstance(mMainHandler).sendMsgToServer(s.getBytes(), null);
                            }else {
                                BluetoothService.getInstance(mMainHandler).writeData(s);
                            }
                        }
                    }
                    else{
                        Toast.makeText(SliceSettingsActivity.this, R.string.connectFirst, Toast.LENGTH_SHORT).show();
                    }
                }
                progressDialog.dismiss();
            }
        });
        layout_content = findViewById(R.id.sliceSettings_content);
        boardHelper = new KeyBoardHelper(this);
        boardHelper.onCreate();
        boardHelper.setOnKeyBoardStatusChangeListener(onKeyBoardStatusChangeListener);
        Log.i("startIntent---","startIntent");
        // startService before bindService keeps the slicing service started on its own, so
        // unbinding in onDestroy does not by itself stop it.
        startIntent=new Intent(this, SliceService.class);
        startService(startIntent);
        bindService(startIntent, mConnection, Context.BIND_AUTO_CREATE);
        Log.i("bindService---","bindService");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i("","onStart");
        // setSocketHandel sets isActive again after onPause cleared it.
        setSocketHandel();
        // Binds on every resume as well; mConnection hands over the binder and registers this
        // listener on each connect.
        bindService(startIntent, mConnection, Context.BIND_AUTO_CREATE);
        // The saved speed replaces the "300" set in initUI. The name is rebuilt in case the day
        // changed while the screen was away.
        updatePrintSpeed();
        updateName();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // dealMassage handling stays off from here until onResume.
        isActive=false;
        savePrintSpeed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbindService(mConnection);
        savePrintSpeed();
    }

    private void savePrintSpeed(){
        String speed=speedView.getValue();
        // An empty field is not stored, so the previous speed survives and comes back on the next
        // resume.
        if(!speed.isEmpty()){
            SharedPreferences.Editor editor=getSharedPreferences("MKSLASER", MODE_MULTI_PROCESS).edit();
            editor.putString("PrintSpeed",speed);
            editor.commit();
        }
    }

    private void updatePrintSpeed(){
        SharedPreferences preferences=getSharedPreferences("MKSLASER", MODE_MULTI_PROCESS);
        // Falls back to "300" when no speed has been saved yet.
        String speed=preferences.getString("PrintSpeed", "300");
        speedView.setValue(speed);
    }
    private NormalDialog normalDialog;
    private KeyBoardHelper boardHelper;
    private View layout_content;
    private int screenHeight;//屏幕高度
    private int bottomHeight; // 键盘高度

    /**
     * 软键盘状态显示监听
     */
    private KeyBoardHelper.OnKeyBoardStatusChangeListener onKeyBoardStatusChangeListener = new KeyBoardHelper.OnKeyBoardStatusChangeListener() {

        @Override
        public void OnKeyBoardPop(int keyboardHeight) {
            Log.i("OnKeyBoardPop-------",""+keyboardHeight);
            // bottomHeight stays at its initial 0 in this class, so any positive keyboard height
            // takes the else branch: an 800 px keyboard sets topMargin to -800, lifting the
            // content by the keyboard's full height.
            if(bottomHeight>keyboardHeight){
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) layout_content.getLayoutParams();
                layoutParams.topMargin = 0;
                layout_content.setLayoutParams(layoutParams);
            }else{
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) layout_content.getLayoutParams();
                layoutParams.topMargin = -keyboardHeight;
                layout_content.setLayoutParams(layoutParams);
            }
        }

        @Override
        public void OnKeyBoardClose(int oldKeyboardHeight) {
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) layout_content.getLayoutParams();
            // setLayoutParams is called only when the margin was moved, so closing the keyboard
            // does not relayout an unshifted view.
            if(layoutParams.topMargin != 0){
                layoutParams.topMargin = 0;
                layout_content.setLayoutParams(layoutParams);
            }
        }
    };
    /**
     * Handles the engrave button once a link is up. A running or paused job gets a stop
     * confirmation, any other known status goes on to toSlice, and with no status yet nothing
     * happens.
     */
    private void showPrintingStopDialog(){
        Log.d("-----","showPrintingStopDialog");
        laserInfo = Constants.currentLaserInfo;
        Log.d("-----","showPrintingStopDialog="+laserInfo.getStatus());
        if (laserInfo.getStatus() != null && !laserInfo.getStatus().isEmpty()) {
            isConnect = true;

            // A Bluetooth file transfer still in progress blocks both stopping and reslicing, and
            // the user is asked to retry later; this check also runs in Wi-Fi mode.
            if (BluetoothService.getInstance(mMainHandler).getIsSending()) {
                Log.e("showPrintingStopDialog","主线程---正在上传，稍后重试");
                Toast.makeText(this, "稍后重试", Toast.LENGTH_SHORT).show();
                return;
            }
            if (laserInfo.getStatus().equals("PRINTING") || laserInfo.getStatus().equals("PAUSE")) {
                if (normalDialog == null || !normalDialog.isShowing()) {
                    normalDialog = ToolUtil.openDialog(this);
                    normalDialog.setTitle(getResources().getString(R.string.confirm_stop));
                    normalDialog.setCancelText(getResources().getString(R.string.cancel));
                    normalDialog.setOtherText(getResources().getString(R.string.confirm));
                    Point point = new Point();
                    getWindowManager().getDefaultDisplay().getSize(point);
                    int w = (int) (point.x * 0.9f);
                    int h = (int) (point.y * 0.45f);
                    normalDialog.setSize(w, h);

                    normalDialog.setTwoClickListener(new NormalDialog.TwoClickListener() {
                        @Override
                        public void Cancel() {
                            normalDialog.dismiss();
                        }

                        @Override
                        public void Other() {
                            normalDialog.dismiss();
                            // The stop confirmation sends the same single control character over
                            // whichever link is active.
                            if (Constants.IS_WIFI) {
                                //停止
                                String stop="\u0018";
                                NettyClient.getInstance(mMainHandler).sendMsgToServer(stop.getBytes(), null);
                            } else {
                                String stop="\u0018";
                                BluetoothService.getInstance(mMainHandler).writeData(stop);
                            }
                        }
                    });

                    normalDialog.show();
                }
            } else {
                // Any status other than PRINTING or PAUSE reaches toSlice, whose own guard still
                // refuses anything but IDLE.
                toSlice();
            }
        }
    }

    /**
     * 切片
     */
    private void toSlice(){
        String fileName = fileNameView.getValue();
        String feedRate = speedView.getValue();
        String power = powerView.getValue();
        String width = sizeView.getWidthValue();
        String height = sizeView.getHeightValue();
        // Slicing is refused while a known machine status is other than IDLE.
        if(laserInfo!=null&&laserInfo.getStatus()!=null&&!laserInfo.getStatus().equals("IDLE")){
            Toast.makeText(SliceSettingsActivity.this, R.string.gravingChange, Toast.LENGTH_SHORT).show();
            return;
        }
        if(fileName.isEmpty()){
            Toast.makeText(SliceSettingsActivity.this, R.string.input_fileName, Toast.LENGTH_SHORT).show();
            return;
        }
        // mFileName is set before the size checks, so a press that fails a later check still
        // changes it to the entered name plus ".nc".
        mFileName = fileName + ".nc";
        if(width.isEmpty()){
            Toast.makeText(SliceSettingsActivity.this, R.string.input_width, Toast.LENGTH_SHORT).show();
            return;
        }
        // Entered sizes are tenths of the pixel size, so "120" becomes 1200 pixels; an empty field
        // is rejected above, and "0" is rejected here after the multiplication.
        int sWidth=Integer.parseInt(width)*10;
        if(sWidth==0){
            Toast.makeText(SliceSettingsActivity.this, R.string.input_width, Toast.LENGTH_SHORT).show();
            return;
        }
        mWidth = sWidth;
        if(height.isEmpty()){
            Toast.makeText(SliceSettingsActivity.this, R.string.input_height, Toast.LENGTH_SHORT).show();
            return;
        }
        int sHeight=Integer.parseInt(height)*10;
        if(sHeight==0){
            Toast.makeText(SliceSettingsActivity.this, R.string.input_height, Toast.LENGTH_SHORT).show();
            return;
        }
        mHeight = sHeight;
        if(feedRate.isEmpty()){
            Toast.makeText(SliceSettingsActivity.this, R.string.input_speed, Toast.LENGTH_SHORT).show();
            return;
        }
        // Speed and power only need to be non-empty and non-zero; the strings themselves, not the
        // parsed numbers, go to the slicer.
        int iFeedRate = Integer.parseInt(feedRate);
        if(iFeedRate==0){
            Toast.makeText(SliceSettingsActivity.this, R.string.input_speed_invalid, Toast.LENGTH_SHORT).show();
            return;
        }
        mSpeed = feedRate;
        if(power.isEmpty()){
            Toast.makeText(SliceSettingsActivity.this, R.string.input_power, Toast.LENGTH_SHORT).show();
            return;
        }
        int iPower = Integer.parseInt(power);
        if(iPower==0){
            Toast.makeText(SliceSettingsActivity.this, R.string.input_power_invalid, Toast.LENGTH_SHORT).show();
            return;
        }
        mPower = power;
        // The dialog starts at 0 with both buttons hidden, until code 1 from the service shows
        // Cancel.
        progressDialog.show();
        progressDialog.setTitle("正在切片");
        progressDialog.setProgressBarVisible(View.VISIBLE);
        progressDialog.setCancelBtnVisible(View.GONE);
        progressDialog.setOtherBtnVisible(View.GONE);
        progressDialog.setProgressBar(0);
        isCancel = false;
        statusTag = TAG_SLICING;
        if(mBinder!=null){
            // Clearing uploadMsg keeps a "MSG:" line from an earlier job out of this job's error
            // title. Slicing runs in the service, and its progress and results return through
            // onRecieve.
            uploadMsg = "";
            mBinder.horizonSlice(mBitmap,mFileName,mSpeed,mPower,mWidth,mHeight,isDither);
        }
    }
    /**
     * 上传文件
     * @param file 切片生成的文件
     */
    public void upLoadFile(File file){
        String filename = mFileName;
        // The sliced file is posted as a multipart form with OkHttpUtils; the extra parameter is
        // named "/" + file name + "S" and carries the byte count, e.g. "/A007.ncS" = "52431" for a
        // 52431-byte file.
        String length = "/" + filename + "S";
        progressDialog.setTitle("正在上传");
        // TAG_UPLOADING is set before the request, so Cancel in the dialog acts on this transfer.
        statusTag = TAG_UPLOADING;
        progressDialog.setProgressBarVisible(View.VISIBLE);
        progressDialog.setCancelBtnVisible(View.VISIBLE);
        progressDialog.setOtherBtnVisible(View.GONE);
        progressDialog.setProgressBar(0);
        if(file!=null) {
            OkHttpUtils.getInstance().post()
                    .addFile("myfile[]", filename, file)
                    .url("http://192.168.2.5/upload")
                    .addParams("path", "/")
                    .addParams(length, String.valueOf(file.length()))
                    .tag(this)
                    .build().execute(new StringCallback() {
                @Override
                public void inProgress(float progress, long total, int id) {
                    super.inProgress(progress, total, id);
                    Log.e("onResponse---", progress + "---" + total);
                    // progress is a fraction from 0 to 1, so 0.37 shows as 37.
                    progressDialog.setProgressBar((int) (progress * 100));
                }

                @Override
                public void onError(Call call, Exception e, int id) {
                    e.printStackTrace();
                    // After a user cancel the failure is not shown; the cancel path has already
                    // changed the dialog.
                    if (!isCancel) {
                        if (!progressDialog.isShowing()){
                            progressDialog.show();
                        }
                        progressDialog.setTitle("上传失败，请检查并重试");
                        statusTag = TAG_FAIL;
                        progressDialog.setCancelBtnVisible(View.GONE);
                        progressDialog.setOtherBtnVisible(View.VISIBLE);
                    }
                }

                @Override
                public void onResponse(String response, int id) {
                    Log.e("onResponse---", response + "");
                    try {
                        JSONObject object = new JSONObject(response);
                        Log.e("status---", object.getString("status") + "");
                        // Success needs a JSON body whose "status" equals "ok" in any letter case;
                        // any other status, or a body that is not JSON, leaves the dialog in its
                        // uploading state.
                        if (object.getString("status").toLowerCase().equals("ok")) {
                            if (!progressDialog.isShowing()){
                                progressDialog.show();
                            }
                            progressDialog.setTitle("上传成功,确认是否需要雕刻");
                            statusTag = TAG_SUCCESS;
                            progressDialog.setCancelBtnVisible(View.VISIBLE);
                            progressDialog.setOtherBtnVisible(View.VISIBLE);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
        else{
            // A null file is what horizonSlice returns on any exception, so it is reported as a
            // slicing failure.
            progressDialog.dismiss();
            Toast.makeText(SliceSettingsActivity.this, "切片失败", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 水平切片
     * @param fileName 生成的文件名
     * @param feedRate 进给速度
     * @param power 激光功率
     * @param width 宽度（像素）
     * @param height 高度（像素）
     */
    public File horizonSlice(String fileName, String feedRate, String power, int width, int height){
        // Writes a raster G-code file into the app cache. Each pixel row becomes one pass at a
        // fixed Y, each run of equal grey becomes one move whose S value grows with darkness, and
        // the rows alternate direction.
        String dirPath = AppContext.getInstance().getCacheDir().getAbsolutePath();
        File file = new File(dirPath,fileName);
        try {
            BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(file));
            // The header sets absolute coordinates, moves rapidly to the origin, turns the laser
            // on at power 0, then sets the feed rate from the speed field.
            bufferedWriter.write("G90 \n" +
                    "G0 X0 Y0 \n" +
                    "M3 S0 \n" +
                    "F"+feedRate+" \n");
            // The bitmap is scaled to the requested pixel size; the pixel array read below is
            // indexed with the width argument.
            Bitmap bitmap = ToolUtil.scaleBitmap(mBitmap, width, height);
            // Scale factor from grey level to spindle value: S = (255 - v) * scale. For example,
            // with power "1000" a black pixel (v = 0) gives S1000, a mid grey (v = 127.5) gives
            // about S500, and white gives S0.
            double scale = Double.parseDouble(power)/255;
            // step is the length of one pixel in machine units: Math.round(0.1f * 1000) / 1000
            // gives exactly 0.1, so 1200 pixels span 120 units, which matches the size field.
            double step = Math.round(1f/10*1000d)/1000d;
            int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
            bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
            // y is raised before each row, so the first row is cut at Y0.1 and the second at Y0.2;
            // each value is rounded to three decimals so float error does not reach the text.
            double y = 0;
            for (int h = 0; h < height; h++) {
                // Progress is reported every 100 rows as a percentage of the height, e.g. row 600
                // of 1200 gives 50.
                if(h%100==0){
                    progressDialog.setProgressBar(h * 100 / height);
                }
                StringBuffer sb = new StringBuffer();
                // commands holds one [grey, endX] pair per run of equal grey, left to right;
                // neighbouring pairs always differ in grey.
                List commands = new ArrayList();
                y = Math.round((y + step)*1000d)/1000d;
                double beforeV = -1;
                double x = 0;
                for (int w = 0; w < width; w++) {
                    // v is the weighted luminance scaled by alpha: 0 is black and 255 is white,
                    // and a fully transparent pixel also gives 0.
                    int color = pixels[h * width + w];
                    int a = Color.alpha(color);
                    int r = Color.red(color);
                    int g = Color.green(color);
                    int b = Color.blue(color);
                    double v = (r * 0.3 + g * 0.59 + b * 0.11) * (a / 255.0);
                    // On the first pixel only x advances; in a row one pixel wide, its single run
                    // is added here.
                    if(beforeV == -1){
                        x = Math.round((x + step)*1000d)/1000d;
                        if(w == width-1){
                            commands.add(addItem(v,x));
                        }
                    }
                    else if(beforeV!=v){
                        commands.add(addItem(beforeV,x));
                        x = Math.round((x + step)*1000d)/1000d;
                        if(w == width-1){
                            commands.add(addItem(v,x));
                        }
                    }
                    else{
                        x = Math.round((x + step)*1000d)/1000d;
                        if(w == width-1){
                            commands.add(addItem(beforeV,x));
                        }
                    }
                    beforeV = v;
                }
                //如果是全白 则不拼接命令
                if(commands.size()==1&&beforeV==255){
                    continue;
                }
                //奇数行反向走
                boolean leftToRight = false;
                // Even rows, row 0 included, run left to right; odd rows reverse the run list so
                // they are cut right to left.
                if(h != 0 && h%2!=0) {
                    leftToRight = false;
                }
                else{
                    leftToRight = true;
                }
                if(!leftToRight){
                    Collections.reverse(commands);
                }
                // beforeV now holds the grey of the run waiting to be cut; 255 here means nothing
                // is pending at the start of the row.
                beforeV = 255;
                for (int i = 0; i < commands.size(); i++) {
                    List item = (List) commands.get(i);
                    if(leftToRight){
                        // A left-to-right row's first run: a white run is crossed by a rapid move
                        // to its end, while a dark run gets a rapid move to X0 and then a cut to
                        // its end at integer power. With power "1000", the row [0,0,255,255] at
                        // Y0.1 gives G0 X0 Y0.1 S0, then G1 X0.2 Y0.1 S1000.
                        if(i==0&&Double.parseDouble(item.get(0)+"")==255){
                            sb.append("G0 X" + item.get(1) + " Y" + y + " S0 \n");
                        }
                        else if(i==0&&Double.parseDouble(item.get(0)+"")!=255){
                            sb.append("G0 X0 Y" + y + " S0 \n");
                            sb.append("G1 X" + item.get(1) + " Y" + y + " S" + Math.round((255-Double.parseDouble(item.get(0)+""))*scale) + "\n");

                        }
                        else if(Double.parseDouble(item.get(0)+"")!=255) {
                            sb.append("G1  X" + item.get(1) + " S" + Math.round((255 - Double.parseDouble(item.get(0)+""))*scale*1000)/1000d + "\n");
                        }
                        else if((Double.parseDouble(item.get(0)+"")==255)&&i != commands.size() - 1 ) {
                            sb.append("G0 X" + item.get(1) + " Y" + y + " S0 \n");
                        }
                    }
                    else{
                        // In reversed rows each pair's X is that run's right end. A leading white
                        // run is skipped by a rapid move straight to the right end of the first
                        // dark run, whose grey becomes pending.
                        if(i==0&&Double.parseDouble(item.get(0)+"")==255){
                            for (int j = 0; j < commands.size(); j++) {
                                double value = (double) ((List) commands.get(j)).get(0);
                                if(value!=255){
                                    sb.append("G0 X" + ((List) commands.get(j)).get(1) + " Y" + y + " S0 \n");
                                    beforeV = value;
                                    break;
                                }
                            }
                        }
                        else if(i==0&&Double.parseDouble(item.get(0)+"")!=255){
                            sb.append("G0 X" + item.get(1) + " Y" + y + " S0 \n");
                            beforeV=Double.parseDouble(item.get(0)+"");
                        }
                        else{
                            // Otherwise the head sits at the right end of the pending run. Moving
                            // to this pair's X, which is the pending run's left end, either
                            // crosses white rapidly or cuts at the pending grey; this pair's grey
                            // then becomes pending.
                            if(beforeV==255){
                                //移动刀头
                                sb.append("G0 X" + item.get(1) + " Y" + y + " S0 \n");
                                beforeV=Double.parseDouble(item.get(0)+"");
                            }
                            else if(i != commands.size() - 1 ){
                                sb.append("G1 X" + item.get(1) + " S" + Math.round((255-beforeV)*scale *1000)/1000d + " \n");
                                beforeV=Double.parseDouble(item.get(0)+"");
                            }
                        }
                        // The last entry in a reversed row: burn the pending run to its X, then
                        // continue to X0 at the entry's own power so the leftmost run is finished.
                        if(i==commands.size() - 1&&beforeV!=255){
                            sb.append("G1 X" + item.get(1)+ " S" + Math.round((255-beforeV)*scale *1000)/1000d + "\n");
                            beforeV=Double.parseDouble(item.get(0)+"");
                            if(beforeV!=255){
                                // The final run reaches X0 at integer-rounded power. For the
                                // reversed row [(255,0.4),(0,0.2)] at power 1000, the output is G0
                                // X0.2, then G1 X0.2 S1000.0, then G1 X0 S1000.
                                sb.append("G1 X0 S" + Math.round((255-beforeV)*scale) + " \n");
                            }
                        }
                    }
                }
                bufferedWriter.write(sb.toString());
            }
            // The footer turns the laser off, sets absolute mode and returns to the origin; the
            // file ends without a newline.
            String end = "M5 \n" +
                    "G90 \n" +
                    "G0 X0 Y0";
            bufferedWriter.write(end);
            bufferedWriter.flush();
            bufferedWriter.close();
            return file;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Packs the values in call order; callers read index 0 as the grey value and index 1 as the
     * end X, both boxed as Double.
     */
    private static List addItem(Object... objects){
        List list = new ArrayList();
        for (Object item: objects){
            list.add(item);
        }
        return list;
    }

    /**
     * Created along with the activity on the main thread, so task runs there too.
     */
    Handler handler=new Handler();

    /**
     * 上传无响应时的超时处理
     */
    Runnable task=new Runnable() {
        public void run() {
            // Fires 5 seconds after a Bluetooth handshake line or 20 seconds after a cancel
            // request. If the reply or the cancel confirmation came in time, both flags are
            // already false and nothing happens.
            if(isCanceling || blePreStart) {
                Log.e("progressDialog", "20秒无响应,关闭progressDialog");
                BluetoothService.getInstance(mMainHandler).setErrorSendFile();
                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }
                progressDialog.setTitle(getResources().getString(R.string.uploadError) + "\n");
                statusTag = TAG_FAIL;
                blePreStart = false;

                progressDialog.setCancelBtnVisible(View.GONE);
                progressDialog.setOtherBtnVisible(View.VISIBLE);
                //此处状态查询
                BluetoothService.getInstance(mMainHandler).setErrorSendFile();
                BluetoothService.getInstance(mMainHandler).setGetStatus(true);
                BluetoothService.getInstance(mMainHandler).getStatusThead();
            }
        }
    };

    /**
     * 切片服务的连接
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d("slicesetting", name.toString());
            //获取绑定Service返回的SliceBinder对象
            mBinder = (SliceService.SliceBinder) service;
            // Registers this activity for the service's callbacks; each connect after a rebind
            // registers it again.
            mBinder.setMsgListener(SliceSettingsActivity.this);

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d("slicesetting", name.toString());
        }
    };

    /**
     * 切片服务消息回调
     */
    @Override
    public void onRecieve(int msg, int data) {
        // Whatever thread the service calls from, the code and its int value are reposted to
        // handleResultHanler, which runs on the main thread.
        Message msgHnd = new Message();
        msgHnd.what = msg;
        msgHnd.obj = data;
        handleResultHanler.sendMessage(msgHnd);
    }

    /**
     * 切片服务消息处理
     */
    private Handler handleResultHanler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Codes 1, 2, 7 and 10 concern slicing and the others the Wi-Fi upload; msg.obj
            // carries the int data as an Integer.
            switch (msg.what) {
                case 10://切片进度，蓝牙模式下通知机器准备接收文件
                    Log.i("", "handleResultHanler---" + mFileName);
                    Log.i("", "handleResultHanler---" + msg.obj);
                    progressDialog.setTitle(getResources().getString(R.string.slicing)+ msg.obj + "%");
                    progressDialog.setProgressBar((Integer.parseInt(String.valueOf(msg.obj))));
                    // In Bluetooth mode, each code 10 message writes the handshake line naming
                    // mFileName, replaces the slicing title with the uploading one and restarts
                    // the 5-second timeout. dealMassage then handles the machine's reply.
                    if(mFileName != "" && !Constants.IS_WIFI) {
                        blePreStart = true;
                        isCanceling = false;
                        BluetoothService.getInstance(mMainHandler).setGetStatus(false);
                        BluetoothService.getInstance(mMainHandler).writeData("[ESP486]/"+mFileName+"\n");
                        progressDialog.setTitle(getResources().getString(R.string.uploading));
                        handler.removeCallbacks(task);
                        handler.postDelayed(task,5000);
                    }
                    break;
                case 7://切片失败
                    progressDialog.dismiss();
                    Toast.makeText(SliceSettingsActivity.this, R.string.sliceError, Toast.LENGTH_SHORT).show();
                    break;
                case 1://文件切割开始执行该方法
                    progressDialog.setProgressBarVisible(View.VISIBLE);
                    progressDialog.setCancelBtnVisible(View.VISIBLE);
                    progressDialog.setOtherBtnVisible(View.GONE);
                    break;
                case 2://切片进度
                    progressDialog.setTitle(getResources().getString(R.string.slicing)+ msg.obj + "%");
                    progressDialog.setProgressBar((Integer.parseInt(String.valueOf(msg.obj))));
                    break;
                case 8://未连接
                    progressDialog.dismiss();
                    Toast.makeText(SliceSettingsActivity.this, R.string.connectFirst, Toast.LENGTH_SHORT).show();
                    break;
                case 3://上传进度
                    // A Wi-Fi progress message also sets TAG_UPLOADING, so the dialog's Cancel
                    // button now cancels the transfer.
                    statusTag = TAG_UPLOADING;
                    progressDialog.setTitle(getResources().getString(R.string.uploading) + msg.obj + "%");
                    progressDialog.setProgressBar((Integer.parseInt(String.valueOf(msg.obj))));
                    break;
                case 5://上传错误执行该方法
                    if (!progressDialog.isShowing()){
                        progressDialog.show();
                    }
                    // uploadMsg holds the machine's "MSG:" line if dealMassage saw one during this
                    // upload; otherwise it is empty.
                    progressDialog.setTitle(getResources().getString(R.string.uploadError) + "\n" + uploadMsg);
                    statusTag = TAG_FAIL;
                    progressDialog.setCancelBtnVisible(View.GONE);
                    progressDialog.setOtherBtnVisible(View.VISIBLE);
                    //此处状态查询
                    NettyClient.getInstance(mMainHandler).setGetStatus(true);
                    NettyClient.getInstance(mMainHandler).getStatusThead();
                    break;
                case 6://上传成功
                    if (!progressDialog.isShowing()){
                        progressDialog.show();
                    }
                    Log.i("handleMessage", "handleMessage: 2131689700");
                    progressDialog.setTitle(getResources().getString(R.string.uploadSuccess));
                    statusTag = TAG_SUCCESS;
                    progressDialog.setCancelBtnVisible(View.VISIBLE);
                    progressDialog.setOtherBtnVisible(View.VISIBLE);
                    //此处状态查询
                    NettyClient.getInstance(mMainHandler).setGetStatus(true);
                    NettyClient.getInstance(mMainHandler).getStatusThead();
                    // updateNum advances the file counter only on a confirmed upload, so a failed
                    // or cancelled job keeps its name for a retry.
                    updateNum();
                    break;
                case 9:
                    statusTag = TAG_FAIL;
                    isCanceling = false;
                    progressDialog.setOtherBtnVisible(View.VISIBLE);
                    progressDialog.setTitle(getResources().getString(R.string.upload_canceled));
                    //此处状态查询
                    NettyClient.getInstance(mMainHandler).setGetStatus(true);
                    NettyClient.getInstance(mMainHandler).getStatusThead();
                    break;
                // Code 4 closes the dialog without a message and ends any cancel in progress.
                case 4:
                    progressDialog.dismiss();
                    statusTag = TAG_FAIL;
                    isCanceling = false;
                    //此处状态查询
                    NettyClient.getInstance(mMainHandler).setGetStatus(true);
                    NettyClient.getInstance(mMainHandler).getStatusThead();
                    break;
            }
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.re_back_btn:
                // Back finishes the screen; the service binding is released in onDestroy.
                finish();
                break;
            case R.id.setting_grave:
                Log.d("-------","setting_grave"+Constants.IS_WIFI);
                if (Constants.IS_WIFI) {
                    isConnect = NettyClient.getInstance(mMainHandler).getConnectStatus();
                } else {
                    isConnect = BluetoothService.getInstance(mMainHandler).getConnectStatus();
                }

                // With a link up, the press goes through showPrintingStopDialog; without one, a
                // dialog offers to open ConnectActivity.
                if (isConnect) {
                    showPrintingStopDialog();
                }else{
                    if (normalDialog == null || !normalDialog.isShowing()) {

                        normalDialog = ToolUtil.openDialog(SliceSettingsActivity.this);
                        normalDialog.setTitle(getResources().getString(R.string.connectFirst));
                        normalDialog.setCancelText(getResources().getString(R.string.cancel));
                        normalDialog.setOtherText(getResources().getString(R.string.confirm));

                        Point point = new Point();
                        getWindowManager().getDefaultDisplay().getSize(point);
                        int w = (int) (point.x * 0.9f);
                        int h = (int) (point.y * 0.45f);
                        normalDialog.setSize(w, h);

                        normalDialog.setTwoClickListener(new NormalDialog.TwoClickListener() {
                            @Override
                            public void Cancel() {
                                normalDialog.dismiss();
                            }


                            @Override
                            public void Other() {
                                normalDialog.dismiss();
                                Intent intent = new Intent(SliceSettingsActivity.this, ConnectActivity.class);
                                startActivity(intent);
                            }
                        });

                        normalDialog.show();
                    }
                }
                break;
            case R.id.setting_control:
                // laserInfo is filled only when machine data is handled or the engrave button is
                // pressed, so before that these screens open freely.
                if (laserInfo != null && laserInfo.getStatus() != null && !laserInfo.getStatus().equals("IDLE")){
                    Toast.makeText(this, R.string.gravingnow, Toast.LENGTH_SHORT).show();
                } else {
                    Intent intent = new Intent(SliceSettingsActivity.this, ControlActivity.class);
                    startActivity(intent);
                }
                break;
            case R.id.setting_frame:
                if (Constants.IS_WIFI) {
                    toFrame();
                } else {
                    bletoFrame();
                }
                break;
            case R.id.sliceSettings_option:
                if (laserInfo != null && laserInfo.getStatus() != null && !laserInfo.getStatus().equals("IDLE")){
                    Toast.makeText(this, R.string.gravingnow, Toast.LENGTH_SHORT).show();
                } else {
                    Intent intent = new Intent(SliceSettingsActivity.this, SliceSettingsOptionActivity.class);
                    startActivity(intent);
                }
                break;

        }
    }

    /**
     * Traces a rectangle of the entered size at F3000: jog to the origin, along X to the width,
     * along Y to the height, back to X0, then to the origin. Coordinates use the entered values,
     * not the pixel counts. The isclosingLight flag blocks a second trace while it is set.
     */
    public void toFrame(){
        if (Constants.IS_WIFI) {
            isConnect = NettyClient.getInstance(mMainHandler).getConnectStatus();
        } else {
            isConnect = BluetoothService.getInstance(mMainHandler).getConnectStatus();
        }
        if (isConnect) {
            if (PrefUtil.getInstance().get("isclosingLight",false)){
                Toast.makeText(SliceSettingsActivity.this, R.string.framing, Toast.LENGTH_SHORT).show();
            }else {
                PrefUtil.getInstance().put("isclosingLight",true);
                // The laser is switched on at S20 before the jogs and switched off only by the
                // delayed M5 below.
                NettyClient.getInstance(mMainHandler).sendMsgToServer("M03 S20\n".getBytes(), null);
                NettyClient.getInstance(mMainHandler).sendMsgToServer("$J=G90 X0 Y0 F3000\n".getBytes(), null);
                NettyClient.getInstance(mMainHandler).sendMsgToServer(("$J=G90 X"+sizeView.getWidthValue()+" F3000\n").getBytes(), null);
                NettyClient.getInstance(mMainHandler).sendMsgToServer(("$J=G90 Y"+sizeView.getHeightValue()+" F3000\n").getBytes(), null);
                NettyClient.getInstance(mMainHandler).sendMsgToServer("$J=G90 X0 F3000\n".getBytes(), null);
                NettyClient.getInstance(mMainHandler).sendMsgToServer("$J=G90 X0 Y0 F3000\n".getBytes(), null);
                // times is twice the sum of width and height, divided by 50 in integer math: width
                // 120 and height 80 give 400 / 50 = 8, so M5 is sent after 9000 ms and the status
                // thread receives (8 + 5) * 2 = 26.
                int times=(Integer.parseInt(sizeView.getWidthValue())+Integer.parseInt(sizeView.getHeightValue()))*2/50;
                Log.i("times--", "toFrame: " + times);
                NettyClient.getInstance(mMainHandler).getStatusTheadIsclosingLight((times+5)*2);
                Toast.makeText(SliceSettingsActivity.this, R.string.optSuccess, Toast.LENGTH_SHORT).show();
                // The M5 is posted on a new main-thread Handler, so it is still sent if this
                // screen finishes before the delay ends.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        NettyClient.getInstance(mMainHandler).sendMsgToServer("M5\n".getBytes(), null);
                    }
                },(times+1)*1000);
            }
        }
        else{
            Toast.makeText(SliceSettingsActivity.this, R.string.connectFirst, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Bluetooth form of toFrame, with the same commands and timing; it checks the link directly
     * and leaves isConnect unchanged.
     */
    public void bletoFrame(){
        if (BluetoothService.getInstance(mMainHandler).getConnectStatus()) {
            if (PrefUtil.getInstance().get("isclosingLight",false)){
                Toast.makeText(SliceSettingsActivity.this, R.string.framing, Toast.LENGTH_SHORT).show();
            }else {
                PrefUtil.getInstance().put("isclosingLight",true);
                BluetoothService.getInstance(mMainHandler).writeData("M03 S20\n");
                BluetoothService.getInstance(mMainHandler).writeData("$J=G90 X0 Y0 F3000\n");
                BluetoothService.getInstance(mMainHandler).writeData("$J=G90 X"+sizeView.getWidthValue()+" F3000\n");
                BluetoothService.getInstance(mMainHandler).writeData(("$J=G90 Y"+sizeView.getHeightValue()+" F3000\n"));
                BluetoothService.getInstance(mMainHandler).writeData("$J=G90 X0 F3000\n");
                BluetoothService.getInstance(mMainHandler).writeData("$J=G90 X0 Y0 F3000\n");
                int times=(Integer.parseInt(sizeView.getWidthValue())+Integer.parseInt(sizeView.getHeightValue()))*2/50;
                Log.i("times--", "toFrame: " + times);
                BluetoothService.getInstance(mMainHandler).getStatusTheadIsclosingLight((times+5)*2);
                Toast.makeText(SliceSettingsActivity.this, R.string.optSuccess, Toast.LENGTH_SHORT).show();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        BluetoothService.getInstance(mMainHandler).writeData("M5\n");
                    }
                },(times+1)*1000);
            }
        }
        else{
            Toast.makeText(SliceSettingsActivity.this, R.string.connectFirst, Toast.LENGTH_SHORT).show();
        }
    }

}
