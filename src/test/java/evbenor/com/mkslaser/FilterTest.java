/*
 * Builds FilterActivity from an intent with "from" and "path" extras and reads the rendered result
 * from its filter_image view. A render runs while a dialog is open, so shown() idles the main
 * looper until the latest dialog closes, and every click or slide is followed by shown() before
 * anything is asserted. The tests cover three input kinds, the four filter boxes, the sliders and
 * reset, saving on next step, a blank result and renders that finish out of order; one test calls
 * BeautyUtil directly.
 */
package evbenor.com.mkslaser;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.*;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.io.*;

import evbenor.com.mkslaser.Activitys.FilterActivity;
import evbenor.com.mkslaser.Activitys.SliceSettingsActivity;
import evbenor.com.mkslaser.Utils.BeautyUtil;
import evbenor.com.mkslaser.Utils.ToolUtil;

// The filter screen, from each kind of input to the slice screen
@RunWith(RobolectricTestRunner.class)
public class FilterTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private FilterActivity activity;

    @Test
    public void eachInputShowsGray() throws Exception {
        // A plain red image should come out gray from every input kind.
        Bitmap red = fill(20, 20, Color.RED);
        String png = new File(app.getCacheDir(), "in.png").getPath();
        red.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(png));
        // The three inputs: "0" with a path from ToolUtil.saveImage, "1" with a drawable id
        // written as text, and "2" with the path of a plain PNG file.
        String[][] inputs = {{"0", ToolUtil.saveImage(app, red, 100)},
                {"1", String.valueOf(R.drawable.lib1)}, {"2", png}};
        for (String[] in : inputs) {
            open(in[0], in[1]);
            // Takes the centre pixel, (10, 10) for the 20×20 input; gray means equal red, green
            // and blue.
            int p = shown().getPixel(shown().getWidth() / 2, shown().getHeight() / 2);
            assertTrue(in[0], Color.red(p) == Color.green(p) && Color.green(p) == Color.blue(p));
            assertTrue(((CheckBox) activity.findViewById(R.id.filter_gray)).isChecked());
        }
    }

    @Test
    public void eachFilterGivesItsOwnResult() {
        openGradient();
        int[] boxes = {R.id.filter_gray, R.id.filter_black, R.id.filter_sketch, R.id.filter_dither};
        Bitmap[] out = new Bitmap[4];
        // Clicks the boxes in order and checks each result against all earlier ones; for i = 3
        // that is 0, 1 and 2, six checks in all.
        for (int i = 0; i < 4; i++) {
            click(boxes[i]);
            out[i] = shown();
            // Only the black filter, index 1, shows the threshold slider.
            assertEquals(i == 1 ? View.VISIBLE : View.GONE, activity.findViewById(R.id.seekBar_threshold).getVisibility());
            for (int j = 0; j < i; j++) assertFalse(i + "=" + j, out[i].sameAs(out[j]));
        }
    }

    @Test
    public void slidersRerenderAndResetRestores() {
        openGradient();
        Bitmap first = shown();
        // Brightness moves from its default of 100 to 180, so the red channel at (10, 5), grayed
        // from rgb(60, 150, 100), must rise.
        slide(R.id.seekBar_brightness, 180);
        Bitmap bright = shown();
        assertTrue(Color.red(bright.getPixel(10, 5)) > Color.red(first.getPixel(10, 5)));
        slide(R.id.seekBar_contrast, 20);
        assertFalse(shown().sameAs(bright));
        click(R.id.filter_black);
        shown();
        // Contrast at 20 and threshold at 30 both move off their defaults (80 and 128, checked
        // below), so reset has three sliders and the chosen filter to restore.
        slide(R.id.seekBar_threshold, 30);
        click(R.id.style_reset);
        assertTrue(shown().sameAs(first));
        assertTrue(((CheckBox) activity.findViewById(R.id.filter_gray)).isChecked());
        assertEquals(View.GONE, activity.findViewById(R.id.seekBar_threshold).getVisibility());
        assertEquals(100, bar(R.id.seekBar_brightness).getProgress());
        assertEquals(80, bar(R.id.seekBar_contrast).getProgress());
        assertEquals(128, bar(R.id.seekBar_threshold).getProgress());
    }

    @Test
    public void nextSavesTrimmedResult() throws Exception {
        Bitmap src = fill(40, 30, Color.WHITE);
        // Draws a black block over x 10..19 and y 5..24, which is 10 wide and 20 tall; the saved
        // image must be trimmed to just that block.
        for (int x = 10; x < 20; x++) for (int y = 5; y < 25; y++) src.setPixel(x, y, Color.BLACK);
        open("0", ToolUtil.saveImage(app, src, 100));
        for (int box : new int[]{R.id.filter_gray, R.id.filter_dither}) {
            click(box);
            shown();
            click(R.id.filter_next_step);
            Intent next = shadowOf(activity).getNextStartedActivity();
            assertEquals(SliceSettingsActivity.class.getName(), next.getComponent().getClassName());
            assertEquals("0", next.getStringExtra("from"));
            // isDither is true only when the dither box was the one chosen.
            assertEquals(box == R.id.filter_dither, next.getBooleanExtra("isDither", false));
            // The "path" extra is a uri, so it is read through the content resolver.
            Bitmap saved = BitmapFactory.decodeStream(activity.getContentResolver().openInputStream(Uri.parse(next.getStringExtra("path"))));
            assertEquals(10, saved.getWidth());
            assertEquals(20, saved.getHeight());
        }
    }

    @Test
    public void blankResultGivesToast() {
        // An all-white input leaves nothing to engrave: the fixed toast appears and no next screen
        // starts.
        open("0", ToolUtil.saveImage(app, fill(20, 20, Color.WHITE), 100));
        shown();
        click(R.id.filter_next_step);
        assertEquals("图片空白，请调整亮度或对比度", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void newestFilterStaysShown() throws Exception {
        // A 200×200 input gives the renders enough work for the two to overlap.
        open("0", ToolUtil.saveImage(app, fill(200, 200, Color.rgb(90, 140, 200)), 100));
        Bitmap gray = shown();
        click(R.id.filter_sketch);// a slow render
        click(R.id.filter_gray);// a quick one, started last
        shown();
        Thread.sleep(1500);// the sketch render is done too
        shadowOf(Looper.getMainLooper()).idle();
        // The image must still be the gray render, not the sketch that finished after it.
        assertTrue(shown().sameAs(gray));
        assertTrue(((CheckBox) activity.findViewById(R.id.filter_gray)).isChecked());
    }

    @Test
    public void ditherModesGiveOpaqueBlackAndWhite() {
        Bitmap gray = fill(8, 8, Color.rgb(100, 100, 100));
        // A uniform gray of 100 is run through both dither paths.
        for (Bitmap out : new Bitmap[]{BeautyUtil.beautyImage(gray, "dither"), BeautyUtil.convertImgByFloyd(gray)}) {
            int p = out.getPixel(3, 3);
            // The pixel must be exactly opaque black or white, with alpha 0xFF; the hex value is
            // the failure message.
            assertTrue(Integer.toHexString(p), p == Color.BLACK || p == Color.WHITE);
        }
    }

    private static Bitmap fill(int w, int h, int color) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        return b;
    }

    private void openGradient() {
        Bitmap b = fill(40, 10, Color.WHITE);
        // Each column gets its own colour, from rgb(0, 200, 100) at x = 0 to rgb(234, 5, 100) at x
        // = 39, so every filter has tones to vary.
        for (int x = 0; x < 40; x++) for (int y = 0; y < 10; y++) b.setPixel(x, y, Color.rgb(x * 6, 200 - x * 5, 100));
        open("0", ToolUtil.saveImage(app, b, 100));
    }

    private void open(String from, String path) {
        Intent intent = new Intent(app, FilterActivity.class).putExtra("from", from).putExtra("path", path);
        activity = Robolectric.buildActivity(FilterActivity.class, intent).setup().get();
    }

    // the image once the render in progress is done
    private Bitmap shown() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Waits up to 100 × 50 ms, about 5 s, idling the looper each time so the finished render
        // can post its result and close the dialog.
        for (int i = 0; i < 100 && dialog.isShowing(); i++) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(dialog.isShowing());
        // Returns the bitmap currently set on the view.
        return ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.filter_image)).getDrawable()).getBitmap();
    }

    private SeekBar bar(int item) {
        // Each slider row holds its own seekBar_bar, found inside the row's view.
        return activity.findViewById(item).findViewById(R.id.seekBar_bar);
    }

    private void slide(int item, int progress) {
        SeekBar bar = bar(item);
        // Calling the listener's onStopTrackingTouch by hand makes setProgress act like a finished
        // drag, and shown() then waits for the new render.
        bar.setProgress(progress);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        shown();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
