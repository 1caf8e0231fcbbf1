/*
 * Drives the Bluetooth side of the connect screen through Robolectric. Every test starts a fresh
 * laser peripheral, grants the scan and connect permissions, opens ConnectActivity and switches it
 * to BLE mode. Helpers search until the device list holds an expected count, then connect by
 * tapping the first row and waiting on the service's connect status. The service, the EasyBLE
 * peripheral registry and Constants outlive a test, so tearDown disconnects, unregisters each
 * extra peripheral, stops scanning and puts the Wi-Fi flag back.
 */
package evbenor.com.mkslaser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static evbenor.com.mkslaser.TestWait.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import cn.wandersnail.ble.Device;
import cn.wandersnail.ble.EasyBLE;
import cn.wandersnail.ble.Peripheral;
import evbenor.com.mkslaser.Activitys.ConnectActivity;
import evbenor.com.mkslaser.Activitys.MainActivity;
import evbenor.com.mkslaser.Common.Constants;
import evbenor.com.mkslaser.Models.LaserInfo;
import evbenor.com.mkslaser.Service.BluetoothService;
import evbenor.com.mkslaser.Utils.PrefUtil;
import laser.LaserMachine;

// The Bluetooth link through ConnectActivity, BluetoothService, the EasyBLE stand-in and the laser stand-in
@RunWith(RobolectricTestRunner.class)
public class BleLinkTest {
    private LaserMachine laser;
    private ConnectActivity activity;
    /**
     * Peripherals a test registers beyond the laser; tearDown removes each one so the next test's
     * search counts stay right.
     */
    private final List<Peripheral> extra = new ArrayList<>();

    @Before
    public void setUp() {
        laser = LaserMachine.start();
        laser.reset();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        activity = Robolectric.buildActivity(ConnectActivity.class).setup().get();
        click(R.id.bleMode);
    }

    @After
    public void tearDown() {
        BluetoothService ble = ble();
        ble.disConnect();
        // Waiting for the link to drop before the next setUp keeps the shared service from
        // carrying a live connection into another test.
        waitFor(() -> !ble.getConnectStatus());
        for (Peripheral p : extra) EasyBLE.removePeripheral(p);
        EasyBLE.getInstance().stopScan();
        // The BLE-mode tap in setUp clears this shared flag, so it is restored for later tests.
        Constants.IS_WIFI = true;
    }

    @Test
    public void searchListsMksBleFirstByRssi() {
        // found in this order: a stronger plain device, the laser (-50), a nearer MKS_BLE
        EasyBLE.removePeripheral(laser);
        add("Other", "AA:BB:CC:DD:EE:02", -30);
        EasyBLE.addPeripheral(laser);
        add("MKS_BLE", "AA:BB:CC:DD:EE:03", -40);
        search(3);
        assertEquals("AA:BB:CC:DD:EE:03", device(0).getAddress());
        assertEquals(laser.getAddress(), device(1).getAddress());
        assertEquals("Other", row(2));
        assertEquals("MKS_BLE", row(0));
    }

