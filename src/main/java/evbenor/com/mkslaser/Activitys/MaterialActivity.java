/*
 * Material library screen: a three-column grid of nine built-in material images, plus camera and
 * gallery buttons whose pictures pass through a UCrop crop step. A tapped library item and a
 * cropped picture both open FilterActivity, with "from" set to "1" for library items and "0" for
 * crops. Request codes 101 (camera) and 102 (gallery) route results in onActivityResult to
 * startCrop, and UCrop's result goes to handleCropResult. mImageUri is set before the camera
 * starts, read when its result arrives, and kept across recreation. Two arrow buttons step a
 * horizontal NumberPicker.
 */
package evbenor.com.mkslaser.Activitys;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import evbenor.com.mkslaser.Adapters.MeterailListAdapter;
import evbenor.com.mkslaser.Common.OnRecyclerViewOnClickListener;
import evbenor.com.mkslaser.Models.FileInfo;
import evbenor.com.mkslaser.Models.PrinterFiles;
import evbenor.com.mkslaser.Models.meterailInfo;
import evbenor.com.mkslaser.R;
import evbenor.com.mkslaser.Utils.ToolUtil;
import evbenor.com.mkslaser.views.NumberPicker;

public class MaterialActivity extends BaseActivity implements OnRecyclerViewOnClickListener, View.OnClickListener {

    private View btn_pager_left;
    private View btn_pager_right;
    private View re_back_btn;

    private View take_photo;
    private View select_pic;

    private GridLayoutManager mGridLayoutManager;
    private RecyclerView mRecycleView;
    private MeterailListAdapter mAdapter;
    private List<meterailInfo> mList;

