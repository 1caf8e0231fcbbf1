/*
 * Tests the Wi-Fi link, where ConnectActivity connects NettyClient to the LaserMachine by typed IP
 * or through an SSDP search. Some tests check the buttons and fields after connect, disconnect,
 * failure and a refused BLE switch. Others send raw commands and watch MainActivity, PrefUtil and
 * Constants.currentLaserInfo take in the replies. Two call ToolUtil.getLaserInfoFromString,
 * engraveUtils.CMDWithoutOK and the machine's file list directly. setUp and tearDown reset the
 * machine, the shared laser info and the link, because these are statics or singletons shared
 * across tests.
 */
package evbenor.com.mkslaser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static evbenor.com.mkslaser.TestWait.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import evbenor.com.mkslaser.Activitys.ConnectActivity;
import evbenor.com.mkslaser.Activitys.MainActivity;
import evbenor.com.mkslaser.Common.Constants;
import evbenor.com.mkslaser.Models.LaserInfo;
import evbenor.com.mkslaser.SSDP.mySSDP;
import evbenor.com.mkslaser.Utils.PrefUtil;
import evbenor.com.mkslaser.Utils.ToolUtil;
import evbenor.com.mkslaser.Utils.engraveUtils;
import evbenor.com.mkslaser.netty.NettyClient;
import evbenor.com.mkslaser.views.NormalDialog;
import laser.LaserMachine;

// The Wi-Fi link through ConnectActivity, NettyClient, mySSDP and the laser stand-in
@RunWith(RobolectricTestRunner.class)
public class WifiLinkTest {
    private LaserMachine laser;
    private ConnectActivity activity;

