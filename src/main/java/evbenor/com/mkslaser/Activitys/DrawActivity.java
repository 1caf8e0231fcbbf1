/*
 * Lets the user draw on a DecalView canvas, add text or QR-code bitmaps to it, set a cropped
 * camera or gallery photo as its background, and then save the canvas and open FilterActivity with
 * the saved file's path. Photos flow from takePhoto or selectPhoto into onActivityResult, then
 * through startCrop into uCrop, and return to onActivityResult, which hands the crop to
 * handleCropResult. In parallel, the static mMainHandler is handed to NettyClient or
 * BluetoothService, chosen by Constants.IS_WIFI, and receives connection and status messages.
 * onCreate must build mMainHandler before setSocketHandel passes it on, and onResume and onPause
 * switch isActive so status prompts appear only while the activity is in front.
 */
package evbenor.com.mkslaser.Activitys;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import evbenor.com.mkslaser.Common.Constants;
import evbenor.com.mkslaser.Models.LaserInfo;
import evbenor.com.mkslaser.R;
import evbenor.com.mkslaser.Service.BluetoothService;
import evbenor.com.mkslaser.Utils.PrefUtil;
import evbenor.com.mkslaser.Utils.ToolUtil;
import evbenor.com.mkslaser.netty.NettyClient;
import evbenor.com.mkslaser.views.DecalView;
import evbenor.com.mkslaser.views.DrawToolItem;
import evbenor.com.mkslaser.views.InputDialog;
import evbenor.com.mkslaser.views.NormalDialog;

/**
 * Button clicks are routed through onClick, undo and redo availability arrives through the
 * DecalView callback, and save results arrive through Handler.Callback on mHandler.
 */