    private NumberPicker numberPicker;
    /**
     * File name in the cache directory that every crop writes to, so each new crop replaces the
     * previous result.
     */
    private static final String SAMPLE_CROPPED_IMAGE_NAME = "CropImage";
    /**
     * Target of the camera capture; set in takePhoto and read again in onActivityResult.
     */
    private Uri mImageUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_material);
        initUI();
        // Restores the pending capture URI when the activity is recreated, for example while the
        // camera was in front.
        if (savedInstanceState != null) {
            mImageUri = savedInstanceState.getParcelable("PHOTO_PATH_KEY");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The camera writes to mImageUri, so it is kept for a result that arrives after the
        // activity was recreated while the camera was open.
        outState.putParcelable("PHOTO_PATH_KEY", mImageUri);
    }


    public void initUI() {
        re_back_btn = findViewById(R.id.re_back_btn);
        re_back_btn.setOnClickListener(this);
        take_photo = findViewById(R.id.take_photo);
        take_photo.setOnClickListener(this);
        select_pic = findViewById(R.id.select_pic);
        select_pic.setOnClickListener(this);

        btn_pager_right = findViewById(R.id.btn_pager_right);
        btn_pager_right.setOnClickListener(this);
        btn_pager_left = findViewById(R.id.btn_pager_left);
        btn_pager_left.setOnClickListener(this);

        mList = new ArrayList<meterailInfo>();
        mRecycleView = (RecyclerView) findViewById(R.id.material_list_recyclerView);

        initData(mList);
        // Three columns, so the nine entries fill three rows.
        mGridLayoutManager = new GridLayoutManager(this, 3);

        mAdapter = new MeterailListAdapter(mList);
        mRecycleView.setLayoutManager(mGridLayoutManager);
        mRecycleView.setAdapter(mAdapter);

        // Tapping an item calls back onItemClick(View, String, int) below.
        mAdapter.setOnItemClick(this);
        numberPicker = (NumberPicker) findViewById(R.id.horizontal_number_picker);

        // The picker's listeners only log; its value changes through scrolling or the arrow
        // buttons.
        numberPicker.setItemSpacing(20);
        numberPicker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Log.d("onClick", "Click on current value");
            }
        });

        numberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                Log.d("onValueChange", String.format(Locale.US, "newVal: %d,state=%d", newVal, picker.getScrollState()));
            }
        });
        numberPicker.setOnScrollListener(new NumberPicker.OnScrollListener() {
            @Override
            public void onScrollStateChange(NumberPicker picker, int scrollState) {
                // Logs only once scrolling has stopped, giving the settled value rather than each
                // intermediate one.
                if (scrollState == SCROLL_STATE_IDLE) {
                    Log.d("onScrollStateChange", String.format(Locale.US, "newVal: %d,state=%d", picker.getValue(), picker.getScrollState()));
                }
            }
        });
    }

    public void initData(List<meterailInfo> infolist) {
        infolist.add(new meterailInfo(R.drawable.lib1, getString(R.string.material1)));
        infolist.add(new meterailInfo(R.drawable.lib2, getString(R.string.material2)));
        infolist.add(new meterailInfo(R.drawable.lib3, getString(R.string.material3)));
        infolist.add(new meterailInfo(R.drawable.lib4, getString(R.string.material4)));
        infolist.add(new meterailInfo(R.drawable.lib5, getString(R.string.material5)));
        infolist.add(new meterailInfo(R.drawable.lib6, getString(R.string.material6)));
        infolist.add(new meterailInfo(R.drawable.lib7, getString(R.string.material7)));
        infolist.add(new meterailInfo(R.drawable.lib8, getString(R.string.material8)));
        infolist.add(new meterailInfo(R.drawable.lib9, getString(R.string.material9)));
    }

    @Override
    public void onItemClick(View view, String path, int position) {
        int id = view.getId();
        switch (id) {
            // Only taps on the image view react; the path is supplied by the adapter.
            case R.id.tv_image:
                Intent intent1 = new Intent(this, FilterActivity.class);
                intent1.putExtra("from", "1");
                intent1.putExtra("path", path);
                startActivity(intent1);
                break;
        }
    }

    /**
     * Required by the listener interface; this screen has no file items, so nothing happens.
     */
    @Override
    public void onItemClick(View view, FileInfo fileInfo, int position) {

    }

    @Override
    public void onItemClick(View view, PrinterFiles fileInfo, int position) {

    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.re_back_btn:
                finish();
                break;
            case R.id.take_photo:
                // The camera or gallery starts only when the matching permission check returns
                // true.
                if (requestCameraPermiss()) {
                    takePhoto();
                }
                break;
            case R.id.select_pic:
                if (requestAlbumPermiss()) {
                    selectPhoto();
                }
                break;
            case R.id.btn_pager_right:

                // Steps by one within the picker's bounds; at the maximum the right button does
                // nothing, and at the minimum the left one does nothing.
                int value1 = numberPicker.getValue();
                if (value1 < numberPicker.getMaxValue()) {
                    numberPicker.setValue(value1 + 1);
                }
                break;
            case R.id.btn_pager_left:
                int value2 = numberPicker.getValue();
                if (value2 > numberPicker.getMinValue()) {
                    numberPicker.setValue(value2 - 1);

                }
                break;
        }

    }

    private void takePhoto() {
        Log.d("TAG", "takePhoto: ");
        Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");

        // If no file can be created, the camera is not started and the tap has no effect.
        File outputImage = ToolUtil.createImageFile(this);
        if (outputImage != null) {
            if (Build.VERSION.SDK_INT >= 24) {
                mImageUri = FileProvider.getUriForFile(MaterialActivity.this,
                        "com.easythreed.laser.fileprovider", outputImage);
            } else {
                mImageUri = Uri.fromFile(outputImage);
            }
            // The camera writes the full image to this URI, so the result intent for request 101
            // is not read.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
            startActivityForResult(intent, 101);
        }
    }



    private void selectPhoto() {
        Intent albumIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(albumIntent, 102);
    }


    @Override

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Each branch requires RESULT_OK; cancelled or failed results of any request are ignored.
        if (requestCode == 101 && resultCode == RESULT_OK) {
            // Saves the capture URI. mImageUri itself survives a recreation through the saved
            // instance state.
            SharedPreferences SP = getSharedPreferences("PHOTO_PATH_KEY", MODE_MULTI_PROCESS);
            SharedPreferences.Editor ed = SP.edit();
            ed.putString("PHOTO_PATH_KEY", mImageUri.toString());
            ed.commit();
            // Re-parsing the string yields an equivalent Uri, from which the crop reads the
            // captured image.
            startCrop(Uri.parse(mImageUri.toString()));
        } else if (requestCode == 102 && resultCode == RESULT_OK) {
            // For a gallery pick the chosen image's URI arrives in the result intent.
            startCrop(data.getData());
        } else if (resultCode == RESULT_OK && requestCode == UCrop.REQUEST_CROP) {
            handleCropResult(data);
        }

    }

    private void startCrop(Uri uri) {
        // The input is the captured or picked image; the output always goes to the same file in
        // the cache directory.
        UCrop uCrop = UCrop.of(uri, Uri.fromFile(new File(getCacheDir(), SAMPLE_CROPPED_IMAGE_NAME)));
        UCrop.Options options = new UCrop.Options();
        options.setHideBottomControls(true);
        options.setFreeStyleCropEnabled(true);
        options.setToolbarTitle(getResources().getString(R.string.crop));
        // Opaque black status bar on the crop screen.
        options.setStatusBarColor(0xFF000000);
        uCrop.withOptions(options);
        uCrop.start(MaterialActivity.this);
    }

    private void handleCropResult(Intent result) {
        Uri resultUri = UCrop.getOutput(result);
        if (resultUri != null) {
            try {
                // The cropped image is opened and decoded before FilterActivity receives its URI;
                // if opening or reading throws IOException, the stack trace is printed and neither
                // a screen nor a toast follows.
                InputStream inputStream = getContentResolver().openInputStream(resultUri);
                BitmapFactory.decodeStream(inputStream);
                inputStream.close();

                Intent intent1 = new Intent(this, FilterActivity.class);
                intent1.putExtra("from", "0");

                intent1.putExtra("path", resultUri.toString());
                startActivity(intent1);
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Returning here skips the failure toast, which is reached only when UCrop gave no
            // output URI.
            return;
        }
        Toast.makeText(this, R.string.optFail, Toast.LENGTH_SHORT).show();

    }

}