    @Before
    public void setUp() {
        laser = LaserMachine.start();
        laser.reset();
        Constants.currentLaserInfo = new LaserInfo();
        // SSDP searches go to this address.
        PrefUtil.getInstance().put("ssdpAddress", "127.0.0.1:1900");
        activity = Robolectric.buildActivity(ConnectActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        // SSDP state is static, so it is flagged stopped and closed after every test.
        mySSDP.isstop = true;
        mySSDP.closeSSDP();
        NettyClient netty = netty();
        netty.handleDisconnect();
        // Disconnecting finishes on another thread, so tearDown waits until the link reports down.
        waitFor(() -> !netty.getConnectStatus());
        Constants.IS_WIFI = true;
    }

    @Test
    public void typedIpConnects() {
        connect("127.0.0.1");
        // Connected: disconnect shows, connect hides, and the IP field is locked.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.disconnect_btn).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.connect_btn).getVisibility());
        assertFalse(activity.findViewById(R.id.connect_ip).isEnabled());
        assertEquals("127.0.0.1", netty().getHost());
    }

    @Test
    public void statusBringsPositionHome() {
        connect("127.0.0.1");
        // A relative jog of X10 Y5 at F600 from the starting position.
        netty().sendMsgToServer("$J=G91 X10 Y5 F600\n".getBytes(), null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();// takes over the handler
        TextView x = main.findViewById(R.id.home_x), y = main.findViewById(R.id.home_y);
        // Positions show three decimals, reaching 10.000 and 5.000 once a status report after the
        // jog arrives.
        waitFor(() -> x.getText().toString().equals("10.000") && y.getText().toString().equals("5.000"));
        assertEquals("0", ((TextView) main.findViewById(R.id.home_s)).getText().toString());
        // The last status is also kept in PrefUtil under currentStatus.
        assertEquals("IDLE", PrefUtil.getInstance().get("currentStatus", ""));
    }

    @Test
    public void disconnectRestoresViews() {
        connect("127.0.0.1");
        click(R.id.disconnect_btn);
        waitFor(() -> activity.getString(R.string.disconnect).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(netty().getConnectStatus());
        // Disconnecting clears the host to an empty string.
        assertEquals("", netty().getHost());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.connect_btn).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ssdp_search).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.disconnect_btn).getVisibility());
        assertTrue(activity.findViewById(R.id.connect_ip).isEnabled());
    }

    @Test
    public void nothingListeningFails() {
        // the stand-in binds 127.0.0.1 only, so nothing answers on 127.0.0.2:8080
        ((EditText) activity.findViewById(R.id.connect_ip)).setText("127.0.0.2");
        click(R.id.connect_btn);
        waitFor(() -> activity.getString(R.string.connectFail).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(netty().getConnectStatus());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.connect_btn).getVisibility());
    }

    @Test
    public void ssdpSearchListsOnceAndTapConnects() throws Exception {
        // the search goes to the stand-in at the ssdpAddress setting, 127.0.0.1:1900
        RecyclerView list = activity.findViewById(R.id.IP_list_recyclerView);
        click(R.id.ssdp_search);
        // Waits for the first SSDP answer to appear as a row.
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        Thread.sleep(300);
        // The sleep gives later answers time to arrive, and idleFor moves the main looper past the
        // end of the search, which enables the button again; a single row means repeated answers
        // from the same host are merged.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));// the search ends
        assertTrue(activity.findViewById(R.id.ssdp_search).isEnabled());
        assertEquals(1, list.getAdapter().getItemCount());
        // Without measure and layout the RecyclerView has no child views to tap.
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 800, 800);
        View row = list.getChildAt(0);
        assertEquals("127.0.0.1", ((TextView) row.findViewById(R.id.ip_addr)).getText().toString());
        row.performClick();
        NormalDialog dialog = (NormalDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) dialog.findViewById(R.id.dialog_title)).getText().toString().contains("127.0.0.1"));
        // dialog_other confirms the offered IP, which closes the dialog and connects.
        dialog.findViewById(R.id.dialog_other).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        waitFor(() -> activity.getString(R.string.connectSuccess).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(netty().getConnectStatus());
    }

    @Test
    public void bleModeRefusedWhileConnected() {
        connect("127.0.0.1");
        click(R.id.bleMode);
        // The switch is refused: IS_WIFI stays true and the Wi-Fi layout stays visible.
        assertTrue(Constants.IS_WIFI);
        assertEquals("请先断开连接", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.wifi_mode_layout).getVisibility());
    }

    @Test
    public void fileListingKeepsNcNames() {
        laser.putFile("/a.nc", "G0 X1\n".getBytes());
        laser.putFile("/b.txt", "x".getBytes());
        // Files in three kinds: a lowercase .nc, a .txt and an uppercase .NC.
        laser.putFile("/c.NC", "G0 Y1\n".getBytes());
        connect("127.0.0.1");
        // With isgettingFiles set, the reply to the next command is read as a file listing.
        PrefUtil.getInstance().put("isgettingFiles", true);
        netty().sendMsgToServer("[ESP210]\n".getBytes(), null);
        waitFor(() -> !PrefUtil.getInstance().get("currentFiles", "").isEmpty()); // written after isgettingFiles clears
        // a.nc and c.NC are kept, each followed by "#$", and b.txt is dropped, so the .nc match
        // ignores case.
        assertEquals("a.nc#$c.NC#$", PrefUtil.getInstance().get("currentFiles", ""));
    }

    @Test
    public void statusReportRules() {
        LaserInfo info = Constants.currentLaserInfo;
        // Worked: Run maps to PRINTING, MPos's first two values become x and y, the second FS
        // value 300 becomes power, and the third Ov value 120 becomes printing power.
        ToolUtil.getLaserInfoFromString("<Run|MPos:1.500,2.000,0.000|FS:600,300|Ov:100,100,120|SD:10.00,/a.nc>");
        assertEquals("PRINTING", info.getStatus());
        assertEquals("1.500", info.getxPos());
        assertEquals("2.000", info.getyPos());
        assertEquals("300", info.getPower());
        assertEquals("120", info.getPrintingPower());
        ToolUtil.getLaserInfoFromString("<Hold|MPos:1.500,2.000,0.000|FS:0,0|Ov:100,100,120>");
        assertEquals("PAUSE", info.getStatus());
        // Hold maps to PAUSE above; Jog is reported as IDLE here.
        ToolUtil.getLaserInfoFromString("<Jog|MPos:4.000,2.000,0.000|FS:600,0|Ov:100,100,120>");
        assertEquals("IDLE", info.getStatus());
        // a partial report or a reply changes nothing
        ToolUtil.getLaserInfoFromString("<Run|MPos:9.000,9.0");
        ToolUtil.getLaserInfoFromString("ok");
        assertEquals("IDLE", info.getStatus());
        assertEquals("4.000", info.getxPos());
        // real-time commands get no "ok"
        assertTrue(engraveUtils.CMDWithoutOK("?".getBytes()));
        assertTrue(engraveUtils.CMDWithoutOK("\u0018".getBytes()));
        assertTrue(engraveUtils.CMDWithoutOK("\u009A\u009C".getBytes()));
        // A line command such as $H waits for an "ok".
        assertFalse(engraveUtils.CMDWithoutOK("$H\n".getBytes()));
    }

    private NettyClient netty() {
        // Uses ConnectActivity's handler to get the link it works with.
        return NettyClient.getInstance(ConnectActivity.mMainHandler);
    }

    private void connect(String ip) {
        ((EditText) activity.findViewById(R.id.connect_ip)).setText(ip);
        click(R.id.connect_btn);
        // The connectSuccess toast is the sign that the link is up.
        waitFor(() -> activity.getString(R.string.connectSuccess).equals(ShadowToast.getTextOfLatestToast()));
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Idling runs the click's posted work before the test checks anything.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
