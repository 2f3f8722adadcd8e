package com.elronix.softphonelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import dialog.SoftphoneDialog;

/** Jobs 9, 22, 23, 36: the options menu (ids 11 exit, 12 help, 14 DND, 100 settings). */
@RunWith(AppTestRunner.class)
public class OptionsMenuTest extends AppTestBase {

    Menu menu() {
        RoboMenu m = new RoboMenu(act);
        act.onCreateOptionsMenu(m);
        return m;
    }

    /** Not connected: DND is greyed out; help opens the help page. */
    @Test
    public void menuWhileNotConnected() {
        launch(true);
        Menu m = menu();
        assertEquals(5, m.size());
        assertFalse(m.findItem(14).isEnabled());
        assertTrue(m.findItem(100).isEnabled());
        shadowOf(act).clickMenuItem(12);
        Intent i = nextStarted();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals(app.getString(R.string.mds_help_url), i.getDataString());
    }

    /** Job 9: Back on the main screen only hides the app; exit asks first: "No" keeps it, "Yes" tells the engine and closes. */
    @Test
    public void exitAsksForConfirmation() {
        launch(true);
        commands();
        act.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle(1000);
        assertFalse(act.isFinishing());
        shadowOf(act).clickMenuItem(11);
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.exit_msg), shadowOf(d).getMessage().toString());
        press(d, DialogInterface.BUTTON_NEGATIVE);
        idle(1000);
        assertFalse(act.isFinishing());
        shadowOf(act).clickMenuItem(11);
        press((AlertDialog) ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("a0", commands());
        idle(600);
        assertTrue(act.isFinishing());
    }

    /** Job 22: connected, DND toggles with a toast and stays greyed out while the engine sets it. */
    @Test
    public void dndToggleWhileConnected() throws Exception {
        registered();
        assertTrue(menu().findItem(14).isEnabled());
        shadowOf(act).clickMenuItem(14);
        assertTrue(app.getPrefs().getBoolean("DND", false));
        assertEquals(app.getString(R.string.enabled), toast());
        assertTrue(SoftphoneDialog.bSetDND);
        assertFalse(menu().findItem(14).isEnabled());
        waitFor("set at the PBX", () -> !SoftphoneDialog.bSetDND && !SoftphoneDialog.bGetDND);
        shadowOf(act).clickMenuItem(14);
        assertFalse(SoftPhoneApplication.bDND);
        assertEquals(app.getString(R.string.disabled), toast());
    }

    /** Job 36: settings wait (spinner) until the engine has loaded settings and groups, then open PrefActivity; Back cancels the wait. */
    @Test
    public void settingsOpenOnceLoaded() throws Exception {
        registered();
        shadowOf(act).clickMenuItem(100);
        View spinner = act.findViewById(R.id.progressBar0);
        assertEquals(View.VISIBLE, spinner.getVisibility());
        act.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        waitFor("loaded", () -> !SoftPhoneApplication.bCheckSettings && !SoftPhoneApplication.bCheckGroups);
        idle(1000);
        assertEquals(null, nextStarted());
        shadowOf(act).clickMenuItem(100);
        waitFor("settings open", () -> shadowOf(act).peekNextStartedActivity() != null);
        assertEquals(PrefActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals(null, SoftphoneDialog.sGroupModeNumber);
        assertEquals(View.GONE, spinner.getVisibility());
    }

    /** Opening the settings of an account with the default no-answer time (bob, 30 s) opens nothing more and sends nothing. */
    @Test
    public void settingsOpenWriteNothing() throws Exception {
        app.getPrefs().edit().putString("regname", "bob").putString("regpin", "5678").commit();
        registered();
        waitFor("loaded", () -> !SoftPhoneApplication.bCheckSettings && !SoftPhoneApplication.bCheckGroups);
        shadowOf(act).clickMenuItem(100);
        waitFor("settings open", () -> shadowOf(act).peekNextStartedActivity() != null);
        Robolectric.buildActivity(PrefActivity.class, nextStarted()).setup();
        Thread.sleep(1000);
        idle(1000);
        assertEquals(null, nextStarted());
        assertFalse(pbxGotJson("\"jsonCommand\":15,") || pbxGotJson("\"jsonCommand\":44,"));
    }
}
