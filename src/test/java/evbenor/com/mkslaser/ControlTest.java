/*
 * Checks the control screen end to end against a local laser machine, reached either over a Wi-Fi
 * socket or over BLE, and checks the command builder on its own. Each link test first connects the
 * shared client or service and then runs the same button script, so both transports must give the
 * same results. Setup resets the laser and the global status info. tearDown drops both links and
 * restores the Wi-Fi flag, because both are shared static state.
 */
package evbenor.com.mkslaser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static evbenor.com.mkslaser.TestWait.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import cn.wandersnail.ble.Device;
import cn.wandersnail.ble.EasyBLE;
import cn.wandersnail.ble.callback.ScanListener;
import evbenor.com.mkslaser.Activitys.ControlActivity;
import evbenor.com.mkslaser.Common.Constants;
import evbenor.com.mkslaser.Models.CommandSetInfo;
import evbenor.com.mkslaser.Models.LaserInfo;
import evbenor.com.mkslaser.Service.BluetoothService;
import evbenor.com.mkslaser.Utils.engraveUtils;
import evbenor.com.mkslaser.netty.NettyClient;
import laser.LaserMachine;

// The control screen's buttons and power bar reach the laser stand-in over Wi-Fi and BLE
@RunWith(RobolectricTestRunner.class)
public class ControlTest {
    private LaserMachine laser;
    private ControlActivity activity;
    /**
     * The network client and the Bluetooth service are both fetched with this main-looper handler,
     * so their messages run when the test idles that looper.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Before
    public void setUp() {
        laser = LaserMachine.start();
        laser.reset();
        Constants.currentLaserInfo = new LaserInfo();
    }

    @After
    public void tearDown() {
        NettyClient netty = NettyClient.getInstance(handler);
        netty.handleDisconnect();
        BluetoothService ble = BluetoothService.getInstance(handler);
        ble.disConnect();
        // Both links are closed and awaited together, whichever one the test used.
        waitFor(() -> !netty.getConnectStatus() && !ble.getConnectStatus());
        Constants.IS_WIFI = true;
    }

    @Test
    public void buttonsOverWifi() {
        NettyClient.getInstance(handler).connect("127.0.0.1", 8080);
        runButtons();
    }

    @Test
    public void buttonsOverBle() {
        Constants.IS_WIFI = false;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        Device[] found = new Device[1];
        EasyBLE.getInstance().addScanListener(new ScanListener() {
            public void onScanStart() { }
            public void onScanStop() { }
            // The scan result is kept only if it carries the name the laser advertises; that
            // device is then passed straight to the service's connect.
            public void onScanResult(Device device, boolean before) { if (device.getName().equals("MKS_BLE")) found[0] = device; }
            public void onScanError(int errorCode, String errorMsg) { }
        });
        EasyBLE.getInstance().startScan();
        waitFor(() -> found[0] != null);
        EasyBLE.getInstance().stopScan();
        BluetoothService.getInstance(handler).connect(found[0]);
        waitFor(() -> BluetoothService.getInstance(handler).getConnectStatus());
        runButtons();
    }

    @Test
    public void noConnectionAsksToConnect() {
        open();
        click(R.id.x_add);
        assertEquals(activity.getString(R.string.connectFirst), ShadowToast.getTextOfLatestToast());
        // With neither link up, the button only shows a toast, and the laser must not receive a
        // single line.
        assertTrue(laser.getLastLines().isEmpty());
    }

    @Test
    public void commandRules() {
        // The minus direction becomes a relative jog with a negative distance, and the speed
        // becomes the feed rate.
        assertEquals("$J=G91 X-5 F900\n", cmd("x_sub", "900", "5"));
        // The origin jog is absolute and ignores the distance, which is null here.
        assertEquals("$J=G90 X0 Y0 F1200\n", cmd("locat", "1200", null));
        assertEquals("", cmd("unknown", "600", "10"));
        CommandSetInfo info = new CommandSetInfo();
        info.setOption("checkAndEngraving");
        info.setPrintFileName("a.nc");
        assertEquals("[ESP220]/a.nc\n", engraveUtils.string2Command(info));
        // power: +-10 and +-1 override bytes from the current to the wanted value
        assertEquals("\u009A\u009A\u009C\u009C\u009C", power("123", "100"));
        assertEquals("\u009B\u009D", power("89", "100"));
        assertEquals("", power("100", "100"));
        // A missing or non-numeric current value gives no bytes at all, just as an equal value
        // does.
        assertEquals("", power("120", null));
        assertEquals("", power("120", "abc"));
    }

    // open the screen once a status has come in, press every button, release the power bar
    private void runButtons() {
        open();
        TextView x = activity.findViewById(R.id.control_x);
        // The X label reads 0.000 only after a status has come in, so no button is pressed before
        // the screen knows the position.
        waitFor(() -> x.getText().toString().equals("0.000"));
        click(R.id.x_add);
        // The default step is 10 at feed 600, as the asserted line shows.
        waitFor(() -> laser.getX() == 10);
        assertEquals("$J=G91 X10 F600", last());
        waitFor(() -> x.getText().toString().equals("10.000"));
        click(R.id.y_sub);
        waitFor(() -> laser.getY() == -10);
        click(R.id.control_home);
        waitFor(() -> laser.getX() == 0 && laser.getY() == 0);
        assertEquals("$H", last());
        click(R.id.x_add);
        waitFor(() -> laser.getX() == 10);
        click(R.id.control_local);
        waitFor(() -> laser.getX() == 0);
        // The origin button jogs to absolute 0,0 at the same feed of 600.
        assertEquals("$J=G90 X0 Y0 F600", last());
        click(R.id.control_l);// the distance boxes: long 100, short 1
        click(R.id.x_add);
        waitFor(() -> laser.getX() == 100);
        click(R.id.control_s);
        click(R.id.x_add);
        waitFor(() -> laser.getX() == 101);
        click(R.id.control_lighton);
        waitFor(() -> laser.isLight());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.control_lightoff).getVisibility());
        click(R.id.control_lightoff);
        waitFor(() -> !laser.isLight());
        click(R.id.control_coolon);
        waitFor(() -> laser.isCool());
        click(R.id.control_cooloff);
        waitFor(() -> !laser.isCool());
        // drag the power bar to 135 and let go: the stand-in's override follows
        View pwm = activity.findViewById(R.id.seekBar_pwm);
        SeekBar bar = pwm.findViewById(R.id.seekBar_bar);
        // setProgress alone does not run the start and stop tracking callbacks, so the test calls
        // the screen's own listener around it, as a drag would.
        SeekBar.OnSeekBarChangeListener l = shadowOf(bar).getOnSeekBarChangeListener();
        l.onStartTrackingTouch(bar);
        bar.setProgress(135);
        l.onStopTrackingTouch(bar);
        waitFor(() -> laser.getOverride() == 135);
        // The override change goes out as bytes, not as a line, so the last line is still M9 from
        // the coolant-off tap.
        assertEquals("M9", last());// real-time bytes, no line
    }

    private String cmd(String option, String speed, String distance) {
        CommandSetInfo info = new CommandSetInfo();
        info.setOption(option);
        info.setSpeed(speed);
        info.setDistance(distance);
        return engraveUtils.string2Command(info);
    }

    private String power(String power, String current) {
        CommandSetInfo info = new CommandSetInfo();
        info.setOption("power");
        info.setPower(power);
        info.setCurrentPower(current);
        return engraveUtils.string2Command(info);
    }

    private String last() {
        List<String> lines = laser.getLastLines();
        // Throws if the laser got no lines at all; callers use it only after waiting on the
        // laser's state.
        return lines.get(lines.size() - 1);
    }

    private void open() {
        // Each open builds a new activity, so a connection made before the call is already in
        // place when the screen starts.
        activity = Robolectric.buildActivity(ControlActivity.class).setup().get();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
