/*
 * Loads one picture, lets the user filter it with sliders and four filter modes, and passes the
 * result on to SliceSettingsActivity. The picture is read from the launching intent and kept in
 * baseBitmap. Every slider move, filter choice or reset calls filterImage, which renders on a
 * worker thread and hands the result back through filterHandler to the UI thread as lastBitmap.
 * The next step saves lastBitmap to a file and opens the next screen. Meanwhile the static
 * mMainHandler takes connection and status messages from the Wi-Fi or Bluetooth client, and a
 * PRINTING or PAUSE status offers a jump to PrintingActivity.
 */
package evbenor.com.mkslaser.Activitys;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.BindViews;
import butterknife.ButterKnife;
import butterknife.OnClick;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import evbenor.com.mkslaser.Common.Constants;
import evbenor.com.mkslaser.Models.LaserInfo;
import evbenor.com.mkslaser.R;
import evbenor.com.mkslaser.Service.BluetoothService;
import evbenor.com.mkslaser.Utils.BeautyUtil;
import evbenor.com.mkslaser.Utils.CheckBoxUtil;
import evbenor.com.mkslaser.Utils.PrefUtil;
import evbenor.com.mkslaser.Utils.ToolUtil;
import evbenor.com.mkslaser.netty.NettyClient;
import evbenor.com.mkslaser.views.NormalDialog;
import evbenor.com.mkslaser.views.SeekbarItem;