public class DrawActivity extends BaseActivity implements
        View.OnClickListener, DecalView.Callback, Handler.Callback {

    /**
     * Eraser and pen tool items work as a pair: choosing position 0 on one of them changes the
     * other's selection and the canvas mode (see the listeners in initWidgetListener).
     */
    private DrawToolItem mEraserView;
    /**
     * The drawing surface; all strokes, decals, backgrounds, undo/redo and the final bitmap export
     * go through it.
     */
    private DecalView mPaletteView;
    private DrawToolItem mPenView;
    private View mClearView;
    private View mRedoView;
    private View mUndoView;
    private View mNextStepView;
    /**
     * Posts to this activity's handleMessage; its pending save messages are removed in onDestroy.
     */
    private Handler mHandler;
    /**
     * Target URI the camera writes its photo to; set in takePhoto and read back when the camera
     * result arrives.
     */
    private Uri mImageUri;
    private static final int MSG_SAVE_SUCCESS = 1;
    private static final int MSG_SAVE_FAILED = 2;
    /**
     * Dismissed by handleMessage when either save message arrives; built non-cancelable by
     * initSaveProgressDlg.
     */
    private ProgressDialog mSaveProgressDlg;
    private View takephotoView;
    private View albumView;
    private View mAddtextView;
    /**
     * File name inside the cache directory used as uCrop's output, so each crop overwrites the
     * previous one.
     */
    private static final String SAMPLE_CROPPED_IMAGE_NAME = "CropImage";
    private View re_back_btn;
    private View create_qrcode_btn;

    private NormalDialog normalDialog;
    /**
     * Connection flag, set from the service status in setSocketHandel, by messages 6 and 0, and to
     * true whenever a status message is processed.
     */
    private boolean isConnect;
    /**
     * Gates status messages (code 5): true from setSocketHandel in onCreate and onResume, false
     * from onPause, so a backgrounded activity does not raise the printing prompt.
     */
    private boolean isActive = false;
    private LaserInfo laserInfo;
    private InputDialog inputDialog;

    /**
     * Static so that it can be handed to the NettyClient or BluetoothService singleton in
     * setSocketHandel; its switch in onCreate reacts to message codes 6, 0 and 5.
     */
    public static Handler mMainHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_draw);
        // Restores the camera target URI when the activity is recreated while the camera is open.
        if (savedInstanceState != null) {
            mImageUri = savedInstanceState.getParcelable("PHOTO_PATH_KEY");
        }
        // initWidget must run first because initWidgetListener sets listeners on the views it
        // finds.
        initWidget();
        initWidgetListener();
        mHandler = new Handler(this);


        //接收handler信息
        mMainHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Code 6 marks the link as connected and code 0 as disconnected, each with a
                // toast; code 5 is handled only while isActive is true.
                switch (msg.what) {
                    case 6:
                        isConnect = true;
                        Toast.makeText(DrawActivity.this, R.string.connectSuccess, Toast.LENGTH_SHORT).show();
                        break;
                    case 0:
                        isConnect = false;
                        Toast.makeText(DrawActivity.this, R.string.connectFail, Toast.LENGTH_SHORT).show();
                        break;

                    case 5:

                        if (isActive == false) {
                            return;
                        }
                        // dealMassage reads the device state from Constants.currentLaserInfo when
                        // deciding whether to prompt.
                        dealMassage(msg.obj.toString());
                        break;

                }
            }
        };
        // Runs after mMainHandler exists, so the connection singleton receives a non-null handler.
        setSocketHandel();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i("DrawActivity--", "onResume");
        // Registers again on every resume, which also sets isActive back to true after onPause
        // cleared it.
        setSocketHandel();
    }

    @Override
    protected void onPause() {
        super.onPause();
        isActive = false;
    }

    /**
     * Picks the transport from Constants.IS_WIFI and reads its current status at once, so
     * isConnect is correct even if no connect message ever arrives.
     */
    public void setSocketHandel() {
        isActive = true;
        if (Constants.IS_WIFI) {
            isConnect = NettyClient.getInstance(mMainHandler).getConnectStatus();
        } else {
            isConnect = BluetoothService.getInstance(mMainHandler).getConnectStatus();
        }
    }

    private void dealMassage(String readMessage) {

        laserInfo = Constants.currentLaserInfo;
        // Without a status string there is nothing to decide, so the message is ignored and
        // isConnect is left unchanged.
        if (laserInfo.getStatus() == null || laserInfo.getStatus().isEmpty()) {
            return;
        }


        isConnect = true;


        //设备在打印中，弹框询问是否跳转
        boolean iscloseLight = PrefUtil.getInstance().get("isclosingLight", false);
        boolean show = true;
        if (iscloseLight == false) {

            // Only the PRINTING and PAUSE states offer the jump; any other status leaves the
            // screen as it is.
            if (laserInfo.getStatus().equals("PRINTING") ||
                    laserInfo.getStatus().equals("PAUSE")) {

                // Repeated status messages would otherwise stack dialogs; while one is showing,
                // show stays false and nothing new is built.
                if (normalDialog != null && normalDialog.isShowing()) {
                    show = false;
                }

                if (show) {
                    normalDialog = ToolUtil.openDialog(DrawActivity.this);
                    normalDialog.setTitle(getResources().getString(R.string.gravingChange));
                    normalDialog.setCancelText(getResources().getString(R.string.cancel));
                    normalDialog.setOtherText(getResources().getString(R.string.confirm));

                    Point outSize = new Point();
                    getWindowManager().getDefaultDisplay().getSize(outSize);
                    // The dialog takes 90% of the screen width and 45% of its height, truncated to
                    // int; for example, a 1080x2340 display gives 972x1053.
                    int width = (int) (outSize.x * 0.9f);
                    int height = (int) (outSize.y * 0.45f);
                    normalDialog.setSize(width, height);

                    //设置按钮回调点击事件
                    normalDialog.setTwoClickListener(new NormalDialog.TwoClickListener() {
                        @Override
                        public void Cancel() {
                            normalDialog.dismiss();
                        }

                        @Override
                        public void Other() {
                            // The confirm button closes the dialog and opens PrintingActivity on
                            // top of this one.
                            normalDialog.dismiss();
                            Intent intent = new Intent(DrawActivity.this, PrintingActivity.class);
                            startActivity(intent);
                        }
                    });
                    normalDialog.show();
                }
            }
        }
    }

    private void initWidgetListener() {
        re_back_btn.setOnClickListener(this);
        create_qrcode_btn.setOnClickListener(this);
        mUndoView.setOnClickListener(this);
        mRedoView.setOnClickListener(this);
        // Both start disabled and are enabled later by onUndoRedoStatusChanged, using canUndo and
        // canRedo.
        mUndoView.setEnabled(false);
        mRedoView.setEnabled(false);
        mEraserView.setOnChooseListener(new DrawToolItem.OnChooseListener() {
            @Override
            public void ChooseItem(int position) {
                // Position 0 is the eraser tool itself, and positions 1 to 3 set eraser sizes from
                // largest to smallest (35, 25, 15).
                switch (position) {
                    case 0:
                        mPaletteView.setMode(DecalView.Mode.ERASER);
                        Log.i("1--mPenView.isIed()","---"+mPenView.isIsselected());
                        Log.i("1--mEraserView.i","---"+mEraserView.isIsselected());
                        // If neither tool is selected, the pen is reselected and the mode returns
                        // to DRAW; if the pen was selected, it is deselected and the mode stays
                        // ERASER.
                        if (mPenView.isIsselected() == false && mEraserView.isIsselected() == false) {
                            mPenView.setIsselected(true);
                            mPaletteView.setMode(DecalView.Mode.DRAW);
                        } else if(mPenView.isIsselected() == true){
                            mPenView.setIsselected(false);
                        }
                        break;
                    case 1:
                        mPaletteView.setEraserSize(35);
                        break;
                    case 2:
                        mPaletteView.setEraserSize(25);
                        break;
                    case 3:
                        mPaletteView.setEraserSize(15);
                        break;
                }
            }
        });
        mPenView.setOnChooseListener(new DrawToolItem.OnChooseListener() {
            @Override
            public void ChooseItem(int position) {
                // Position 0 is the pen itself, and positions 1 to 3 set stroke sizes from largest
                // to smallest (15, 10, 5).
                switch (position) {
                    case 0:

                        mPaletteView.setMode(DecalView.Mode.DRAW);
                        Log.i("0--mPenView.ilected()","---"+mPenView.isIsselected());
                        Log.i("0--mEraserView.i","---"+mEraserView.isIsselected());
                        // This mirrors the eraser logic: if neither tool is selected, the eraser
                        // is selected and the mode switches to ERASER; if the eraser was selected,
                        // it is deselected and DRAW stays.
                        if (mPenView.isIsselected() == false && mEraserView.isIsselected() == false) {
                            mEraserView.setIsselected(true);
                            mPaletteView.setMode(DecalView.Mode.ERASER);
                        } else if (mEraserView.isIsselected() == true) {
                            mEraserView.setIsselected(false);
                        }
                        break;
                    case 1:
                        mPaletteView.setPenRawSize(15);
                        break;
                    case 2:
                        mPaletteView.setPenRawSize(10);
                        break;
                    case 3:
                        mPaletteView.setPenRawSize(5);
                        break;
                }
            }
        });
        mClearView.setOnClickListener(this);
        mNextStepView.setOnClickListener(this);
        takephotoView.setOnClickListener(this);
        albumView.setOnClickListener(this);
        mAddtextView.setOnClickListener(this);
    }

    private void initWidget() {
        //返回按钮
        re_back_btn = findViewById(R.id.re_back_btn);
        //二维码
        create_qrcode_btn = findViewById(R.id.create_qrcode);
        //画布
        mPaletteView = findViewById(R.id.palette);
        mPaletteView.setCallback(this);
        //撤销
        mUndoView = findViewById(R.id.draw_undo);
        //再重做
        mRedoView = findViewById(R.id.draw_redo);
        //画笔
        mPenView = findViewById(R.id.draw_blush);
        mEraserView = findViewById(R.id.draw_eraser);
        // The initial state has the pen active and the eraser inactive, with both size pickers on
        // position 3, which is the smallest size in each listener.
        mEraserView.setIsselected(false);
        mPenView.setIsselected(true);
        mPenView.setChoose(3);
        mEraserView.setChoose(3);
        //清除画布内容
        mClearView = findViewById(R.id.clear);
        //下一步
        mNextStepView = findViewById(R.id.draw_next_step_btn);
        //拍照和相册按钮
        takephotoView = findViewById(R.id.takephoto);
        albumView = findViewById(R.id.album);
        mAddtextView = findViewById(R.id.add_text);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops queued save messages so handleMessage does not try to dismiss a dialog or show a
        // toast for a destroyed activity.
        mHandler.removeMessages(MSG_SAVE_FAILED);
        mHandler.removeMessages(MSG_SAVE_SUCCESS);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The camera writes to mImageUri, so it is kept for a result that arrives after the
        // activity was recreated while the camera was open.
        outState.putParcelable("PHOTO_PATH_KEY", mImageUri);
    }

    /**
     * Non-cancelable, so the user cannot dismiss the progress dialog before a save message
     * arrives.
     */
    private void initSaveProgressDlg() {
        mSaveProgressDlg = new ProgressDialog(this);
        mSaveProgressDlg.setMessage("正在保存,请稍候...");
        mSaveProgressDlg.setCancelable(false);
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Either outcome dismisses mSaveProgressDlg; returning true marks the message as handled.
        switch (msg.what) {
            case MSG_SAVE_SUCCESS:
                mSaveProgressDlg.dismiss();
                Toast.makeText(this, "画板已保存", Toast.LENGTH_SHORT).show();
                break;
            case MSG_SAVE_FAILED:
                mSaveProgressDlg.dismiss();
                Toast.makeText(this, "保存失败", Toast.LENGTH_SHORT).show();
                break;
        }
        return true;
    }

    private static void scanFile(Context context, String filePath) {
        Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri uri = Uri.fromFile(new File(filePath));
        scanIntent.setData(uri);
        context.sendBroadcast(scanIntent);
    }

    @Override
    public void onUndoRedoStatusChanged() {
        mUndoView.setEnabled(mPaletteView.canUndo());
        mRedoView.setEnabled(mPaletteView.canRedo());
    }

    //清除画布
    private void clearDraw() {
        //初始化
        normalDialog = ToolUtil.openDialog(DrawActivity.this);
        // Reuses the normalDialog field that dealMassage also uses, and the canvas is cleared only
        // after the confirm button is pressed.
        normalDialog.setTitle(getResources().getString(R.string.drawClearConfirm));
        normalDialog.setCancelText(getResources().getString(R.string.cancel));
        normalDialog.setOtherText(getResources().getString(R.string.confirm));

        Point outSize = new Point();
        getWindowManager().getDefaultDisplay().getSize(outSize);
        int width = (int) (outSize.x * 0.9f);
        int height = (int) (outSize.y * 0.45f);
        normalDialog.setSize(width, height);

        //设置按钮回调点击事件
        normalDialog.setTwoClickListener(new NormalDialog.TwoClickListener() {
            @Override
            public void Cancel() {
                normalDialog.dismiss();
            }

            @Override
            public void Other() {
                normalDialog.dismiss();
                mPaletteView.clear();
            }
        });
        normalDialog.show();
    }

    /**
     * Renders the entered text as a black bitmap with size argument 180 and adds it as a decal on
     * top of the drawing.
     */
    private void AddText() {
        //初始化
        inputDialog = ToolUtil.openInputDialog(DrawActivity.this);
        inputDialog.setTitle(getResources().getString(R.string.dlg_inputtitle));
        inputDialog.setCancelText(getResources().getString(R.string.cancel));
        inputDialog.setOtherText(getResources().getString(R.string.confirm));

        Point outSize = new Point();
        getWindowManager().getDefaultDisplay().getSize(outSize);
        int width = (int) (outSize.x * 0.9f);
        int height = (int) (outSize.y * 0.45f);
        inputDialog.setSize(width, height);

        //设置按钮回调点击事件
        inputDialog.setTwoClickListener(new InputDialog.TwoClickListener() {
            @Override
            public void Cancel() {
                inputDialog.dismiss();
            }

            @Override
            public void Other() {

                String editText = inputDialog.getEditText();
                // Whitespace-only input such as "   " trims to length 0, so no decal is added, but
                // the dialog still closes.
                if (editText.trim().length() > 0) {
                    Bitmap bitmap = ToolUtil.generateBitmap(editText, 180, Color.BLACK);
                    mPaletteView.addDecal(bitmap);
                }
                inputDialog.dismiss();
            }
        });
        inputDialog.show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.add_text:
                AddText();
                break;
            case R.id.draw_undo:
                mPaletteView.undo();
                break;
            case R.id.draw_redo:
                mPaletteView.redo();
                break;
            case R.id.clear:
                clearDraw();
                break;
            case R.id.re_back_btn:
                finish();
                break;
            case R.id.create_qrcode:
                AddCode();
                break;
            case R.id.takephoto:
                if (requestCameraPermiss()) {//请求相机权限，允许再执行拍照操作
                    takePhoto();
                }
                break;
            case R.id.album:
                if (requestAlbumPermiss()) {
                    selectPhoto();
                }
                break;
            case R.id.draw_next_step_btn:

                // The whole canvas is exported; if ToolUtil.isEmptyBitmap reports it empty, a hint
                // is shown and nothing is saved.
                Bitmap bitmap = mPaletteView.buildBitmap();
                if (ToolUtil.isEmptyBitmap(bitmap)) {
                    Toast.makeText(this, R.string.draw_first, Toast.LENGTH_SHORT).show();
                    return;
                }
                Log.e("Bitmap----------",bitmap+"");
                // Saved at quality 100; a null path means the save did not produce a file, so
                // FilterActivity is not opened.
                String savedFile = ToolUtil.saveImage(DrawActivity.this, bitmap, 100);
                Log.e("savedFile----------",String.valueOf(savedFile));
                if (savedFile != null) {
                    Intent intent = new Intent(DrawActivity.this, FilterActivity.class);
                    // The "from" value "0" and the saved "path" are the extras FilterActivity
                    // receives from this screen.
                    intent.putExtra("from", "0");
                    intent.putExtra("path", savedFile);
                    startActivity(intent);
                }
        }
    }

    private void takePhoto() {
        Intent cameraIntent = new Intent("android.media.action.IMAGE_CAPTURE");
        // resolveActivity returns null when no camera app can handle the intent, in which case
        // nothing happens.
        if (cameraIntent.resolveActivity(getPackageManager()) != null) {

            File imageFile = ToolUtil.createImageFile(DrawActivity.this);

            if (imageFile != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    mImageUri = FileProvider.getUriForFile(DrawActivity.this, "com.easythreed.laser.fileprovider", imageFile);
                } else {
                    mImageUri = Uri.fromFile(imageFile);
                }
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
                // Request code 101 is matched in onActivityResult to start cropping the captured
                // photo.
                startActivityForResult(cameraIntent, 101);
            }
        }
    }

    private void selectPhoto() {
        Intent pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // Request code 102 marks a gallery pick in onActivityResult.
        startActivityForResult(pickIntent, 102);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // mImageUri is set in takePhoto and restored in onCreate if the activity was recreated
        // while the camera was open.
        if (requestCode == 101 && resultCode == RESULT_OK) {//系统相机返回值
            // The camera URI string is also stored synchronously with commit() in the
            // "PHOTO_PATH_KEY" preferences before cropping begins.
            SharedPreferences sd = getSharedPreferences("PHOTO_PATH_KEY", MODE_MULTI_PROCESS);
            SharedPreferences.Editor editor = sd.edit();
            editor.putString("PHOTO_PATH_KEY", mImageUri.toString());
            editor.commit();

            Uri tempCameraUri = Uri.parse(mImageUri.toString());
            startCrop(tempCameraUri);
        } else if (requestCode == 102 && resultCode == RESULT_OK) {//gallery result
            // For a gallery pick, the chosen image's URI comes from the result intent's data.
            Uri uri = data.getData();
            startCrop(uri);
        }else if (resultCode == RESULT_OK && requestCode == UCrop
                .REQUEST_CROP) {//uCrop successful result
            // The third step of the photo flow: uCrop has written its output file, and its URI is
            // inside data.
            handleCropResult(data);
        }
    }

    private void startCrop(Uri uri) {
        // Every crop writes to the same cache file, named by SAMPLE_CROPPED_IMAGE_NAME.
        Uri destinationUri = Uri.fromFile(new File(getCacheDir(), SAMPLE_CROPPED_IMAGE_NAME));
        UCrop.Options options = new UCrop.Options();
        // Bottom controls are hidden and free-style cropping is enabled, so the user drags the
        // crop frame to any aspect ratio.
        options.setHideBottomControls(true);
        options.setFreeStyleCropEnabled(true);
        options.setToolbarTitle(getResources().getString(R.string.crop)); //裁剪页面标题
        options.setStatusBarColor(0xff000000); //状态栏颜色
        UCrop uCrop = UCrop.of(uri, destinationUri);
        uCrop.withOptions(options);
        uCrop.start(DrawActivity.this);
    }

    /**
     * Decodes uCrop's output into a bitmap and makes it the canvas background; if there is no
     * output URI, a failure toast is shown instead.
     */
    private void handleCropResult(@NonNull Intent result) {

        final Uri resultUri = UCrop.getOutput(result);
        if (resultUri != null) {
            try {
                InputStream inputStream = getContentResolver().openInputStream(resultUri);
                Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                inputStream.close();
                mPaletteView.setBackground(bitmap);
            } catch (IOException e) {
                // A read failure is only logged, and the canvas background stays as it was.
                e.printStackTrace();
            }
        } else {
            Toast.makeText(DrawActivity.this, R.string.optFail, Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Unlike AddText, the QR bitmap replaces the canvas background instead of being added as a
     * decal.
     */
    private void AddCode() {
        //初始化
        inputDialog = ToolUtil.openInputDialog(DrawActivity.this);
        inputDialog.setTitle("二维码生成");
        inputDialog.setCancelText(getResources().getString(R.string.cancel));
        inputDialog.setOtherText(getResources().getString(R.string.confirm));

        Point outSize = new Point();
        getWindowManager().getDefaultDisplay().getSize(outSize);
        int width = (int) (outSize.x * 0.9f);
        int height = (int) (outSize.y * 0.45f);
        inputDialog.setSize(width, height);

        //设置按钮回调点击事件
        inputDialog.setTwoClickListener(new InputDialog.TwoClickListener() {
            @Override
            public void Cancel() {
                inputDialog.dismiss();
            }

            @Override
            public void Other() {

                String StrCode = inputDialog.getEditText();
                if (StrCode.trim().length() > 0) {
                    // Encoded at 600x600 directly, so the code is not blurred by scaling
                    // afterwards; a null result from createQRCode leaves the background unchanged.
                    Bitmap bitmap = createQRCode(StrCode, 600, 600, BarcodeFormat.QR_CODE);
                    if (bitmap != null) {
                        mPaletteView.setBackground(bitmap);
                    }
                }
                inputDialog.dismiss();
            }
        });
        inputDialog.show();
    }

    /**
     * Returns null if ZXing throws WriterException, which callers must check for.
     */
    public static Bitmap createQRCode(String url, int width, int height,
                                      com.google.zxing.BarcodeFormat codeFormat) {
        Hashtable<EncodeHintType, Object> hst = new Hashtable<EncodeHintType, Object>();
        // UTF-8 is set so that non-ASCII input is encoded correctly.
        hst.put(EncodeHintType.CHARACTER_SET, "utf-8");
        try {
            // 生成二维矩阵,编码时指定大小,不要生成了图片以后再进行缩放,这样会模糊导致识别失败
            BitMatrix matrix = new MultiFormatWriter().encode(url, codeFormat, width, height,
                    hst);
            // The matrix size is read back from the result rather than taken from the requested
            // width and height.
            int width2 = matrix.getWidth();
            int height2 = matrix.getHeight();
            int[] pixels = new int[width2 * height2];
            // 二维矩阵转为一维像素数组,也就是一直横着排了
            for (int y = 0; y < height2; y++) {
                for (int x = 0; x < width2; x++) {
                    if (matrix.get(x, y)) {
                        // Set modules become opaque black. Unset pixels keep Java's default int 0,
                        // which in ARGB is fully transparent; for example, x=3, y=2 in a 600-wide
                        // matrix lands at index 2*600+3 = 1203.
                        pixels[y * width2 + x] = 0xff000000;
                    }

                }
            }

            Bitmap bitmap = Bitmap.createBitmap(width2, height2,
                    Bitmap.Config.ARGB_8888);
            // Stride width2 copies the row-major array into the bitmap row by row.
            bitmap.setPixels(pixels, 0, width2, 0, 0, width2, height2);
            return bitmap;
        } catch (WriterException e) {
            e.printStackTrace();
        }
        return null;
    }
}
