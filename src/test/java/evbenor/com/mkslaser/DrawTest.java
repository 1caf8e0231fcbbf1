/*
 * Drives the drawing screen through Robolectric by sending synthetic touch strokes to its canvas
 * view, tapping views by id and answering the input dialogs it opens. Results are checked on the
 * bitmap the canvas builds, on the enabled state of undo and redo, and on the intents the screen
 * starts. The results of those intents are fed back by hand in place of the picker, camera and
 * crop screens. Each test gets a new activity and a cleared FileProvider cache, and after every
 * input the main looper is idled so posted work finishes before the asserts.
 */
package evbenor.com.mkslaser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.widget.EditText;

import androidx.core.content.FileProvider;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.yalantis.ucrop.UCrop;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.Map;

import evbenor.com.mkslaser.Activitys.DrawActivity;
import evbenor.com.mkslaser.Activitys.FilterActivity;
import evbenor.com.mkslaser.Utils.ToolUtil;
import evbenor.com.mkslaser.views.DecalView;

// The draw screen through DrawActivity
@RunWith(RobolectricTestRunner.class)
public class DrawTest {
    private ActivityController<DrawActivity> controller;
    private DrawActivity activity;
    private DecalView palette;

    @Before
    public void setUp() throws Exception {
        // FileProvider keeps its roots across tests, each of which has new folders
        Field cache = FileProvider.class.getDeclaredField("sCache");
        // The cache field is private and static, so reflection is needed to reach it; a stale root
        // would point at an earlier test's folders.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        controller = Robolectric.buildActivity(DrawActivity.class).setup();
        activity = controller.get();
        idle();
        palette = activity.findViewById(R.id.palette);
    }

    @Test
    public void penStrokeDrawsBlack() {
        assertTrue(ToolUtil.isEmptyBitmap(palette.buildBitmap()));
        stroke(20, 40, 120, 40);
        // The stroke runs along y = 40 from x 20 to 120, so x 70 lies mid-stroke and must be pure
        // black.
        assertEquals(Color.BLACK, palette.buildBitmap().getPixel(70, 40));
    }

    @Test
    public void eraserWipesTheStroke() {
        stroke(20, 40, 120, 40);
        // Both ids are needed because every tool item has its own tool_title. The eraser item is
        // found first and its title tapped, which toggles the eraser on.
        click(R.id.tool_title, R.id.draw_eraser);
        // The wiping stroke runs 10 px past each end of the line, so nothing of the line is left.
        stroke(10, 40, 130, 40);
        assertTrue(ToolUtil.isEmptyBitmap(palette.buildBitmap()));
        // eraser off again: back to the pen
        click(R.id.tool_title, R.id.draw_eraser);
        stroke(20, 80, 120, 80);
        assertEquals(Color.BLACK, palette.buildBitmap().getPixel(70, 80));
    }

    @Test
    public void undoRedoFollowTheHistory() {
        assertFalse(enabled(R.id.draw_undo));
        stroke(20, 40, 120, 40);
        assertTrue(enabled(R.id.draw_undo));
        assertFalse(enabled(R.id.draw_redo));
        click(R.id.draw_undo);
        assertTrue(ToolUtil.isEmptyBitmap(palette.buildBitmap()));
        assertFalse(enabled(R.id.draw_undo));
        assertTrue(enabled(R.id.draw_redo));
        click(R.id.draw_redo);
        assertFalse(ToolUtil.isEmptyBitmap(palette.buildBitmap()));
        assertFalse(enabled(R.id.draw_redo));
        // a new stroke after an undo drops the redo
        click(R.id.draw_undo);
        stroke(20, 80, 120, 80);
        assertFalse(enabled(R.id.draw_redo));
    }

    @Test
    public void clearOnlyAfterConfirm() {
        stroke(20, 40, 120, 40);
        click(R.id.clear);
        dialogButton(R.id.dialog_cancel);
        // Cancel must close the dialog and keep the stroke. Only the confirm button wipes the
        // canvas and empties the history, which turns undo off.
        assertFalse(ToolUtil.isEmptyBitmap(palette.buildBitmap()));
        click(R.id.clear);
        dialogButton(R.id.dialog_other);
        assertTrue(ToolUtil.isEmptyBitmap(palette.buildBitmap()));
        assertFalse(enabled(R.id.draw_undo));
    }

    @Test
    public void textDecalIsAddedAndDragged() {
        click(R.id.add_text);
        // Text of only spaces must add no decal.
        type("   ");
        assertTrue(ToolUtil.isEmptyBitmap(palette.buildBitmap()));
        click(R.id.add_text);
        type("Hi");
        Bitmap before = palette.buildBitmap();
        assertFalse(ToolUtil.isEmptyBitmap(before));
        // dragging the decal (it sits in the middle) moves it
        int cx = palette.getWidth() / 2, cy = palette.getHeight() / 2;
        // The drag starts on the decal's centre, so it moves the decal rather than drawing; one
        // undo afterwards returns the canvas to blank.
        stroke(cx, cy, cx, cy + 100);
        assertFalse(before.sameAs(palette.buildBitmap()));
        click(R.id.draw_undo);
        assertTrue(ToolUtil.isEmptyBitmap(palette.buildBitmap()));
    }

