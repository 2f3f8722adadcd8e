package com.elronix.softphonelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import dialog.SoftphoneDialog;

/** Jobs 50, 51 and the emergency numbers: codes typed on the keypad and handled by makeCall. */
@RunWith(AppTestRunner.class)
public class DialCodesTest extends AppTestBase {

    @Before
    public void keypad() {
        launch(true);
        commands();
    }

    /** Job 50: #0# turns debug on, #1#..#9# add their logs, #00# turns all off; each is stored and toasted. */
    @Test
    public void loggingCodes() {
        dial("#0#");
        assertEquals("Debug enabled", toast());
        assertTrue(app.getPrefs().getBoolean("blog_01", false));
        assertTrue(SoftPhoneApplication.bRtpLog);
        assertEquals(-1, SoftPhoneActivity.iLastDisplay);
        dial("#3#");
        assertTrue(app.getPrefs().getBoolean("blog3_01", false));
        dial("#6#");
        assertTrue(SoftPhoneApplication.bRtpLog1);
        dial("#9#");
        assertEquals("BT enabled", toast());
        assertFalse(SoftPhoneApplication.bRtpLog || SoftPhoneApplication.bRtpLog1);
        dial("#00#");
        assertEquals("ALL Debug disabled", toast());
        assertFalse(app.getPrefs().getBoolean("blog_01", true) || app.getPrefs().getBoolean("blog3_01", true));
        assertEquals("", commands());
    }

    /** ### lists the codes, #637# shows the account, #127# sends the log; #12x sends it, and dials only when connected. */
    @Test
    public void infoAndSendLogCodes() {
        dial("###");
        assertEquals(5, ShadowToast.shownToastCount());
        dial("#637#");
        assertTrue(ShadowToast.showedToast("url: 127.0.0.1\nreg: alice"));
        dial("#127#");
        assertTrue(SoftphoneDialog.bSendLog);
        assertEquals("117", commands());
        assertEquals("Logfile sent", toast());
        dial("#1205");
        assertEquals("117", commands());        // not connected: the log goes, the number does not
        assertEquals(app.getString(R.string.no_wifi), toast());
    }

    /** Job 51: *#10*# / *#11*# switch encryption (command 94 only on a change), *#2X*# the audio mode, *#*# lists them. */
    @Test
    public void encryptionAndAudioModeCodes() {
        dial("*#11*#");
        assertTrue(app.getEncrypt());
        assertEquals("94", commands());
        dial("*#11*#");
        assertEquals("", commands());
        dial("*#10*#");
        assertEquals("Encryption Disabled", toast());
        assertFalse(app.getEncrypt());
        assertEquals("94", commands());
        dial("*#22*#");
        assertEquals("Audio Mode 2", toast());
        assertEquals(2, app.getSwapMode());
        dial("*#*#");
        assertTrue(toast().contains("Disable Encryption *\n*#11*#. Enable Encryption\n*#2X*#. Audio Mode (spkr/mic/both) (2)"));
        dial("*#25*#");
        assertEquals("Audio Mode default", toast());
        assertEquals(0, app.getSwapMode());
        dial("*#0*#");
        assertEquals("Default Settings", toast());
        assertTrue(app.getEncrypt());
        assertEquals("94", commands());
    }

    /** An emergency number is handed to the system dialler, not back to the app; nothing goes to the PBX. */
    @Test
    public void emergencyNumberGoesToSystemDialler() {
        dial("112");
        Intent i = nextStarted();
        assertEquals(Intent.ACTION_DIAL, i.getAction());
        assertEquals("tel:112", i.getDataString());
        assertTrue(app.getPackageManager().queryIntentActivities(i, 0).isEmpty());
        assertFalse(app.getPackageManager().queryIntentActivities(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("tel:112")), 0).isEmpty());
        assertEquals("", commands());
    }
}
