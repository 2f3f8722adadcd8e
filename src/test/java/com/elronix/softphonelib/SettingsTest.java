/*
 * Robolectric tests for the settings screen PrefActivity and the advanced screen AdvActivity,
 * built on the AppTestBase helpers. Before each test, the settings are seeded as if the engine had
 * already loaded them. Each test opens a screen with open(), taps preferences by key with tap(),
 * and then checks stored prefs, SoftPhoneApplication's static flags, the activities started, or
 * the JSON the PBX received.
 */
package com.elronix.softphonelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.ListPreference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 36 to 39 and 42: the settings screen (PrefActivity) and the advanced settings (AdvActivity). */
@RunWith(AppTestRunner.class)
public class SettingsTest extends AppTestBase {

    /** The settings the engine has loaded (settings open only after that). */
    @Before
    public void loadedSettings() {
        // commit() writes synchronously, so the values are stored before any screen reads them.
        app.getPrefs().edit().putBoolean("CLI", false).putBoolean("DND", false).putString("dna_time", "30")
                .putString("ns_setting", "1").commit();
    }

    static <T extends Activity> T open(Class<T> c) {
        // setup() drives the activity through create, start and resume, so its preferences exist
        // by the time findPreference is called.
        return Robolectric.buildActivity(c).setup().get();
    }

    /** Rows that need the PBX are greyed out while not connected; taps are ignored without the engine. */
    @Test
    public void pbxRowsDisabledWhileNotConnected() {
        launch(true);
        PrefActivity p = open(PrefActivity.class);
        // The key is passed as the assertion message, so a failure names the row that stayed
        // enabled.
        for (String k : new String[]{"CLI", "DND", "dna_time", "forward_all", "forward_noans", "forward_busy", "ns_setting"})
            assertFalse(k, p.findPreference(k).isEnabled());
        assertEquals(app.getAppVersion(), p.findPreference("extn_setting").getSummary().toString());
        tap(p, "ringToneKey");
        // A null result means the ringtone tap started no picker.
        assertNull(shadowOf(p).getNextStartedActivity());
    }

    /** Connected: CLI and the NS choice are handed to the engine; the own number shows; rows open their screens. */
    @Test
    public void connectedRowsReachTheEngine() throws Exception {
        registered();
        // The screen must open only after the settings read from the PBX, or it would show the
        // seeded values.
        waitFor("settings read from the PBX", () -> !SoftPhoneApplication.bCheckSettings);
        PrefActivity p = open(PrefActivity.class);
        assertTrue(p.findPreference("extn_setting").getSummary().toString().contains("201"));
        tap(p, "CLI");    // on at the PBX
        // The default of true makes a missing key fail, so only a stored false passes.
        assertFalse(app.getPrefs().getBoolean("CLI", true));
        waitFor("CLI sent", () -> pbxGotJson("\"featureID\":208,\"value\":0"));    // the engine takes bSetCLI to the PBX
        tap(p, "ns_setting");
        // Item 2 is the third entry, which must store NS "2" and show "Weekend".
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        idle(100);
        assertEquals("2", app.getNS());
        assertEquals("Weekend", ((ListPreference) p.findPreference("ns_setting")).getEntry().toString());
        waitFor("NS sent", () -> pbxGotJson("\"featureID\":220,\"value\":2"));
        String[][] rows = {{"forward_all", "DivActivity"}, {"forward_noans", "DnaActivity"}, {"forward_busy", "DobActivity"}, {"advanced", "AdvActivity"}};
        for (String[] r : rows) {
            tap(p, r[0]);
            // r[0] as the message names the row whose screen did not open.
            assertEquals(r[0], "com.elronix.softphonelib." + r[1], shadowOf(p).getNextStartedActivity().getComponent().getClassName());
        }
        assertEquals(app.getString(R.string.connected), open(AdvActivity.class).findPreference("tcp_setting").getSummary().toString());
        tap(p, "logOut");
        // Log out hands its request to the started activity through the MDS_Prefs extra.
        assertEquals("logout", shadowOf(p).getNextStartedActivity().getStringExtra("MDS_Prefs"));
    }

    /** Job 37: the ringtone comes from the system picker; a new one rebuilds the channels, silent is "". */
    @Test
    public void ringtoneFromSystemPicker() {
        launch(true);
        startService();
        PrefActivity p = open(PrefActivity.class);
        tap(p, "ringToneKey");
        Intent pick = shadowOf(p).getNextStartedActivity();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, pick.getAction());
        // The picker is preselected with the current ring URI.
        assertEquals(Uri.parse(SoftPhoneApplication.ringUriPath), pick.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI));
        int n = SoftPhoneApplication.ringNotifNum;
        Uri tone = Uri.parse("content://media/internal/audio/media/7");
        shadowOf(p).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
        assertEquals(tone.toString(), app.getRingTone());
        // The old n is evaluated before the assignment, so the assertion compares old with new,
        // and n keeps the new number for the channel lookup.
        assertNotEquals(n, n = SoftPhoneApplication.ringNotifNum);
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("NOTIF_" + n + "d"));
        shadowOf(p).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
        // Picking the same tone again must not bump the channel number.
        assertEquals(n, SoftPhoneApplication.ringNotifNum);
        // A result without a picked URI means silent, which is stored as "".
        shadowOf(p).receiveResult(pick, Activity.RESULT_OK, new Intent());
        assertEquals("", app.getRingTone());
        assertEquals(app.getString(R.string.none), p.findPreference("ringToneKey").getSummary().toString());
    }

    /** Job 42: the blanker and Bluetooth switches set the runtime flags; the status rows say not connected. */
    @Test
    public void advancedSwitchesAndStatus() {
        launch(true);
        AdvActivity a = open(AdvActivity.class);
        for (String k : new String[]{"tcp_setting", "web_setting", "google_setting"})
            assertEquals(app.getString(R.string.notconnected), a.findPreference(k).getSummary().toString());
        tap(a, "ScreenEnabled03");
        assertFalse(SoftPhoneApplication.bScreenBlanker);
        tap(a, "BlueEnabled01");
        assertFalse(SoftPhoneApplication.bBlueEnabled);
    }

    /** Restore defaults resets the prefs and reloads; command 94 goes out only if encryption was off. */
    @Test
    public void restoreDefaults() {
        launch(true);
        // This first call empties the log of earlier commands, so the next call returns only what
        // the restore sends.
        commands();
        // Non-default values make each reset visible.
        app.getPrefs().edit().putInt("SwapMode", 2).putBoolean("stickymsn", true).putBoolean("ScreenEnabled03", false)
                .putString("ringTonePref", "").commit();
        // Both flags are cleared so that a true value later proves the restore set them.
        SoftPhoneApplication.bCheckGroups = SoftPhoneApplication.bCheckMissedCalls = false;
        AdvActivity a = open(AdvActivity.class);
        tap(a, "defaultId");
        assertEquals("Default Settings", toast());
        assertEquals("94", commands());
        assertTrue(app.getEncrypt());
        assertEquals(0, app.getSwapMode());
        assertFalse(app.getPrefs().getBoolean("stickymsn", true));
        assertTrue(app.getScreenEnabled());
        assertEquals(SoftPhoneApplication.ringUriPath, app.getRingTone());
        assertTrue(SoftPhoneApplication.bCheckGroups && SoftPhoneApplication.bCheckMissedCalls);
        // The restore restarts AdvActivity.
        assertEquals(AdvActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        tap(a, "defaultId");
        // Encryption is on after the first restore, so command 94 is not sent again.
        assertEquals("", commands());
    }
}