    @Test
    public void qrCodeDecodesToItsText() throws Exception {
        click(R.id.create_qrcode);
        type("laser 激光 42");
        Bitmap b = palette.buildBitmap();
        int[] px = new int[b.getWidth() * b.getHeight()];
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        BinaryBitmap bin = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(b.getWidth(), b.getHeight(), px)));
        // Decoding the canvas with ZXing must give back the exact text, non-ASCII characters
        // included, so the text must be encoded without loss.
        assertEquals("laser 激光 42", new MultiFormatReader().decode(bin).getText());
    }

    @Test
    public void albumCropBecomesTheBackground() throws Exception {
        click(R.id.album);
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        Uri picked = Uri.fromFile(png("picked.png", Color.RED));
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        Intent crop = shadowOf(activity).getNextStartedActivity();
        // The picked image goes to the uCrop screen as its input URI.
        assertEquals("com.yalantis.ucrop.UCropActivity", crop.getComponent().getClassName());
        assertEquals(picked, crop.getParcelableExtra(UCrop.EXTRA_INPUT_URI));
        // the crop screen writes its output (blue here) and hands back its URI
        Uri out = crop.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        // Writing a PNG of the same name into the cache folder fills the output file, which works
        // only because the output URI points into that folder.
        png(new File(out.getPath()).getName(), Color.BLUE);
        shadowOf(activity).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, out));
        Bitmap b = palette.buildBitmap();
        // After the crop result, the canvas centre shows the cropped image's blue.
        assertEquals(Color.BLUE, b.getPixel(b.getWidth() / 2, b.getHeight() / 2));
    }

    @Test
    public void cameraWritesThroughTheFileProvider() throws Exception {
        Intent capture = new Intent("android.media.action.IMAGE_CAPTURE");
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera";
        camera.activityInfo.name = "camera.Camera";
        // Registering an activity for the capture intent lets the screen find a camera app;
        // without it, the intent would resolve to nothing.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(capture, camera);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        click(R.id.takephoto);
        Intent started = shadowOf(activity).getNextStartedActivity();
        Uri photo = started.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The photo target is a content URI under the app's own FileProvider authority, not a file
        // URI.
        assertEquals("com.easythreed.laser.fileprovider", photo.getAuthority());
        // the camera app writes the photo into the content URI
        Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.GREEN);
        try (OutputStream out = activity.getContentResolver().openOutputStream(photo)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The result arrives at a recreated activity, so the photo URI must outlive the old
        // instance for the crop to get the same URI and the green pixels written before.
        activity = controller.recreate().get();// e.g. rotated while the camera is open
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, null);
        Intent crop = shadowOf(activity).getNextStartedActivity();
        Uri input = crop.getParcelableExtra(UCrop.EXTRA_INPUT_URI);
        assertEquals(photo, input);
        assertEquals(Color.GREEN, BitmapFactory.decodeStream(activity.getContentResolver().openInputStream(input)).getPixel(5, 5));
    }

    @Test
    public void nextOpensFilterWithTheSavedImage() throws Exception {
        stroke(20, 40, 120, 40);
        click(R.id.draw_next_step_btn);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(FilterActivity.class.getName(), next.getComponent().getClassName());
        // The screen marks the hand-off with the string 0 and passes the saved image as a URI
        // string, which must decode to the canvas bitmap unchanged.
        assertEquals("0", next.getStringExtra("from"));
        Bitmap saved = BitmapFactory.decodeStream(activity.getContentResolver()
                .openInputStream(Uri.parse(next.getStringExtra("path"))));
        assertTrue(saved.sameAs(palette.buildBitmap()));
        // Starting the filter screen with that intent checks that it takes these extras without
        // failing.
        Robolectric.buildActivity(FilterActivity.class, next).setup();
    }

    @Test
    public void nextOnBlankCanvasAsksToDrawFirst() {
        click(R.id.draw_next_step_btn);
        assertEquals(activity.getString(R.string.draw_first), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    private void stroke(float x0, float y0, float x1, float y1) {
        // All events share one down time, and each later event is one millisecond after the
        // previous one.
        long t = SystemClock.uptimeMillis();
        palette.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= 10; i++) {
            // Ten moves at even tenths of the line, the last on the end point; from x 20 to 120,
            // for example, each move adds 10 px.
            palette.dispatchTouchEvent(MotionEvent.obtain(t, t + i, MotionEvent.ACTION_MOVE,
                    x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
        }
        palette.dispatchTouchEvent(MotionEvent.obtain(t, t + 11, MotionEvent.ACTION_UP, x1, y1, 0));
        idle();
    }

    private void click(int... ids) {
        android.view.View root = activity.getWindow().getDecorView();
        // ids[0] is the target and the rest are containers, searched from the last, outermost one
        // inward, with each lookup scoped to the view found before it.
        for (int i = ids.length - 1; i > 0; i--) root = root.findViewById(ids[i]);
        root.findViewById(ids[0]).performClick();
        idle();
    }

    private boolean enabled(int id) {
        return activity.findViewById(id).isEnabled();
    }

    private void type(String text) {
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.dialog_edit)).setText(text);
        // Setting the text alone does nothing; the confirm button must be pressed for the dialog's
        // text to be used.
        dialogButton(R.id.dialog_other);
    }

    private void dialogButton(int id) {
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(id).performClick();
        idle();
        // The activity's listeners must close the dialog themselves, since the dialog dismisses
        // itself only when no listener is set.
        assertFalse(d.isShowing());
    }

    private File png(String name, int color) throws Exception {
        // A 40 by 30 image in one colour, saved as lossless PNG so every pixel keeps that colour
        // when decoded.
        Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        File f = new File(activity.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
