package com.elronix.softphonelib;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

import dialog.SoftphoneDialog;
import pbx.PbxStandIn;

/**
 * A provisioned app (settings ipaddrs1/regname/regpin pointing at loopback) started as Android
 * starts it: the activity, whose timer asks for the phone service, and that service with the
 * intent the app sent; registered with the PBX stand-in on loopback when a test needs it. The
 * statics of the app's classes are put back after each test, as a new process would have them.
 */
public abstract class AppTestBase {
    protected static final String[] PERMS = {Manifest.permission.READ_CONTACTS, Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.POST_NOTIFICATIONS};
    protected SoftPhoneApplication app;
    protected ActivityController<SoftPhoneActivity> ctl;
    protected SoftPhoneActivity act;
    protected ServiceController<SoftPhoneService> svc;
    protected PbxStandIn pbx;
    /** Fewer frames per idled millisecond once the app is up: the call screens animate without end. */
    protected boolean fewerFrames = true;

    @Before
    public void provision() throws Exception {
        FreshStatics.keep();
        app = SoftPhoneApplication.getAppContext();
        app.prefs.edit().putString("ipaddrs1", "127.0.0.1").putString("regname", "alice")
                .putString("regpin", "1234").putBoolean("Encrypt", false).commit();
        SoftPhoneApplication.bIsEncrypt = false;
        // the user has exempted the app from battery optimisation
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
    }

    @After
    public void restore() throws Exception {
        if (svc != null) svc.destroy();
        if (pbx != null) pbx.stop();
        FreshStatics.restore();
    }

    /** Launches the main activity; with all permissions granted it reaches the main tabs. */
    protected SoftPhoneActivity launch(boolean granted) {
        if (granted) shadowOf(app).grantPermissions(PERMS);
        ctl = Robolectric.buildActivity(SoftPhoneActivity.class).setup();
        ctl.windowFocusChanged(true);
        idle(200);
        return act = ctl.get();
    }

    /** Starts the phone service the activity asks for, which creates the engine. */
    protected void startService() {
        Intent started = null;
        for (int i = 0; i < 40 && started == null; i++) {
            idle(100);
            started = shadowOf(app).getNextStartedService();
        }
        assertNotNull("the app starts its phone service", started);
        svc = Robolectric.buildService(SoftPhoneService.class, started).create().startCommand(0, 1);
        // the start timer comes back every 500 ms until the engine exists, then binds the activity
        for (int i = 0; i < 12; i++) idle(50);
    }

    /** The PBX stand-in on loopback, then the app (if not yet) and its service started against it. */
    protected void start() throws Exception {
        for (int i = 0; pbx == null; i++)    // the port is fixed; other runs on this machine may hold it a while
            try { pbx = PbxStandIn.start(SoftphoneDialog.PBX_PORT, "stubs/pbx/accounts.txt"); }
            catch (java.net.BindException e) { if (i == 600) throw e; Thread.sleep(100); }
        pbx.answerDelayMs = 300;
        if (act == null) launch(true);
        if (fewerFrames) {
            ShadowChoreographer.setPaused(true);
            ShadowChoreographer.setFrameDelay(Duration.ofMillis(50));
        }
        startService();
    }

    /** The app started against the PBX stand-in (if not yet) and registered. */
    protected SoftPhoneActivity registered() throws Exception {
        if (svc == null) start();
        waitFor("registered", () -> SoftphoneDialog.bPbxSocketConnected);
        return act;
    }

    /** Registered, 202 dialled on the keypad, and the far end answered. */
    protected void connectedTo202() throws Exception {
        registered();
        dial("202");
        waitFor("connected", () -> state(1) == 5 && SoftPhoneActivity.iLastDisplay == R.layout.call_active
                && act.findViewById(R.id.pause) != null);   // the screen follows 120 ms after iLastDisplay
    }

