/*
 * Drives MaterialActivity and checks the intents it starts. A grid tap goes straight to
 * FilterActivity with from "1" and a drawable id. Album and camera results first go to the UCrop
 * screen, and its output file opens FilterActivity with from "0". Results come back through
 * receiveResult on the intent the activity started, and writePng writes the image files the
 * picker, camera and crop screen would leave.
 */
package evbenor.com.mkslaser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.Map;

import evbenor.com.mkslaser.Activitys.FilterActivity;
import evbenor.com.mkslaser.Activitys.MaterialActivity;
import evbenor.com.mkslaser.views.NumberPicker;

// The material screen's grid, pager, and album/camera through the crop screen to the filter
@RunWith(RobolectricTestRunner.class)
public class MaterialTest {
    /**
     * Kept so a test can recreate the activity; activity is then swapped for the new instance.
     */
    private ActivityController<MaterialActivity> controller;
    private MaterialActivity activity;

    @Before
    public void setUp() throws Exception {
        // The map is static and outlives the test's application. Clearing it before the activity
        // is built makes any FileProvider uri here use this test's folders.
        Field cache = FileProvider.class.getDeclaredField("sCache");// roots of the last test's folders
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        controller = Robolectric.buildActivity(MaterialActivity.class).setup();
        activity = controller.get();
        // Granted up front so select_pic and take_photo start the pick or capture intent that the
        // tests read next.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES);
    }

    @Test
    public void gridShowsNineMaterials() {
        RecyclerView list = grid();
        assertEquals(9, list.getChildCount());
        for (int i = 0; i < 9; i++) {
            // Names are looked up as material1 to material9, in grid order.
            int name = activity.getResources().getIdentifier("material" + (i + 1), "string", activity.getPackageName());
            assertEquals(activity.getString(name), ((TextView) list.getChildAt(i).findViewById(R.id.tv_name)).getText().toString());
        }
    }

    @Test
    public void tapOpensFilterWithImage() {
        // The fifth cell (index 4) must pass lib5's id as text.
        grid().getChildAt(4).findViewById(R.id.tv_image).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(FilterActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("1", next.getStringExtra("from"));
        assertEquals(String.valueOf(R.drawable.lib5), next.getStringExtra("path"));
    }

    @Test
    public void pagerButtonsStopAtEnds() {
        NumberPicker picker = activity.findViewById(R.id.horizontal_number_picker);
        int min = picker.getMinValue(), max = picker.getMaxValue();
        click(R.id.btn_pager_left);
        // Left at the minimum stays at the minimum.
        assertEquals(min, picker.getValue());
        click(R.id.btn_pager_right);
        assertEquals(min + 1, picker.getValue());
        // Presses right max − min + 2 times from min + 1, more than enough to reach the end; with
        // min 1 and max 5, that is six presses from 2, and the value stops at 5.
        for (int i = min; i <= max + 1; i++) click(R.id.btn_pager_right);
        assertEquals(max, picker.getValue());
        click(R.id.btn_pager_left);
        assertEquals(max - 1, picker.getValue());
    }

    @Test
    public void albumGoesThroughCrop() throws Exception {
        File picked = new File(activity.getCacheDir(), "picked.png");
        writePng(new FileOutputStream(picked));
        click(R.id.select_pic);
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The album returns the file's uri, and the crop screen must receive that same uri as its
        // input.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        cropAndCheck(Uri.fromFile(picked));
    }

    @Test
    public void cameraGoesThroughCrop() throws Exception {
        click(R.id.take_photo);
        Intent capture = shadowOf(activity).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri photo = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Writes the photo to the uri the capture intent asked for.
        writePng(activity.getContentResolver().openOutputStream(photo));// what the camera does
        activity = controller.recreate().get();// e.g. rotated while the camera is open
        // The result comes to the recreated activity with no data, so the crop input must be the
        // photo uri kept across the recreation.
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
        cropAndCheck(photo);
    }

    @Test
    public void cropWithoutOutputFails() {
        click(R.id.select_pic);
        Intent pick = shadowOf(activity).getNextStartedActivity();
        // The picked file does not exist; the crop screen still comes next and is answered with no
        // output uri.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///none.png")));
        Intent crop = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(crop, Activity.RESULT_OK, new Intent());
        // A crop result without EXTRA_OUTPUT_URI gives the optFail toast and opens no filter
        // screen.
        assertEquals(activity.getString(R.string.optFail), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    // the crop screen gets the image; its result (the cropped file) opens the filter
    private void cropAndCheck(Uri input) throws Exception {
        Intent crop = shadowOf(activity).getNextStartedActivity();
        assertEquals(UCropActivity.class.getName(), crop.getComponent().getClassName());
        assertEquals(input, crop.getParcelableExtra(UCrop.EXTRA_INPUT_URI));
        Uri output = crop.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        // The output uri is a file uri, so its path is written to directly.
        writePng(new FileOutputStream(output.getPath()));
        shadowOf(activity).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, output));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(FilterActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("0", next.getStringExtra("from"));
        // The filter gets the crop output uri as text in "path".
        assertEquals(output.toString(), next.getStringExtra("path"));
    }

    private static void writePng(OutputStream out) throws Exception {
        // A 20×10 image of one opaque colour, written as PNG; the stream is closed here.
        Bitmap bmp = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(0xFF336699);
        bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }

    private RecyclerView grid() {
        RecyclerView list = activity.findViewById(R.id.material_list_recyclerView);
        // The list is measured and laid out by hand at 900×3000, so every grid item is bound to a
        // child view that can be read and clicked.
        list.measure(View.MeasureSpec.makeMeasureSpec(900, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 900, 3000);
        return list;
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
