/*
 * Builds MainActivity against the MKSLASER shared preferences and works the disclaimer AlertDialog
 * through ShadowDialog, checking the stored ACCEPT and LANGUAGE values. The disclaimer tests press
 * each of the three buttons and check whether a new dialog comes on resume. The language tests
 * store a choice before the activity is built, some under a Chinese system locale set by @Config,
 * and read the engrave button's label.
 */
package evbenor.com.mkslaser;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import evbenor.com.mkslaser.Activitys.DisclaimerActivity;
import evbenor.com.mkslaser.Activitys.MainActivity;

// The home screen, its disclaimer and its language
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    /**
     * The preferences the tests read and seed; ACCEPT and LANGUAGE are both kept here.
     */
    private final SharedPreferences sp = RuntimeEnvironment.getApplication().getSharedPreferences("MKSLASER", Context.MODE_PRIVATE);

    private ActivityController<MainActivity> home() {
        // setup() runs the activity up to resumed; idling then shows any dialog that resume
        // posted.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return c;
    }

    private void press(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(MainActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void agreeIsStoredAndTheDisclaimerStaysAway() {
        ActivityController<MainActivity> c = home();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(d.isShowing());
        assertEquals("true", sp.getString("ACCEPT", ""));
        // After agreeing, a pause and resume leaves d as the latest dialog, so no new disclaimer
        // was shown.
        c.pause().resume();
        assertSame(d, ShadowDialog.getLatestDialog());
    }

    @Test
    public void disclaimerShowsOnEveryResumeUntilAgreed() {
        ActivityController<MainActivity> c = home();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // While the disclaimer is open, resuming must not stack a second one on top.
        c.pause().resume();
        assertSame(d, ShadowDialog.getLatestDialog());// still open: none on top of it
        press(DialogInterface.BUTTON_NEUTRAL);// read, then come back
        // After "read" closes it without agreeing, the next resume shows a new dialog.
        c.pause().resume();
        assertNotSame(d, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void disagreeClosesTheApp() {
        ActivityController<MainActivity> c = home();
        // Disagreeing stores "false" and finishes the home screen.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(c.get().isFinishing());
        assertEquals("false", sp.getString("ACCEPT", ""));
    }

    @Test
    public void readOpensTheWholeDisclaimerAndBackReturns() {
        MainActivity a = home().get();
        press(DialogInterface.BUTTON_NEUTRAL);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(DisclaimerActivity.class.getName(), next.getComponent().getClassName());
        DisclaimerActivity d = Robolectric.buildActivity(DisclaimerActivity.class, next).setup().get();
        String all = ((TextView) d.findViewById(R.id.tv_disclaimer_intro)).getText().toString();
        // The full text must hold parts 1, 23 and 100 of the disclaimer.
        for (int id : new int[]{R.string.disclaimer_1, R.string.disclaimer_100, R.string.disclaimer_23}) assertTrue(all.contains(d.getString(id)));
        d.findViewById(R.id.re_back_btn).performClick();
        assertTrue(d.isFinishing());
        // Back closes only the disclaimer screen; home stays open.
        assertFalse(a.isFinishing());
    }

    @Test
    public void chineseChoiceGivesChineseTexts() {
        // Committed before the activity is built, so the choice is there when the screen reads it.
        sp.edit().putString("LANGUAGE", "zh").commit();
        MainActivity a = home().get();
        assertEquals("雕刻", text(a, R.id.grave_btn));
        assertEquals("zh", sp.getString("LANGUAGE", ""));
    }

    @Test
    @Config(qualifiers = "zh")
    public void englishChoiceOverridesAChineseSystem() {
        sp.edit().putString("LANGUAGE", "en").commit();
        // A stored "en" beats the Chinese system locale.
        assertEquals("Engrave", text(home().get(), R.id.grave_btn));
        assertEquals("en", sp.getString("LANGUAGE", ""));
    }

    @Test
    @Config(qualifiers = "zh")
    public void noChoiceFollowsTheSystemAndStoresAuto() {
        assertEquals("雕刻", text(home().get(), R.id.grave_btn));
        // With no stored choice, the system locale decides and "auto" is written back.
        assertEquals("auto", sp.getString("LANGUAGE", ""));
    }
}
