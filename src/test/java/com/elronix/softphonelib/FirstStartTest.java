package com.elronix.softphonelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;

/** Jobs 3 and 8: the permissions asked at first start, then the battery, background and SIM checks. */
@RunWith(AppTestRunner.class)
public class FirstStartTest extends AppTestBase {

    /** Answers the permission request the activity made last, as the system delivers it. */
    void answer(int expectCode, int perm, boolean grant) {
        assertEquals(expectCode, shadowOf(act).getLastRequestedPermission().requestCode);
        if (grant) shadowOf(app).grantPermissions(PERMS[perm]);
        else shadowOf(app).denyPermissions(PERMS[perm]);
        act.onRequestPermissionsResult(expectCode, new String[]{PERMS[perm]},
                new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        idle(100);
    }

    /** Job 3: contacts, microphone, phone state and notifications are asked in turn; then the tabs. */
    @Test
    public void permissionsAskedInTurnThenMainTabs() {
        launch(false);
        answer(1005, 0, true);
        answer(1006, 1, true);
        answer(1007, 2, true);
        assertEquals(4, SoftPhoneActivity.iConnectionState);
        answer(1008, 3, true);
        assertEquals(5, SoftPhoneActivity.iConnectionState);
        assertEquals(R.layout.white_main_keypad, SoftPhoneActivity.iLastView);
    }

    /** A denial with rationale shows the exit screen; its button closes the app. */
    @Test
    public void denialWithRationaleOffersExit() {
        exitAfterMicrophoneDenied();
        assertTrue(act.isFinishing());
    }

    /** The microphone denied with rationale: the exit screen, and its button tapped. */
    private void exitAfterMicrophoneDenied() {
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(PERMS[1], true);
        shadowOf(app).grantPermissions(PERMS[0]);
        launch(false);
        answer(1006, 1, false);
        assertEquals(R.layout.permissions, SoftPhoneActivity.iLastView);
        click(R.id.exitButton);
        idle(500);
    }

    /** Opened again in the same process after the exit screen closed it, the app restarts (the exit stopped the phone service),
     *  handing on what opened it: here a call notification's Answer. */
    @Test
    public void reopenedAfterExitRestarts() {
        exitAfterMicrophoneDenied();
        ctl.pause().stop().destroy();
        // the process's end is kept from ending the tests' process, as the start does
        boolean[] exited = {false};
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission p) {
                if (p.getName().startsWith("exitVM")) {
                    exited[0] = true;
                    throw new SecurityException("the app ends its process");
                }
            }
        });
        try {
            act = Robolectric.buildActivity(SoftPhoneActivity.class,
                    new Intent(app, SoftPhoneActivity.class).setAction("Positive").putExtra("MDS_IncomFire", "Positive")).setup().get();
        } finally {
            System.setSecurityManager(null);
        }
        assertTrue(exited[0]);
        assertTrue(act.isFinishing());
        Intent restart = nextStarted();
        assertEquals(SoftPhoneActivity.class.getName(), restart.getComponent().getClassName());
        assertEquals("Positive", restart.getStringExtra("MDS_IncomFire"));
    }

    /** A denial without rationale is asked once more; refused again, the button opens the app's settings. */
    @Test
    public void permanentDenialOpensAppSettings() {
        launch(false);
        answer(1005, 0, false);
        answer(2005, 0, false);
        assertEquals(R.layout.permissions2, SoftPhoneActivity.iLastView);
        click(R.id.settingsButton);
        Intent i = nextStarted();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, i.getAction());
        assertEquals("package:" + app.getPackageName(), i.getDataString());
        idle(1500);
        assertTrue(act.isFinishing());
    }

    /** An unknown request code closes the app after half a second. */
    @Test
    public void unknownPermissionCodeExits() {
        launch(true);
        act.onRequestPermissionsResult(1234, new String[0], new int[0]);
        idle(600);
        assertTrue(act.isFinishing());
    }

    /** Job 8: not battery-whitelisted, the battery screen pauses the connection until the system screen whitelists the app. */
    @Test
    public void batteryScreenUntilWhitelisted() {
        PowerManager pm = app.getSystemService(PowerManager.class);
        shadowOf(pm).setIgnoringBatteryOptimizations(app.getPackageName(), false);
        launch(true);
        assertEquals(R.layout.batteryops, SoftPhoneActivity.iLastDisplay);
        assertTrue(SoftPhoneApplication.bPauseConnection);
        assertEquals(app.getString(R.string.completed), ((Button) act.findViewById(R.id.appSelectButton2)).getText().toString());
        click(R.id.appSelectButton1);
        Intent i = nextStarted();
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, i.getAction());
        shadowOf(pm).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        shadowOf(act).receiveResult(i, Activity.RESULT_OK, null);
        idle(200);
        assertEquals(-1, SoftPhoneActivity.iLastDisplay);
        ctl.pause().windowFocusChanged(false).resume().windowFocusChanged(true);
        idle(200);
        assertFalse(SoftPhoneApplication.bPauseConnection);
    }

    /** A Samsung phone is also sent to the device-care app once (RAM check), even when whitelisted. */
    @Test
    public void samsungRamCheckOnce() {
        ShadowBuild.setManufacturer("samsung");
        launch(true);
        assertEquals(R.layout.batteryops, SoftPhoneActivity.iLastDisplay);
        assertEquals(app.getString(R.string.completed), ((Button) act.findViewById(R.id.appSelectButton1)).getText().toString());
        assertEquals(app.getString(R.string.setnow), ((Button) act.findViewById(R.id.appSelectButton2)).getText().toString());
        click(R.id.appSelectButton2);
        Intent i = nextStarted();
        assertEquals("com.samsung.android.lool", i.getPackage());
        assertFalse(app.getBattRamChk());
        shadowOf(act).receiveResult(i, Activity.RESULT_OK, null);
        assertEquals(app.getString(R.string.completed), ((Button) act.findViewById(R.id.appSelectButton2)).getText().toString());
        idle(200);
        assertEquals(-1, SoftPhoneActivity.iLastDisplay);
    }

    /** "Ignore" on the battery screen is remembered and resumes the connection. */
    @Test
    public void batteryIgnoreIsRemembered() {
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), false);
        launch(true);
        click(R.id.appSelectButton3);
        assertTrue(app.getBattIgnoreChk());
        assertFalse(SoftPhoneApplication.bPauseConnection);
        assertEquals(-1, SoftPhoneActivity.iLastDisplay);
    }

    /** A background-restricted app is asked to open its settings. */
    @Test
    public void backgroundRestrictedAsksForSettings() {
        shadowOf(app.getSystemService(ActivityManager.class)).setBackgroundRestricted(true);
        launch(true);
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.askBackground), shadowOf(d).getMessage().toString());
        press(d, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, nextStarted().getAction());
        assertEquals(1, app.getResCounter());
    }

    /** The data-restriction and SIM notices come only at every 20th check (count 10, 30, ...). */
    @Test
    public void dataAndSimNoticesEveryTwentiethCheck() {
        shadowOf(app.getSystemService(ConnectivityManager.class)).setRestrictBackgroundStatus(ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED);
        app.setResCounter(9);
        launch(true);
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
        ctl.pause().windowFocusChanged(false).resume().windowFocusChanged(true);
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.askBackgroundData), shadowOf(d).getMessage().toString());
        press(d, DialogInterface.BUTTON_POSITIVE);
        assertEquals("android.settings.IGNORE_BACKGROUND_DATA_RESTRICTIONS_SETTINGS", nextStarted().getAction());

        shadowOf(app.getSystemService(ConnectivityManager.class)).setRestrictBackgroundStatus(ConnectivityManager.RESTRICT_BACKGROUND_STATUS_DISABLED);
        SoftPhoneApplication.simState = TelephonyManager.SIM_STATE_ABSENT;
        app.setResCounter(30);
        ctl.pause().windowFocusChanged(false).resume().windowFocusChanged(true);
        d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.askSimcard), shadowOf(d).getMessage().toString());
        assertEquals(31, app.getResCounter());
    }
}
