/*
 * Runs the app interactively: main() runs this class's single test under JUnit so Robolectric sets
 * up the app, and run() starts the LaserMachine, opens MainActivity and reads one command per line
 * from standard input. command() acts on the showing dialog or the top screen. settle() then idles
 * the main looper and follows activities started or finished, using a stack of ActivityControllers
 * and a parallel stack of request codes so each result returns to the screen that asked. After
 * each step it prints the screen, any dialog, a new toast and the visible texts.
 */
package evbenor.com.mkslaser;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.content.*;
import android.content.pm.*;
import android.graphics.*;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.*;
import android.widget.*;

import org.junit.Test;
import org.junit.runner.*;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;

import java.io.*;
import java.nio.file.Files;
import java.util.*;

import evbenor.com.mkslaser.Activitys.MainActivity;
import evbenor.com.mkslaser.Service.SliceService;
import evbenor.com.mkslaser.Utils.PrefUtil;

/** The start: the app under Robolectric with the laser stand-in, driven by commands on stdin (README). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h720dp")
public class Start {
    public static void main(String[] args) {
        Result r = JUnitCore.runClasses(Start.class);
        // Each failure's trace is printed first; the exit status is 0 only if the test passed.
        r.getFailures().forEach(f -> p(f.getTrace()));
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    /**
     * The head is the top screen; each entry pairs with the entry at the same depth in codes.
     */
    private final Deque<ActivityController<?>> stack = new ArrayDeque<>();
    /**
     * -1 marks a screen that was not started for a result.
     */
    private final Deque<Integer> codes = new ArrayDeque<>(); // request codes
    /**
     * pending holds the last request that left the app, and pick answers it with pendingCode.
     */
    private Intent pending; // camera/album request
    /**
     * toasts is the toast count already printed, so settle reports only a new toast.
     */
    private int pendingCode, toasts;

    @Test
    public void run() throws Exception {
        // Both the discovery address and the IP point at the local host where the LaserMachine
        // listens.
        PrefUtil.getInstance().put("ssdpAddress", "127.0.0.1:1900");
        PrefUtil.getInstance().put("ipAddress", "127.0.0.1");
        laser.LaserMachine.start();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES);
        ResolveInfo camera = new ResolveInfo(); // the phone's camera app, answered by pick
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera";
        camera.activityInfo.name = "camera.Camera";
        // A resolver for ACTION_IMAGE_CAPTURE lets the app find a camera app; settle then catches
        // its start as an outside request.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SliceService.class),
                Robolectric.buildService(SliceService.class).create().get().onBind(null));
        open(new Intent(app, MainActivity.class), -1);
        // Settling first lets the first screen's link work show before any command is read.
        settle(300);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        // The loop ends on "quit", at end of input, or when every screen has closed.
        for (String line; !stack.isEmpty() && (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
            // Splitting into at most three parts keeps the text of "type <id> <text>" and swipe's
            // four numbers whole in w[2].
            String[] w = line.trim().split(" ", 3);
            // A failing command prints "! " and the exception, and the loop goes on.
            try { command(w); } catch (Exception e) { p("! " + e); }
            // "wait N" settles for N ms; every other command settles for 300 ms.
            settle(w[0].equals("wait") ? Integer.parseInt(w[1]) : 300);
        }
    }

    private void command(String[] w) throws Exception {
        Activity a = top();
        Dialog d = dialog();
        View root = a.getWindow().getDecorView();
        switch (w[0]) {
            case "click":
                // "click <id> <n>" is rejoined so find picks the n-th view with that id.
                View v = find(w.length > 2 ? w[1] + " " + w[2] : w[1]);
                // Climbs from the view until something takes the click: a list row through its
                // AdapterView's performItemClick, otherwise the first clickable view whose
                // performClick returns true, so a tap on a label inside a button reaches the
                // button.
                for (View p = v; p != null; p = p.getParent() instanceof View ? (View) p.getParent() : null) {
                    AdapterView<?> av = p.getParent() instanceof AdapterView ? (AdapterView<?>) p.getParent() : null;
                    if (av != null ? av.performItemClick(p, av.getPositionForView(p), 0) : p.isClickable() && p.performClick()) break;
                }
                // With no view found, the name is tried as a menu item id.
                if (v == null && !shadowOf(a).clickMenuItem(a.getResources().getIdentifier(w[1], "id", a.getPackageName())))
                    p("! no view " + w[1]);
                break;
            case "type": ((TextView) find(w[1])).setText(w.length > 2 ? w[2] : ""); break;
            case "back":
                // While a dialog shows, back cancels it only if it is cancelable and otherwise
                // does nothing.
                if (d == null) a.onBackPressed();
                else if (shadowOf(d).isCancelable()) d.cancel();
                break;
            case "pick":
                Intent data = null;
                // A camera request carries EXTRA_OUTPUT, so the file's bytes are written there and
                // no data is returned; an album request instead gets the file URI as data.
                Uri out = pending.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
                if (out == null) data = new Intent().setData(Uri.fromFile(new File(w[1])));
                else try (OutputStream o = a.getContentResolver().openOutputStream(out)) {
                    o.write(Files.readAllBytes(new File(w[1]).toPath()));
                }
                shadowOf(a).callOnActivityResult(pendingCode, Activity.RESULT_OK, data);
                break;
            case "shot":
                // The screen is drawn at its laid-out size, set by the w400dp-h720dp qualifier.
                Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas c = new Canvas(b);
                // Ends drawable transitions so the image shows final states.
                root.jumpDrawablesToCurrentState();
                root.draw(c);
                if (d != null) { // the dialog centred over the dimmed screen
                    View dv = d.getWindow().getDecorView();
                    c.drawColor(0x66000000);
                    // Example: a 300x200 dialog over the 400x720 screen is drawn from (50, 260).
                    c.translate((root.getWidth() - dv.getWidth()) / 2f, (root.getHeight() - dv.getHeight()) / 2f);
                    dv.draw(c);
                }
                try (FileOutputStream o = new FileOutputStream(w[1])) { b.compress(Bitmap.CompressFormat.PNG, 100, o); }
                break;
            case "swipe": // swipe <id> x0 y0 x1 y1: a finger stroke across a view, in its pixels
                View sv = find(w[1]);
                float[] f = new float[4];
                String[] xy = w[2].split(" ");
                for (int i = 0; i < 4; i++) f[i] = Float.parseFloat(xy[i]);
                // Twelve events 10 ms apart: DOWN at the start, MOVE at steps 1 to 10, and UP,
                // which repeats the end point because k is capped at 1. From (0,0) to (100,50),
                // step 5 lands on (50,25).
                for (int i = 0; i <= 11; i++) {
                    int act = i == 0 ? MotionEvent.ACTION_DOWN : i == 11 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
                    float k = Math.min(i, 10) / 10f;
                    sv.dispatchTouchEvent(MotionEvent.obtain(0, i * 10, act, f[0] + (f[2] - f[0]) * k, f[1] + (f[3] - f[1]) * k, 0));
                }
                break;
            case "wait": break;
            default: p("! commands: click type swipe back wait pick shot quit");
        }
    }

    /**
     * push and peek both work at the deque's head, so this is the screen opened last.
     */
    private Activity top() { return (Activity) stack.peek().get(); }

    private Dialog dialog() {
        // reduce keeps the last dialog that is still showing, which is the most recent one.
        return ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).reduce((x, y) -> y).orElse(null);
    }

    private static void p(Object o) { System.out.println(o); }

    @SuppressWarnings("unchecked")
    private void open(Intent intent, int code) throws Exception {
        // setup() runs create, start and resume on the class named by the intent's component.
        stack.push(Robolectric.buildActivity((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup());
        codes.push(code);
    }

    private void close(boolean back) {
        // Pops and destroys the top screen. With back true and a screen below, that screen is
        // restarted, gets the closed screen's result if it asked for one, then resumed; with back
        // false the caller opens the next screen instead.
        ActivityController<?> c = stack.pop();
        ShadowActivity done = shadowOf((Activity) c.get());
        int code = codes.pop();
        c.pause().stop().destroy();
        if (!back || stack.isEmpty()) return;
        stack.peek().restart();
        if (code >= 0) shadowOf(top()).callOnActivityResult(code, done.getResultCode(), done.getResultIntent());
        stack.peek().resume();
    }

    /** Idles the main looper while the links work, follows screens started and finished, prints. */
    private void settle(int ms) throws Exception {
        // Runs in 50 ms steps and stops only when a pass finds no screen change after the time is
        // up.
        for (long end = System.currentTimeMillis() + ms; ; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (stack.isEmpty()) { p("== app closed"); return; }
            Activity a = top();
            Intent next = shadowOf(a).getNextStartedActivity();
            if (next != null) {
                ShadowActivity.IntentForResult r = shadowOf(a).peekNextStartedActivityForResult();
                // The started intent counts as for-result only if it matches the head of the
                // for-result queue; that entry is then consumed and its request code kept.
                int code = r != null && r.intent.filterEquals(next) ? shadowOf(a).getNextStartedActivityForResult().requestCode : -1;
                if (next.getComponent() == null) { // camera or album: answered by pick
                    p("-> outside the app: " + next);
                    pending = next;
                    pendingCode = code;
                } else {
                    // A screen that finishes while starting another closes with no result;
                    // otherwise it is paused and stopped under the new one.
                    if (a.isFinishing()) close(false);
                    else stack.peek().pause().stop();
                    open(next, code);
                }
            } else if (a.isFinishing()) close(true);
            else if (System.currentTimeMillis() > end) break;
        }
        p("== " + top().getClass().getSimpleName());
        if (dialog() != null) p("dialog: " + texts(dialog().getWindow().getDecorView()));
        if (ShadowToast.shownToastCount() > toasts) p("toast: " + ShadowToast.getTextOfLatestToast());
        toasts = ShadowToast.shownToastCount();
        p(texts(top().getWindow().getDecorView()));
    }

    private List<View> shown(View v, List<View> l) {
        // Depth first, parent before children; the children of a view that is not shown are
        // skipped.
        if (v.isShown()) l.add(v);
        for (int i = 0; v.isShown() && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            shown(((ViewGroup) v).getChildAt(i), l);
        return l;
    }

    private String texts(View root) {
        StringBuilder sb = new StringBuilder();
        for (View v : shown(root, new ArrayList<>())) if (v instanceof TextView && ((TextView) v).length() > 0) {
            // Only ids above 0x7f000000 are printed, as "#name"; buttons are bracketed and entries
            // are joined by " | ".
            String t = (v.getId() > 0x7f000000 ? "#" + v.getResources().getResourceEntryName(v.getId()) + " " : "")
                    + ((TextView) v).getText().toString().replace('\n', ' ');
            sb.append(v instanceof Button ? "[" + t + "]" : t).append(" | ");
        }
        return sb.toString();
    }

    /** A view of the showing dialog, or else of the screen: "<id> [n-th]" or its text. */
    private View find(String name) {
        // The showing dialog is searched instead of the screen.
        List<View> l = shown((dialog() != null ? dialog().getWindow() : top().getWindow()).getDecorView(), new ArrayList<>());
        String[] w = name.split(" ");
        // n counts down through the id matches, so "ok 2" returns the second view with id ok.
        int n = w.length == 2 && w[1].matches("\\d+") ? Integer.parseInt(w[1]) : 1;
        int id = top().getResources().getIdentifier(w[0], "id", top().getPackageName());
        for (View v : l) if (id != 0 && v.getId() == id && --n == 0) return v;
        // The text fallback compares the whole name, trimmed and ignoring case.
        for (View v : l) if (v instanceof TextView && ((TextView) v).getText().toString().trim().equalsIgnoreCase(name)) return v;
        return null;
    }
}
