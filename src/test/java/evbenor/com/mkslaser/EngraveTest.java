package evbenor.com.mkslaser;

import static evbenor.com.mkslaser.TestWait.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import evbenor.com.mkslaser.Activitys.AboutActivity;
import evbenor.com.mkslaser.Activitys.LaserFileActivity;
import evbenor.com.mkslaser.Activitys.MainActivity;
import evbenor.com.mkslaser.Activitys.PrintingActivity;
import evbenor.com.mkslaser.Common.Constants;
import evbenor.com.mkslaser.Models.LaserInfo;
import evbenor.com.mkslaser.Utils.PrefUtil;
import evbenor.com.mkslaser.netty.NettyClient;
import laser.LaserMachine;

// Engrave a file from the machine's card, follow the job, and the About screen
@RunWith(RobolectricTestRunner.class)
public class EngraveTest {
    private LaserMachine laser;
    private MainActivity home;

    @Before
    public void setUp() {
        // Reset straight after start, so the two files put below go onto a machine in its starting
        // state.
        laser = LaserMachine.start();
        laser.reset();
        StringBuilder g = new StringBuilder();
        // Builds 60 lines, "G1 X0 S500" to "G1 X59 S500", so a run has enough steps for the
        // progress bar to be seen rising more than once.
        for (int i = 0; i < 60; i++) g.append("G1 X").append(i).append(" S500\n");
        laser.putFile("/a.nc", g.toString().getBytes());
        laser.putFile("/b.nc", g.toString().getBytes());
        // Written before MainActivity is built so the home screen reads them as it starts. ACCEPT
        // set to "true" keeps the disclaimer dialog away, so ShadowDialog's latest dialog is
        // always one a test opened itself.
        Constants.IS_WIFI = true;
        Constants.currentLaserInfo = new LaserInfo();
        PrefUtil.getInstance().put("ACCEPT", "true");
        home = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        // Disconnects and waits until the client reports itself closed, so the next test's
        // connect() starts from a closed connection.
        NettyClient net = NettyClient.getInstance(new Handler(Looper.getMainLooper()));
        net.handleDisconnect();
        waitFor(() -> !net.getConnectStatus());
        laser.reset();
    }

    private void connect() {
        NettyClient.getInstance(MainActivity.mMainHandler).connect("127.0.0.1", 8080);
        // The connection counts as ready only once the app's LaserInfo shows the status IDLE.
        waitFor(() -> "IDLE".equals(Constants.currentLaserInfo.getStatus()));
    }

    private <T extends Activity> T next(Activity from, Class<T> cls) {
        // Takes the newest started intent off the queue and checks its target, then builds the
        // activity from that same intent so its extras arrive.
        Intent i = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(cls, i).setup().get();
    }

    private void click(Activity a, int id) {
        // Idling the main looper runs the work the click posted before the caller asserts.
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void confirm() {
        // Presses the dialog_other button of the newest dialog, which these flows use as the
        // confirming choice; dialog_cancel is the other button.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_other).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    // engrave lists the card; a tap and a confirm runs the file
    private PrintingActivity startJob() {
        connect();
        click(home, R.id.grave_btn);
        LaserFileActivity files = next(home, LaserFileActivity.class);
        ListView list = files.findViewById(R.id.file_list);
        // The list fills later, after the card is read, so the test waits for both names before it
        // checks their order.
        waitFor(() -> list.getCount() == 2);
        assertEquals("a.nc", list.getItemAtPosition(0));
        assertEquals("b.nc", list.getItemAtPosition(1));
        // Taps position 1, which is b.nc; the dialog that follows is confirmed.
        list.performItemClick(null, 1, 0);
        shadowOf(Looper.getMainLooper()).idle();
        confirm();
        waitFor(() -> laser.getState().equals("Run"));
        // The machine must have received the run command for the chosen file.
        assertTrue(laser.getLastLines().contains("[ESP220]/b.nc"));
        return next(files, PrintingActivity.class);
    }

    @Test
    public void printingShowsProgressRisingPauseResumeAndStop() {
        PrintingActivity p = startJob();
        ProgressBar bar = p.findViewById(R.id.printing_bar);
        // first keeps one reading of the bar, and the second wait needs a higher one, so progress
        // has to rise at least twice.
        waitFor(() -> bar.getProgress() > 0);
        int first = bar.getProgress();
        waitFor(() -> bar.getProgress() > first);
        assertEquals("b.nc", text(p, R.id.printing_name));
        assertEquals("PRINTING", text(p, R.id.printing_status));

        click(p, R.id.pause_btn);
        // Each state change is awaited on both ends: the machine's Hold or Run and the screen's
        // PAUSE or PRINTING.
        waitFor(() -> laser.getState().equals("Hold") && text(p, R.id.printing_status).equals("PAUSE"));
        click(p, R.id.resume_btn);
        waitFor(() -> laser.getState().equals("Run") && text(p, R.id.printing_status).equals("PRINTING"));

        click(p, R.id.stop_btn); // cancel leaves the job running
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_cancel).performClick();
        // Checked at once with no wait, because click() has already idled the looper.
        assertEquals("Run", laser.getState());
        click(p, R.id.stop_btn);
        confirm();
        waitFor(() -> laser.getState().equals("Idle") && text(p, R.id.printing_status).equals("IDLE"));
    }

    @Test
    public void runningJobOffersThePrintingScreenOnHome() {
        connect();
        // Sends the run command straight to the machine, without the file screen, so only the home
        // screen can notice the job.
        NettyClient.getInstance(MainActivity.mMainHandler).sendMsgToServer("[ESP220]/a.nc\n".getBytes(), null);
        // The disclaimer is kept away in setUp, so any dialog seen here is the one the home screen
        // raised for the running job.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        TextView title = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_title);
        assertEquals(home.getString(R.string.gravingChange), title.getText().toString());
        confirm();
        assertEquals(PrintingActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void engraveWithoutConnectionSaysConnectFirst() {
        click(home, R.id.grave_btn);
        // With no connection, the engrave button toasts and starts nothing.
        assertEquals(home.getString(R.string.connectFirst), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(home).getNextStartedActivity());
        // Opening the file screen directly gives the same toast; a count of 2 means each attempt
        // toasted once.
        Robolectric.buildActivity(LaserFileActivity.class).setup();
        assertEquals(home.getString(R.string.connectFirst), ShadowToast.getTextOfLatestToast());
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void aboutShowsNameAndVersion() {
        click(home, R.id.about_option);
        AboutActivity about = next(home, AboutActivity.class);
        assertEquals(about.getString(R.string.app_name), text(about, R.id.about_name));
        // The version line is core_version formatted with "1.0".
        assertEquals(about.getString(R.string.core_version, "1.0"), text(about, R.id.about_version));
        click(about, R.id.re_back_btn);
        assertTrue(about.isFinishing());
    }
}