    /** Runs the main looper until the condition holds, for at most 10 s of real time. */
    protected void waitFor(String what, BooleanSupplier cond) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; !cond.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(10))
            idle(50);
        if (!cond.getAsBoolean() && pbx != null) {
            List<String> l = pbx.log;
            synchronized (l) {
                what += ": screen " + SoftPhoneActivity.iLastDisplay + ", last from/to the PBX " + l.subList(Math.max(0, l.size() - 6), l.size());
            }
        }
        assertTrue(what, cond.getAsBoolean());
    }

    protected static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Taps the view; a screen the engine asked for shows 120 ms later. */
    protected void click(int id) {
        idle(200);
        act.findViewById(id).performClick();
        idle(200);
    }

    /** Types the number on the keypad and presses call. */
    protected void dial(String number) {
        if (SoftPhoneActivity.iLastDisplay != R.layout.phone_keypada) click(R.id.keypad1);
        ((EditText) act.findViewById(R.id.linenum)).setText(number);
        click(R.id.makecallButton);
    }

    /** Taps the tab. */
    protected void tab(int i) {
        idle(200);
        ((ViewGroup) ((ViewGroup) act.findViewById(R.id.sTabs)).getChildAt(0)).getChildAt(i).performClick();
        idle(200);
    }

    /** A view of the page now shown (a tab's list or details fragment). */
    protected <T extends View> T page(Class<?> shown, int id) {
        for (androidx.fragment.app.Fragment f : act.getSupportFragmentManager().getFragments())
            if (shown.isInstance(f) && f.getView() != null) return f.getView().findViewById(id);
        return null;
    }

    /** Opens a colleague's details from the colleagues' tab. */
    protected void colleague(String name) throws InterruptedException {
        tab(3);
        waitFor("colleagues", () -> page(UsersListFragment.class, android.R.id.list) != null
                && this.<ListView>page(UsersListFragment.class, android.R.id.list).getCount() > 3);
        ListView l = page(UsersListFragment.class, android.R.id.list);
        int pos = pos(l, name);
        l.performItemClick(null, pos, pos);
        waitFor("details", () -> page(UsersDetailsFragment.class, R.id.starButton) != null);
    }

    /** The row of a colleagues' list (the Users table's cursor) with that name. */
    protected static int pos(ListView l, String name) {
        int pos = 0;
        while (!((android.database.Cursor) l.getItemAtPosition(pos)).getString(2).equals(name)) pos++;
        return pos;
    }

    /** Taps a row of a settings screen, as the list delivers it. */
    protected static void tap(PreferenceActivity a, String key) {
        idle(100);
        ListView lv = a.getListView();
        Preference p = a.findPreference(key);
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            if (lv.getAdapter().getItem(i) == p) lv.performItemClick(null, i, 0);
        idle(100);
    }

    /** Presses a button of a dialog, as the user would. */
    protected static void press(android.app.AlertDialog d, int which) {
        d.getButton(which).performClick();
        idle(100);
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The next started activity that is not the permission controller. */
    protected Intent nextStarted() {
        Intent i;
        do i = shadowOf(app).getNextStartedActivity();
        while (i != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(i.getAction()));
        return i;
    }

    /** The codes the UI queued for the engine, in order (no engine running). */
    protected static String commands() {
        StringBuilder sb = new StringBuilder();
        byte[] f;
        while ((f = SoftPhoneActivity.commandBuffer.readCommand()) != null) sb.append(sb.length() > 0 ? " " : "").append(f[0] == 'c' ? "" : (char) f[0]).append(f[1]);
        return sb.toString();
    }

    protected int state(int app) {
        return SoftPhoneActivity.apps.GetState(app);
    }

    protected boolean pbxGot(String line) {
        return pbx.log.contains("< " + line);
    }

    /** The PBX got a JSON request holding this part. */
    protected boolean pbxGotJson(String part) {
        return pbxLines(l -> l.startsWith("< JSON ") && l.contains(part)) > 0;
    }

    /** How many lines from/to the PBX match, read while the stand-in adds none. */
    protected long pbxLines(java.util.function.Predicate<String> line) {
        synchronized (pbx.log) {
            return pbx.log.stream().filter(line).count();
        }
    }
}