public class FilterActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Brightness passed to every render; the brightness slider turns progress p into p - 100, so
     * the default 100 gives 0 and progress 30 gives -70.
     */
    private float mBrightness =0;
    /**
     * Contrast factor passed to every render; slider progress p becomes p / 50, so the default 80
     * gives 1.6. onCreate sets it to 1.6 before the first render.
     */
    private float mContrast = 0;
    /**
     * Threshold used only by mode "1" through bwImage; it equals the slider progress, default 128.
     */
    private float mThreshold =0;

    /**
     * Static so the transport singletons, which are handed it in setSocketHandel, can post to this
     * screen; it is replaced each time onCreate runs.
     */
    public static Handler  mMainHandler;
    private ImageView filter_image;
    private View next_btn;
    private View re_back_btn;

    private SeekbarItem seekBar_brightness;
    private SeekbarItem seekBar_contrast;
    private SeekbarItem seekBar_threshold;
    @BindView(R.id.style_reset)
    Button style_reset;

    /**
     * The four filter choices in the order gray, black, sketch, dither; CheckBoxUtil checks and
     * reports the chosen one as a string "0" to "3", and the render code branches on that string.
     */
    @BindViews({R.id.filter_gray, R.id.filter_black,
            R.id.filter_sketch, R.id.filter_dither})
    List<CheckBox> radios;

    /**
     * baseBitmap is the picture as loaded and is the input of every render in filterImage.
     * lastBitmap is the newest render, shown on screen and saved by the next step. mBitmap starts
     * equal to baseBitmap, is restored to it on reset, and must be non-null for a render to run.
     */
    private Bitmap mBitmap,baseBitmap,lastBitmap;
    // Counts the renders started, so that only the newest one shows its bitmap.
    private volatile int renderCount;

    /**
     * Set false on a connect failure and true on a connect success or any non-empty status;
     * refreshed from the transport in setSocketHandel.
     */
    private boolean isConnect;
    private LaserInfo laserInfo;
    /**
     * Kept so that a repeated printing status does not stack a second prompt while one is showing.
     */
    private NormalDialog normalDialog;

    private static int MAX_PROGRESS = 255;
    private static int MIN_PROGRESS = 128;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filter);

        // initWidget must run first, because the listeners set next need the sliders and buttons
        // it looks up.
        initWidget();
        initWidgetListener();

        // Fills radios and style_reset; this must happen before checkOne below reads radios.
        ButterKnife.bind(this);

        Intent intent = getIntent();
        String val = intent.getStringExtra("from");
        Log.e("onCreate---val---",val+"");
        // Callers must pass a "from" extra; its value decides how the "path" extra is turned into
        // a bitmap.
        if(!val.isEmpty()){
            if(val.equals("0"))
            {
                // Mode "0": path is a URI string opened through the content resolver. An
                // IOException or an undecodable stream leaves the bitmap null, and the fallback
                // below handles that.
                String path = intent.getStringExtra("path");
                Log.e("onCreate---path---",path);
                Uri url = Uri.parse(path);
                Log.e("onCreate---url---",url+"");
                Bitmap map = null;
                try {
                    InputStream inputStream = getContentResolver().openInputStream(url);
                    map = BitmapFactory.decodeStream(inputStream);
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                mBitmap = map;
                baseBitmap = mBitmap;
                filter_image.setImageBitmap(mBitmap);
            }
            else if(val.equals("1"))
            {
                // Mode "1": path holds a drawable resource id written as decimal text.
                String path = intent.getStringExtra("path");
                Log.e("onCreate---path---",path);
                mBitmap = BitmapFactory.decodeResource(getResources(), Integer.parseInt(path));
                filter_image.setImageBitmap(mBitmap);
                baseBitmap = mBitmap;
            }
            else if(val.equals("2"))
            {
                String path = intent.getStringExtra("path");
                Log.e("onCreate---path---",path);
                Uri url = Uri.parse(path);
                Log.e("onCreate---url---",url+"");
                // Mode "2": path is handed to BeautyUtil.readBitmap as it is.
                mBitmap = BeautyUtil.readBitmap(path, 2);
                baseBitmap = mBitmap;
                filter_image.setImageBitmap(mBitmap);
            }

        }

        // An unknown mode or a failed load falls back to the launcher icon, so renders never start
        // from null.
        if( mBitmap==null)
        {
            mBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
            baseBitmap = mBitmap;
        }
        lastBitmap = mBitmap;
        // Slider defaults and the values they map to are brightness 100 -> 0, contrast 80 -> 80 /
        // 50 = 1.6 and threshold 128 -> 128. The fields are also assigned directly, so the first
        // render uses these values.
        seekBar_brightness.setSeekBarProgress(100);
        seekBar_contrast.setSeekBarProgress(80);
        seekBar_threshold.setSeekBarProgress(128);
        mBrightness =0;
        mContrast =1.6f;
        mThreshold =128;

        // Starts in mode "0" and renders once before the message handler is built.
        CheckBoxUtil.checkOne(radios, "0");
        filterImage();
        // Message codes from the transports: 0 is a failed connection, 6 a successful one, and 5 a
        // status update that is passed to dealMassage.
        mMainHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what){
                    //连接失败
                    case 0:
                        isConnect = false;
                        Toast.makeText(FilterActivity.this,R.string.connectFail,Toast.LENGTH_SHORT).show();
                        break;
                    case 6:
                        isConnect = true;
                        Toast.makeText(FilterActivity.this,R.string.connectSuccess,Toast.LENGTH_SHORT).show();
                        break;
                    case 5:
                        dealMassage(msg.obj.toString());
                        break;
                }
            }
        };

        // Called only after mMainHandler exists, so the transport singletons receive this
        // instance's handler.
        setSocketHandel();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i("FilterActivity--","onResume");
        // Re-reads the connection state each time the screen returns, because the link may have
        // changed while another activity was in front.
        setSocketHandel();
    }

    //初始化连接
    public void setSocketHandel(){

        // Constants.IS_WIFI picks the transport: the Netty client for Wi-Fi, otherwise the
        // Bluetooth service. Either one is fetched as a singleton with mMainHandler and asked
        // whether it is connected.
        if(Constants.IS_WIFI){
            isConnect = NettyClient.getInstance(mMainHandler).getConnectStatus();
        }else{
            isConnect = BluetoothService.getInstance(mMainHandler).getConnectStatus();
        }
    }

    //处理数据
    private  void dealMassage(String str){
        // The status is taken from the shared Constants.currentLaserInfo.
        laserInfo =  Constants.currentLaserInfo;

        // A non-empty status counts as proof of a live link.
        if (laserInfo.getStatus() != null && !laserInfo.getStatus().isEmpty()) {
            isConnect = true;
            // When the "isclosingLight" preference is true (its default is false), the redirect
            // prompt below is skipped.
            if(PrefUtil.getInstance().get("isclosingLight",false) == false){
                if(laserInfo.getStatus().equals("PRINTING") || laserInfo.getStatus().equals("PAUSE")){
                    //拦截到雕刻界面
                    if (normalDialog == null || normalDialog.isShowing() == false) {
                        // The check above allows one dialog at a time: a new one is built only
                        // when none exists or the last one is no longer showing.
                        normalDialog = ToolUtil.openDialog(this);
                        normalDialog.setTitle(getResources().getString(R.string.gravingChange));
                        normalDialog.setCancelText(getResources().getString(R.string.cancel));
                        normalDialog.setOtherText(getResources().getString(R.string.confirm));
                        Point outSize = new Point();
                        getWindowManager().getDefaultDisplay().getSize(outSize);
                        // The dialog takes 90% of the screen width and 45% of the height,
                        // truncated to int; on a 1080 x 1920 screen that is 972 x 864.
                        int width = (int) (outSize.x * 0.9f);
                        int height = (int) (outSize.y * 0.45f);
                        normalDialog.setSize(width, height);
                        normalDialog.setTwoClickListener(new NormalDialog.TwoClickListener() {
                            @Override
                            public void Cancel() {
                                normalDialog.dismiss();
                            }

                            @Override
                            public void Other() {
                                // Confirm closes the dialog and opens PrintingActivity; this
                                // screen is not finished, so it stays behind it.
                                normalDialog.dismiss();
                                Intent dIntent = new Intent(FilterActivity.this, PrintingActivity.class);
                                startActivity(dIntent);
                            }
                        });
                        normalDialog.show();
                    }
                }
            }
        }
    }

    private void initWidgetListener() {
        re_back_btn.setOnClickListener(this);
        next_btn.setOnClickListener(this);

        seekBar_brightness.setOnSeekBarViewChangeListener(new SeekbarItem.OnSeekBarViewChangeListener() {

            @Override
            public void ChangeItem(int type, int progress) {
                Log.i("-----", "ChangeItem: ----"+progress);
                // Only callbacks with type 0 change the value and start a new render.
                if (type == 0) {
                    mBrightness = progress - 100;
                    Log.i("-----", "mBrightness: ----"+-mBrightness);
                    filterImage();
                }
            }
        });

        seekBar_contrast.setOnSeekBarViewChangeListener(new SeekbarItem.OnSeekBarViewChangeListener() {

            @Override
            public void ChangeItem(int type, int progress) {
                Log.i("-----", "ChangeItem: ----"+progress);
                if (type == 0) {
                    // The float cast keeps the fraction: progress 80 gives 1.6 and 25 gives 0.5,
                    // where integer division would give 1 and 0.
                    mContrast = (float)progress / 50;
                    Log.i("-----", "mContrast: ----"+mContrast);
                    filterImage();
                }
            }
        });

        seekBar_threshold.setOnSeekBarViewChangeListener(new SeekbarItem.OnSeekBarViewChangeListener() {

            @Override
            public void ChangeItem(int type, int progress) {
                Log.i("-----", "ChangeItem: -seekBar_threshold---" + progress);
                if (type == 0) {
                    // Every change starts a new render; when renders overlap, only the newest one
                    // is displayed.
                    mThreshold = progress;
                    filterImage();
                }
            }
        });
    }

    private void changeBC(final String type) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    String checkedValues = CheckBoxUtil.getOne(radios);
                    Log.i("changeBC", "run: checkedValues===" + checkedValues);
                    if(mBitmap!=null)
                    {
                        if (type.equals("101")) {
                            Bitmap tmpBitmap = null;
                            if (checkedValues.equals("3")) {
                                tmpBitmap=  BeautyUtil.beautyImageTestb(baseBitmap,mContrast, mBrightness);
                                tmpBitmap = BeautyUtil.convertGreyImgByFloyd(tmpBitmap);
                            } else if (checkedValues.equals("1")) {
                                Bitmap tmpBaseBitmap=  BeautyUtil.beautyImageTestb(baseBitmap,mContrast, mBrightness);
                                tmpBitmap = BeautyUtil.bwImage(tmpBaseBitmap,mThreshold,mContrast, mBrightness);
                            } else {
                                tmpBitmap=  BeautyUtil.beautyImageTestb(mBitmap,mContrast, mBrightness);
                            }
                            filter_image.setImageBitmap(tmpBitmap);
                            lastBitmap = tmpBitmap;
                        } else if (type.equals("100")) {
                            Bitmap baseMap=null;
                            Bitmap tmpBitmap = null;
                            if (checkedValues.equals("3")) {
                                baseMap=  BeautyUtil.beautyImageTestb(baseBitmap,mContrast, mBrightness);
                                tmpBitmap = BeautyUtil.convertGreyImgByFloyd(baseMap);
                            } else if (checkedValues.equals("1")) {
                                baseMap=  BeautyUtil.beautyImageTestb(baseBitmap,mContrast, mBrightness);
                                tmpBitmap = BeautyUtil.bwImage(baseMap,mThreshold,mContrast, mBrightness);
                            } else {
                                tmpBitmap=  BeautyUtil.beautyImageTestb(mBitmap,mContrast, mBrightness);
                            }
                            filter_image.setImageBitmap(tmpBitmap);
                            lastBitmap = tmpBitmap;
                        } else if (type.equals("102")) {
                            Bitmap tmpBaseBitmap=  BeautyUtil.beautyImageTestb(baseBitmap,mContrast, mBrightness);
                            Bitmap tmpBitmap = BeautyUtil.bwImage(tmpBaseBitmap,mThreshold,mContrast, mBrightness);
                            filter_image.setImageBitmap(tmpBitmap);
                            lastBitmap = tmpBitmap;
                        } else if (type.equals("0")) {
                            seekBar_threshold.setVisibility(View.GONE);
                            Bitmap tmpBitmap = BeautyUtil.beautyImage(baseBitmap, "black");
                            filter_image.setImageBitmap(tmpBitmap);
                            mBitmap = tmpBitmap;
                            lastBitmap = tmpBitmap;
                        }
                        else if (type.equals("1")) {
                            seekBar_threshold.setVisibility(View.VISIBLE);
                            Bitmap tmpBitmap = BeautyUtil.bwImage(baseBitmap, mThreshold, mContrast, mBrightness);
                            filter_image.setImageBitmap(tmpBitmap);
                            mBitmap = tmpBitmap;
                            lastBitmap = tmpBitmap;

                        } else if (type.equals("2")) {
                            filterImage();
                        } else if (type.equals("3")) {
                            seekBar_threshold.setVisibility(View.GONE);
                            Bitmap tmpBitmap = BeautyUtil.convertGreyImgByFloyd(baseBitmap);
                            filter_image.setImageBitmap(tmpBitmap);
                            mBitmap = tmpBitmap;
                            lastBitmap = tmpBitmap;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void initWidget() {
        re_back_btn = findViewById(R.id.re_back_btn);
        next_btn = findViewById(R.id.filter_next_step);

        filter_image = (ImageView) findViewById(R.id.filter_image);

        // These casts expect the three slider ids in the layout to be SeekbarItem views.
        seekBar_brightness = (SeekbarItem) findViewById(R.id.seekBar_brightness);
        seekBar_contrast = (SeekbarItem) findViewById(R.id.seekBar_contrast);
        seekBar_threshold = (SeekbarItem) findViewById(R.id.seekBar_threshold);
    }

    /**
     * Bound to all four filter checkboxes. It unchecks them all, checks the tapped one so exactly
     * one is checked, renders in the new mode, and puts the sliders and their values back to the
     * defaults.
     */
    @OnClick({R.id.filter_gray, R.id.filter_black,
            R.id.filter_sketch, R.id.filter_dither})
    void changeRadios(CheckBox radio) {
        CheckBoxUtil.unCheck(radios);
        radio.setChecked(true);
        filterImage();
        seekBar_brightness.setSeekBarProgress(100);
        seekBar_contrast.setSeekBarProgress(80);
        seekBar_threshold.setSeekBarProgress(128);
        mBrightness = 0;
        mContrast = 1.6f;
        mThreshold = 128.0f;

    }
    /**
     * Created by the first showProgressDialog call and reused afterwards.
     */
    private ProgressDialog progressDialog;


    /**
     * Built on the main thread along with the activity, so handleMessage runs on the UI thread.
     * msg.what is the render mode: it decides which checkbox is marked and shows the threshold
     * slider only for mode 1.
     */
    private android.os.Handler filterHandler = new android.os.Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case 0:
                    seekBar_threshold.setVisibility(View.GONE);
                    CheckBoxUtil.checkOne(radios,"0");
                    break;
                case 1:
                    seekBar_threshold.setVisibility(View.VISIBLE);
                    CheckBoxUtil.checkOne(radios,"1");
                    break;
                case 2:
                    seekBar_threshold.setVisibility(View.GONE);
                    CheckBoxUtil.checkOne(radios,"2");
                    break;
                case 3:
                    seekBar_threshold.setVisibility(View.GONE);
                    CheckBoxUtil.checkOne(radios,"3");
                    break;
                default:
                    seekBar_threshold.setVisibility(View.GONE);
                    break;
            }

            // The worker set lastBitmap before sending the message, so this shows the newest
            // accepted render.
            filter_image.setImageBitmap(lastBitmap);
            // Closes the dialog that filterImage opened.
            closeProgressDialog();

        }
    };



    private void filterImage() {
        // The dialog stays up until filterHandler or the error path closes it; calls in quick
        // succession reuse the same dialog.
        showProgressDialog(getResources().getString(R.string.dlg_title), getResources().getString(R.string.loading));
        // The mode is read here on the UI thread, so the worker renders the choice made at call
        // time even if the user changes it while it runs.
        final String checkedValues = CheckBoxUtil.getOne(radios);
        final int render = ++renderCount;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.i("changeBC", "run: checkedValues===" + checkedValues);
                    Bitmap curBitmap = null;
                    // Nothing is rendered or sent when mBitmap is null.
                    if( mBitmap!=null) {
                        Message msg = new Message();
                        Bitmap tmpBitmap = null;
                        // msg.what carries the mode back to filterHandler.
                        if(checkedValues.equals("0"))
                        {
                            msg.what=0;
                        }
                        else if(checkedValues.equals("1"))
                        {
                            msg.what=1;
                        }
                        else if(checkedValues.equals("2"))
                        {
                            msg.what=2;
                        }
                        else if(checkedValues.equals("3"))
                        {
                            msg.what=3;
                        }

                        // Every mode starts again from baseBitmap with contrast and brightness
                        // applied, so renders never stack on earlier results. Then mode 0 applies
                        // beautyImage with "black", mode 1 applies bwImage with the threshold,
                        // mode 2 applies testGaussBlur with 10 and 10, and mode 3 applies
                        // convertGreyImgByFloyd.
                        tmpBitmap=  BeautyUtil.beautyImageTestb(baseBitmap,mContrast, mBrightness);

                        if(checkedValues.equals("0"))
                        {
                            curBitmap =  BeautyUtil.beautyImage(tmpBitmap, "black");
                        }
                        else if(checkedValues.equals("1"))
                        {
                            curBitmap = BeautyUtil.bwImage(tmpBitmap, mThreshold, mContrast, mBrightness);
                        }
                        else if(checkedValues.equals("2"))
                        {
                            curBitmap = BeautyUtil.testGaussBlur(tmpBitmap, 10, 10);
                        }
                        else if(checkedValues.equals("3"))
                        {
                            curBitmap = BeautyUtil.convertGreyImgByFloyd(tmpBitmap);
                        }
                        // Assigned from the worker before the message is sent, so the handler
                        // reads the new bitmap. Overlapping renders may finish in any order, so
                        // one that a newer render has replaced is dropped.
                        if (render == renderCount) {
                            lastBitmap = curBitmap;
                            filterHandler.sendMessage(msg);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // On failure no message is sent, so the dialog is closed here on the UI thread
                    // and the previous image stays on screen.
                    filterHandler.post(FilterActivity.this::closeProgressDialog);
                }
            }
        }).start();
    }


    /**
     * Restores mBitmap to the loaded picture and the sliders to 100, 80 and 128 (values 0, 1.6 and
     * 128), selects mode "0" and renders again.
     */
    @OnClick(R.id.style_reset)
    void clickReset() {
        mBitmap = baseBitmap;
        filter_image.setImageBitmap(mBitmap);
        seekBar_brightness.setSeekBarProgress(100);
        seekBar_contrast.setSeekBarProgress(80);
        seekBar_threshold.setSeekBarProgress(128);
        mBrightness = 0;
        mContrast = 1.6f;
        mThreshold = 128.0f;
        CheckBoxUtil.checkOne(radios, "0");
        filterImage();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            //滤镜下一步
            case R.id.filter_next_step:
                // Read before saving so the next screen learns whether mode "3", the
                // convertGreyImgByFloyd render, was used.
                String val = CheckBoxUtil.getOne(radios);
                // A blank render is refused with a toast and is not saved.
                if(ToolUtil.isEmptyBitmap(lastBitmap) ){
                    Toast.makeText(FilterActivity.this,"图片空白，请调整亮度或对比度",Toast.LENGTH_SHORT).show();
                }
                else
                {
                    // lastBitmap goes through getContentBitmap and the result is written by
                    // saveImage; if the returned path is null, nothing is passed on.
                    Bitmap bitmap = ToolUtil.getContentBitmap(lastBitmap);
                    String savedFile = ToolUtil.saveImage(FilterActivity.this, bitmap,100);
                    Log.e("savedFile2----------",String.valueOf(savedFile));
                    if(savedFile!=null){
                        Intent nextIntent = new Intent(this, SliceSettingsActivity.class);
                        // SliceSettingsActivity receives the saved path with from "0", and
                        // isDither is true only for mode "3".
                        nextIntent.putExtra("from","0");
                        nextIntent.putExtra("path",savedFile);

                        if(val.equals("3"))
                        nextIntent.putExtra("isDither",true);
                        else
                        nextIntent.putExtra("isDither",false);

                        startActivity(nextIntent);
                    }
                }
                break;
            case R.id.re_back_btn:
                finish();
                break;
        }
    }


    private void showProgressDialog(String title, String msg){
        Log.i("---", "showProgressDialog: " );
        // The first call creates an indeterminate dialog that the user cannot cancel. Later calls
        // update the title and message only while it is showing, and then show it.
        if(progressDialog == null){
            progressDialog = ProgressDialog.show(this, title, msg, true, false);//实例化Progressdialog对象
        }else if(progressDialog.isShowing()){
            progressDialog.setTitle(title);
            progressDialog.setMessage(msg);
        }
        progressDialog.show();
    }

    private void closeProgressDialog(){
        Log.i("---", "closeProgressDialog: " );
        // Does nothing when no dialog exists or it is already closed.
        if(progressDialog != null &&progressDialog.isShowing()){
            progressDialog.dismiss();
        }
    }
}
