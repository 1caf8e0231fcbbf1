/*
 * Drives SliceSettingsActivity end to end against a LaserMachine on the local host. open()
 * connects over Wi-Fi through NettyClient, or over BLE through an EasyBLE scan and then
 * BluetoothService. It then starts the activity on a PNG made by image() or png() and waits for an
 * IDLE status. engrave() taps the engrave button and waits for a dialog title, file() reads the
 * uploaded G-code back from the machine's file map, and name() shows whether the file counter
 * moved on. Constants holds static link and laser state, so setUp and tearDown reset it around
 * each test.
 */
package evbenor.com.mkslaser;

import static org.junit.Assert.*;
import static evbenor.com.mkslaser.TestWait.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.*;
import android.graphics.*;
import android.net.Uri;
import android.os.*;
import android.view.View;
import android.widget.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.*;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.*;

import cn.wandersnail.ble.*;
import cn.wandersnail.ble.callback.ScanListener;
import evbenor.com.mkslaser.Activitys.ControlActivity;
import evbenor.com.mkslaser.Activitys.SliceSettingsActivity;
import evbenor.com.mkslaser.Activitys.SliceSettingsOptionActivity;
import evbenor.com.mkslaser.Common.Constants;
import evbenor.com.mkslaser.Models.LaserInfo;
import evbenor.com.mkslaser.Service.BluetoothService;
import evbenor.com.mkslaser.Service.SliceService;
import evbenor.com.mkslaser.netty.NettyClient;
import laser.LaserMachine;

// Slice an image into G-code, upload it over Wi-Fi or BLE to the laser stand-in, engrave, frame, options
@RunWith(RobolectricTestRunner.class)
public class SliceTest {
    /**
     * Uploaded files are named by today's date plus a three-digit counter, so the first slice in a
     * test is TODAY + "001" and the name field then moves on to "002".
     */
    private static final String TODAY = new SimpleDateFormat("yyyyMMdd").format(new Date());
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Both link singletons are fetched with this main-looper handler, so their callbacks run only
     * when a test idles the main looper.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LaserMachine laser;
    private SliceSettingsActivity activity;