    @Test
    public void tapConnects() {
        connect();
        assertEquals(activity.getString(R.string.connectSuccess), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ble_disconnect).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.ble_search).getVisibility());
    }

    @Test
    public void pollingBringsPositionHome() {
        connect();
        ble().writeData("$J=G90 X12 Y3 F600\n");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView x = main.findViewById(R.id.home_x), y = main.findViewById(R.id.home_y);
        // The jog is absolute to X12 Y3, and the home screen's labels show it only once a status
        // poll has read the new position back.
        waitFor(() -> x.getText().toString().startsWith("12") && y.getText().toString().startsWith("3"));
        assertEquals(12, Float.parseFloat(Constants.currentLaserInfo.getxPos()), 0.001);
        assertEquals(Constants.currentLaserInfo.getPower(), ((TextView) main.findViewById(R.id.home_s)).getText().toString());
    }

    @Test
    public void questionButtonGetsStatus() throws Exception {
        connect();
        ble().setGetStatus(false);
        // After polling is switched off, the test sleeps so the polling thread can finish, then
        // drains the main looper. The status info reset afterwards can then only be filled by the
        // button tap.
        Thread.sleep(1200);// the polling thread stops
        shadowOf(Looper.getMainLooper()).idle();
        Constants.currentLaserInfo = new LaserInfo();
        click(R.id.ble_connect);
        waitFor(() -> Constants.currentLaserInfo.getxPos() != null);
        assertEquals("IDLE", Constants.currentLaserInfo.getStatus());
    }

    @Test
    public void disconnectRestoresSearchViews() {
        connect();
        click(R.id.ble_disconnect);
        waitFor(() -> !ble().getConnectStatus());
        assertEquals(activity.getString(R.string.disconnect), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ble_search).getVisibility());
        assertEquals(View.VISIBLE, list().getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.ble_disconnect).getVisibility());
    }

    @Test
    public void wifiModeRefusedWhileConnected() {
        connect();
        click(R.id.wifiMode);
        assertFalse(Constants.IS_WIFI);
        assertEquals("请先断开连接", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void scanWithoutPermissionAsksForIt() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_SCAN);
        click(R.id.ble_search);
        assertEquals(activity.getString(R.string.ScanError3), ShadowToast.getTextOfLatestToast());
        // A denied scan permission must give the error toast, a permission request for exactly
        // that permission, and no rows.
        assertEquals(Manifest.permission.BLUETOOTH_SCAN, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(0, list().getAdapter().getCount());
    }

    @Test
    public void cardlessListingEndsAndOldSendSendsEachChunkOnce() throws Exception {
        // a machine with no card: the listing ends in an error; each file frame is kept and answered
        List<byte[]> frames = new CopyOnWriteArrayList<>();
        Peripheral p = new Peripheral() {
            Consumer<byte[]> notifier;
            public String getName() { return "MKS_BLE"; }
            public String getAddress() { return "AA:BB:CC:DD:EE:04"; }
            public int getRssi() { return -40; }
            public void onConnect(Consumer<byte[]> n) { notifier = n; }
            public void onWrite(byte[] v) {
                // The listing command is answered with an error line, and every 20-byte write is
                // recorded as a file frame and acknowledged with ok, so each frame gets exactly
                // one reply.
                if (new String(v).startsWith("[ESP210]")) notifier.accept("error:60\r\n".getBytes());
                if (v.length == 20) { frames.add(v); notifier.accept("ok\r\n".getBytes()); }
            }
            public void onDisconnect() { }
        };
        extra.add(p);
        EasyBLE.addPeripheral(p);
        // The count of 2 is this peripheral plus the laser; its -40 beats the laser's -50, so row
        // 0 is this one.
        search(2);// it is nearer than the laser, so first
        list().performItemClick(null, 0, 0);
        waitFor(() -> ble().getConnectStatus());
        ble().setGetStatus(false);
        // The flag is set by hand, and the listing must clear it even though the machine answers
        // with an error rather than a file list.
        PrefUtil.getInstance().put("isgettingFiles", true);
        ble().writeData("[ESP210]\n");
        waitFor(() -> !PrefUtil.getInstance().get("isgettingFiles", true));
        byte[] data = "0123456789ABCDEFGHIJ".getBytes();// a 15-byte chunk, then 5 bytes
        try (FileOutputStream out = new FileOutputStream(new File(activity.getExternalFilesDir(null), "old.nc"))) {
            out.write(data);
        }
        ble().sendFile("old.nc");
        waitFor(() -> frames.size() >= 2 && !ble().getIsSending());
        assertEquals(2, frames.size());
        // The 20 bytes go out as two frames: the first with a length byte of 15, the second with 5
        // followed by 'F' to 'J', which are bytes 15 to 19 of the data. Exactly two frames means
        // no chunk was sent twice.
        assertArrayEquals(new byte[]{0x0a, (byte) 0xA0, 15}, Arrays.copyOf(frames.get(0), 3));
        assertArrayEquals(new byte[]{0x1A, (byte) 0xA2, 5, 'F', 'G', 'H', 'I', 'J', (byte) 0xA0, 0x0a}, Arrays.copyOf(frames.get(1), 10));
    }

    private BluetoothService ble() {
        // Every test reaches the service through getInstance with the activity's static handler.
        return BluetoothService.getInstance(ConnectActivity.mMainHandler);
    }

    private void connect() {
        search(1);
        list().performItemClick(null, 0, 0);
        waitFor(() -> ble().getConnectStatus());
    }

    private void search(int count) {
        click(R.id.ble_search);
        // Waits until the list holds exactly this many rows, so a search that finds a different
        // count keeps the wait going.
        waitFor(() -> list().getAdapter().getCount() == count);
    }

    private ListView list() {
        return activity.findViewById(R.id.new_devices);
    }

    private Device device(int i) {
        return (Device) list().getAdapter().getItem(i);
    }

    private String row(int i) {
        return ((TextView) list().getAdapter().getView(i, null, list()).findViewById(R.id.name)).getText().toString();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Idling the main looper runs the work a click posts, such as toasts, before the test
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }


    // a plain peripheral that only advertises
    private void add(String name, String address, int rssi) {
        Peripheral p = new Peripheral() {
            public String getName() { return name; }
            public String getAddress() { return address; }
            public int getRssi() { return rssi; }
            public void onConnect(Consumer<byte[]> notifier) { }
            public void onWrite(byte[] value) { }
            public void onDisconnect() { }
        };
        extra.add(p);
        EasyBLE.addPeripheral(p);
    }
}
