package com.elronix.softphonelib;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import dialog.SoftphoneDialog;
import pbx.PbxStandIn;

/**
 * A provisioned app (settings ipaddrs1/regname/regpin pointing at loopback) started as Android
 * starts it. The statics of the app's classes are put back after each test, as a new process
 * would have them.
 */
public abstract class AppJobTest {
    static final String[] PERMS = {Manifest.permission.READ_CONTACTS, Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.POST_NOTIFICATIONS};
    SoftPhoneApplication app;
    ActivityController<SoftPhoneActivity> ctl;
    SoftPhoneActivity act;
    ServiceController<SoftPhoneService> svc;
    PbxStandIn pbx;

    @Before
    public void provision() throws Exception {
        FreshStatics.keep();
        app = SoftPhoneApplication.getAppContext();
        app.prefs.edit().putString("ipaddrs1", "127.0.0.1").putString("regname", "alice")
                .putString("regpin", "1234").putBoolean("Encrypt", false).commit();
        SoftPhoneApplication.bIsEncrypt = false;
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
    }

    @After
    public void restore() throws Exception {
        if (svc != null) svc.destroy();
        if (pbx != null) pbx.stop();
        FreshStatics.restore();
    }


    /** Launches the main activity; with all permissions granted it reaches the main tabs. */
    SoftPhoneActivity launch(boolean granted) {
        if (granted) shadowOf(app).grantPermissions(PERMS);
        ctl = Robolectric.buildActivity(SoftPhoneActivity.class).setup();
        ctl.windowFocusChanged(true);
        idle(200);
        return act = ctl.get();
    }

    /** Starts the phone service the activity asks for, which creates the engine. */
    void startService() {
        Intent started = null;
        for (int i = 0; i < 40 && started == null; i++) {
            idle(100);
            started = shadowOf(app).getNextStartedService();
        }
        svc = Robolectric.buildService(SoftPhoneService.class, started).create().startCommand(0, 1);
    }

    /** The app started against the PBX stand-in on loopback, registered as alice. */
    SoftPhoneActivity registered() throws Exception {
        for (int i = 0; pbx == null; i++)    // the port is fixed; other test runs on this machine may hold it a while
            try { pbx = PbxStandIn.start(SoftphoneDialog.PBX_PORT, "stubs/pbx/accounts.txt"); }
            catch (java.net.BindException e) { if (i == 300) throw e; Thread.sleep(200); }
        launch(true);
        startService();
        waitFor("registered", () -> SoftphoneDialog.bPbxSocketConnected);
        return act;
    }

    /** Runs the main looper until the condition holds, for at most 5 s of real time. */
    static void waitFor(String what, java.util.function.BooleanSupplier cond) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 5000; !cond.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(10))
            idle(50);
        org.junit.Assert.assertTrue(what, cond.getAsBoolean());
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    void click(int id) {
        act.findViewById(id).performClick();
        idle(200);
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Presses a button of a dialog, as the user would. */
    static void press(android.app.AlertDialog d, int which) {
        d.getButton(which).performClick();
        idle(100);
    }

    /** The next started activity that is not the permission controller. */
    Intent nextStarted() {
        Intent i;
        do i = shadowOf(app).getNextStartedActivity();
        while (i != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(i.getAction()));
        return i;
    }

    /** The codes the UI queued for the engine, in order. */
    static String commands() {
        StringBuilder sb = new StringBuilder();
        byte[] f;
        while ((f = SoftPhoneActivity.commandBuffer.readCommand()) != null) sb.append(sb.length() > 0 ? " " : "").append(f[0] == 'c' ? "" : (char) f[0]).append(f[1]);
        return sb.toString();
    }
}