    @Before
    public void setUp() {
        laser = LaserMachine.start();
        laser.reset();
        // A fresh LaserInfo drops the previous test's status, so open() has to wait for a new IDLE
        // report instead of passing at once.
        Constants.currentLaserInfo = new LaserInfo();
        // Robolectric starts no services on its own; mapping the SliceService component to a
        // created service's binder lets the activity's bindService receive it.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SliceService.class),
                Robolectric.buildService(SliceService.class).create().get().onBind(null));
    }

    @After
    public void tearDown() {
        NettyClient.getInstance(handler).handleDisconnect();
        BluetoothService.getInstance(handler).disConnect();
        // Disconnecting finishes on other threads, so tearDown blocks until both links report down
        // before the next test connects again.
        waitFor(() -> !NettyClient.getInstance(handler).getConnectStatus() && !BluetoothService.getInstance(handler).getConnectStatus());
        EasyBLE.getInstance().stopScan();
        // IS_WIFI is a static that open() changes, so it is set back to true to keep a BLE test's
        // mode out of later tests.
        Constants.IS_WIFI = true;
    }

    @Test
    public void wifiEngraveSlicesUploadsAndRuns() {
        // A 10x10 image sized 1x1 mm makes each pixel 0.1 mm wide.
        open(image(false), true);
        assertEquals(TODAY + "001", name());
        engrave(R.string.uploadSuccess);
        // Worked: row 0 burns X0 to X0.5 at S1000 for five black pixels, then X0.5 to X0.8 at 1000
        // × (255 − 128) / 255 ≈ 498.039 for three gray ones, and skips the two white ones; row 1
        // starts at X1.0 and burns its black half back to X0.5; the whole file is 17 lines.
        assertEquals(Arrays.asList("; MKS Bounds: X0 Y0 to X1 Y1", "G0 X2 Y2", "G92 X0 Y0", "G90 ", "G0 X0 Y0 ", "M3 S0 ", "F300 ",
                "G0 X0 Y0.1 S0 ", "G1 X0.5 Y0.1 S1000", "G1 X0.8 S498.039",  // row 0: black, gray, white
                "G0 X1.0 Y0.2 S0 ", "G1 X0.5 S1000.0",                        // row 1 backwards: white, black
                "M5 ", "G90 ", "G0 X0 Y0", "G90 X0 Y0", "$X"), file(TODAY + "001"));
        assertEquals(TODAY + "002", name());
        // dialog_other on the success dialog starts the uploaded file, which the machine receives
        // as "[ESP220]/" plus the file name.
        click(dialogView(R.id.dialog_other));
        waitFor(() -> laser.getState().equals("Run"));
        assertTrue(laser.getLastLines().contains("[ESP220]/" + TODAY + "001.nc"));
    }

    @Test
    public void halfTransparentPixelsBurnByTheirAlpha() throws Exception {
        Bitmap b = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.WHITE);
        for (int x = 0; x < 10; x++) b.setPixel(x, 1, x < 5 ? Color.WHITE : Color.BLACK);
        // Row 0's first five pixels are white at alpha 0x80, and the expected S498 equals 1000 ×
        // (255 − 128) / 255, the same power as a gray of 128.
        for (int x = 0; x < 5; x++) b.setPixel(x, 0, 0x80FFFFFF);
        open(png(b), true);
        engrave(R.string.uploadSuccess);
        assertTrue(file(TODAY + "001").contains("G1 X0.5 Y0.1 S498"));
        // the screen's own slicer: the same alpha rule, and row 1 (backwards) burns its black run
        List<String> own = new ArrayList<>();
        // horizonSlice is called directly with speed "300", power "1000" and a 10x10 size, and the
        // file it returns is read line by line.
        try (BufferedReader in = new BufferedReader(new FileReader(activity.horizonSlice("own.nc", "300", "1000", 10, 10)))) {
            for (String line; (line = in.readLine()) != null; ) own.add(line);
        }
        assertTrue(own.containsAll(Arrays.asList("G1 X0.5 Y0.1 S498", "G1 X0.5 S1000.0")));
    }

    @Test
    public void wifiCancelEndsAsCanceled() {
        open(image(false), true);
        engrave(R.string.uploadSuccess);
        activity.onRecieve(3, 40);// the slice service reports the next upload's progress
        // Idling delivers the posted progress, so the dialog shows an upload under way before
        // cancel is tapped.
        shadowOf(Looper.getMainLooper()).idle();
        click(dialogView(R.id.dialog_cancel));
        assertEquals(activity.getString(R.string.upload_canceled), title());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));// the no-answer timeout
        // The title must still read upload_canceled after the timeout, not switch to another
        // message.
        assertEquals(activity.getString(R.string.upload_canceled), title());
    }

    @Test
    public void tapsBeforeAnyStatusAndOnAnUnreadableWidth() {
        Intent intent = new Intent(app, SliceSettingsActivity.class).putExtra("path", image(false));
        activity = Robolectric.buildActivity(SliceSettingsActivity.class, intent).setup().get();
        // Message 5 carries a raw reply; it is sent before any status so the taps after it run
        // with no status known.
        SliceSettingsActivity.mMainHandler.obtainMessage(5, "ok\r\n").sendToTarget();// a reply before any status
        click(activity.findViewById(R.id.setting_control));
        // setting_control still opens ControlActivity while no status has arrived.
        assertEquals(ControlActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // "1a2" does not parse as a number; with the 10x10 image's 1:1 ratio, relocking sets the
        // height equal to the width used.
        text(R.id.param_setting_size, R.id.param_width).setText("1a2");
        View lock = activity.findViewById(R.id.param_setting_size).findViewById(R.id.param_lock);
        click(lock);// unlocks
        click(lock);// locks again, with the width read as 10
        assertEquals("10", text(R.id.param_setting_size, R.id.param_height).getText().toString());
    }

    @Test
    public void bleUploadStoresFile() {
        open(image(false), false);
        engrave(R.string.uploadSuccess);
        // 17 lines, the same count as the Wi-Fi file in wifiEngraveSlicesUploadsAndRuns, so the
        // BLE upload stored the whole file.
        assertEquals(17, file(TODAY + "001").size());
        assertEquals(TODAY + "002", name());
    }

    @Test
    public void cancelStopsBleUpload() {
        open(image(true), false);
        // The 200x150 striped image at 20x15 mm gives 100 burn runs per row, a long upload, so
        // cancel lands while the title still ends in a percentage.
        size("20", "15");
        click(activity.findViewById(R.id.setting_grave));
        waitFor(() -> title().startsWith(activity.getString(R.string.uploading)) && title().endsWith("%"));
        click(dialogView(R.id.dialog_cancel));
        waitFor(() -> title().equals(activity.getString(R.string.upload_canceled)));
        // A canceled upload leaves no file on the machine and does not advance the name counter.
        assertFalse(laser.getFiles().containsKey("/" + TODAY + "001.nc"));
        assertEquals(TODAY + "001", name());
    }

    @Test
    public void emptyFieldGivesToastAndNoSlice() {
        open(image(false), true);
        // Each row holds the setting item, the field id inside it, and the toast string expected
        // when that field is blank.
        int[][] fields = {{R.id.param_setting_file_name, R.id.param_name, R.string.input_fileName},
                {R.id.param_setting_size, R.id.param_width, R.string.input_width},
                {R.id.param_setting_speed, R.id.param_name, R.string.input_speed}};
        for (int[] f : fields) {
            String old = text(f[0], f[1]).getText().toString();
            text(f[0], f[1]).setText("");
            click(activity.findViewById(R.id.setting_grave));
            assertEquals(activity.getString(f[2]), ShadowToast.getTextOfLatestToast());
            // Restoring the old text leaves exactly one blank field in each pass.
            text(f[0], f[1]).setText(old);
        }
        // No dialog was shown and no .nc file was sliced into the app's external files directory.
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(new File(app.getExternalFilesDir(null), TODAY + "001.nc").exists());
    }

    @Test
    public void frameTracesEnteredSize() {
        open(image(false), true);
        size("40", "25");
        click(activity.findViewById(R.id.setting_frame));
        // The frame turns the laser on at S20, then jogs around a rectangle of the entered size at
        // F3000: origin, X40, Y25, back to X0, origin.
        List<String> want = Arrays.asList("M03 S20", "$J=G90 X0 Y0 F3000", "$J=G90 X40 F3000", "$J=G90 Y25 F3000", "$J=G90 X0 F3000", "$J=G90 X0 Y0 F3000");
        waitFor(() -> laser.getLastLines().containsAll(want));
        List<String> lines = laser.getLastLines();
        // Comparing the six lines from the first "M03 S20" proves they came in this order with
        // nothing between them.
        assertEquals(want, lines.subList(lines.indexOf("M03 S20"), lines.indexOf("M03 S20") + 6));
    }

    @Test
    public void optionsM4AndCoolingGoIntoNextFile() {
        SliceSettingsOptionActivity options = Robolectric.buildActivity(SliceSettingsOptionActivity.class).setup().get();
        click(options.findViewById(R.id.option_m4));
        click(options.findViewById(R.id.option_cool));
        // Options are saved by leaving their screen; re_back_btn finishes it.
        click(options.findViewById(R.id.re_back_btn));
        assertTrue(options.isFinishing());
        open(image(false), true);
        engrave(R.string.uploadSuccess);
        List<String> lines = file(TODAY + "001");
        // In the default file index 5 is "M3 S0 " and index 6 is "F300 "; with these options M4
        // replaces M3, M8 follows it at once, and M9 comes later.
        assertEquals(Arrays.asList("M4 S0 ", "M8"), lines.subList(5, 7));
        assertTrue(lines.contains("M9"));
    }

    // 10x10: row 0 five black, three gray, two white; row 1 five white, five black; the rest white
    private String image(boolean stripes) {
        // With stripes the image is 200x150 and every even column is black.
        Bitmap b = Bitmap.createBitmap(stripes ? 200 : 10, stripes ? 150 : 10, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.WHITE);
        for (int x = 0; x < b.getWidth(); x++) {
            for (int y = 0; y < b.getHeight(); y++) {
                // Black is checked first, so the gray branch only reaches row 0 pixels 5 to 7.
                if (stripes ? x % 2 == 0 : (y == 0 && x < 5) || (y == 1 && x >= 5)) b.setPixel(x, y, Color.BLACK);
                else if (!stripes && y == 0 && x < 8) b.setPixel(x, y, Color.rgb(128, 128, 128));
            }
        }
        return png(b);
    }

    private String png(Bitmap b) {
        // Every call writes the same cache file, slice.png, so each image replaces the last; the
        // returned file URI string becomes the activity's "path" extra.
        File f = new File(app.getCacheDir(), "slice.png");
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return Uri.fromFile(f).toString();
    }

    private void open(String path, boolean wifi) {
        Constants.IS_WIFI = wifi;
        if (wifi) {
            NettyClient.getInstance(handler).connect("127.0.0.1", 8080);
        } else {
            shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
            // The anonymous listener can only capture effectively final locals, so a one-element
            // array carries the found device out.
            Device[] found = new Device[1];
            EasyBLE.getInstance().addScanListener(new ScanListener() {
                public void onScanStart() { }
                public void onScanStop() { }
                // Only a device named MKS_BLE is kept; any other scan result is ignored.
                public void onScanResult(Device device, boolean before) { if ("MKS_BLE".equals(device.getName())) found[0] = device; }
                public void onScanError(int code, String msg) { }
            });
            EasyBLE.getInstance().startScan();
            // The scan reports on other threads; waitFor idles the main looper until the device is
            // seen, or fails after 15 s.
            waitFor(() -> found[0] != null);
            BluetoothService.getInstance(handler).connect(found[0]);
        }
        Intent intent = new Intent(app, SliceSettingsActivity.class).putExtra("path", path);
        activity = Robolectric.buildActivity(SliceSettingsActivity.class, intent).setup().get();
        // Waiting for IDLE ensures a status report came over the link before any tap; the 1x1 mm
        // size then gives 0.1 mm per pixel on the 10x10 image.
        waitFor(() -> "IDLE".equals(Constants.currentLaserInfo.getStatus()));
        size("1", "1");
    }

    private void size(String w, String h) {
        text(R.id.param_setting_size, R.id.param_width).setText(w);
        text(R.id.param_setting_size, R.id.param_height).setText(h);
    }

    private String name() {
        return text(R.id.param_setting_file_name, R.id.param_name).getText().toString();
    }

    private void engrave(int title) {
        click(activity.findViewById(R.id.setting_grave));
        // Blocks until the latest dialog's title is the given string, for example uploadSuccess
        // once the upload finishes.
        waitFor(() -> title().equals(activity.getString(title)));
    }

    private List<String> file(String name) {
        // Files are keyed "/" + name + ".nc"; the bytes are decoded with the platform charset and
        // split on "\n".
        return Arrays.asList(new String(laser.getFiles().get("/" + name + ".nc")).split("\n"));
    }

    /**
     * Fields are looked up inside their setting item because ids such as param_name repeat across
     * items.
     */
    private EditText text(int item, int field) {
        return activity.findViewById(item).findViewById(field);
    }

    private View dialogView(int id) {
        // Needs a dialog to have been shown already.
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    private String title() {
        return ((TextView) dialogView(R.id.dialog_title)).getText().toString();
    }

    private static void click(View view) {
        view.performClick();
        // Idling runs the work the click posted to the main looper before the caller checks any
        // result.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
