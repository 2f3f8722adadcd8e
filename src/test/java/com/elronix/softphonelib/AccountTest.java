package com.elronix.softphonelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.Preference;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.enterprise.feedback.KeyedAppState;
import androidx.enterprise.feedback.KeyedAppStatesReporter;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import dialog.SoftphoneDialog;
import pbx.PbxStandIn;
import prov.ProvStandIn;

/**
 * Pairing, manual entry, logout, managed configuration and the sign-up link, against the PBX and
 * provisioning stand-ins on loopback. The provisioning host name resolves and is trusted through
 * the run's settings (stubs/prov/hosts, stubs/prov/prov.p12), as the start sets them.
 */
@RunWith(AppTestRunner.class)
public class AccountTest {
    PbxStandIn pbx;
    ProvStandIn prov;
    SoftPhoneApplication app;
    ActivityController<SoftPhoneActivity> actCtl;
    SoftPhoneActivity act;
    ServiceController<SoftPhoneService> svc;

    @BeforeClass
    public static void runSettings() {
        System.setProperty("jdk.net.hosts.file", new File("stubs/prov/hosts").getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStore", new File("stubs/prov/prov.p12").getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", "provpass");
    }

    @Before
    public void setUp() throws Exception {
        // the app's statics as a fresh process has them (the classes stay loaded between tests)
        FreshStatics.keep();
        // the PBX port is fixed: wait while another run on this machine holds it
        for (int i = 0; pbx == null; i++) {
            try {
                pbx = PbxStandIn.start(SoftphoneDialog.PBX_PORT, "stubs/pbx/accounts.txt");
            } catch (java.net.BindException e) {
                if (i == 600) throw e;
                Thread.sleep(100);
            }
        }
        prov = ProvStandIn.start(0, "stubs/prov/codes.txt");
        app = SoftPhoneApplication.getAppContext();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.POST_NOTIFICATIONS);
        // the app is exempt from battery optimisation, so its start leaves the connection unpaused
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        SoftPhoneApplication.bPauseConnection = false;
        // the device administrator's managed configuration
        Bundle restrictions = new Bundle();
        restrictions.putString("prov_name_server", "provider.test:" + prov.port());
        shadowOf((RestrictionsManager) app.getSystemService(Context.RESTRICTIONS_SERVICE)).setApplicationRestrictions(restrictions);
    }

    @After
    public void tearDown() throws Exception {
        if (pbx != null) pbx.stop();
        if (prov != null) prov.stop();
        if (svc != null) svc.destroy();
        FreshStatics.restore();
    }


    /** Launches the app and its phone service as the app starts them. */
    void launch() throws Exception {
        actCtl = Robolectric.buildActivity(SoftPhoneActivity.class).setup();
        act = actCtl.get();
        Intent started = null;
        for (int i = 0; i < 40 && started == null; i++) {
            idle(100);
            started = shadowOf(app).getNextStartedService();
        }
        assertNotNull("the app starts its phone service", started);
        svc = Robolectric.buildService(SoftPhoneService.class, started).create().startCommand(0, 1);
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static void waitFor(String what, BooleanSupplier cond) throws InterruptedException {
        long end = System.currentTimeMillis() + 8000;
        while (!cond.getAsBoolean() && System.currentTimeMillis() < end) {
            idle(50);
            Thread.sleep(10);
        }
        assertTrue(what, cond.getAsBoolean());
    }

    void submit(int id, String text) {
        EditText e = act.findViewById(id);
        e.setText(text);
        e.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    /** Job 1: the code is sent to prov5.<domain>; the account it gives is saved and registers. */
    @Test
    public void pairsWithACode() throws Exception {
        launch();
        submit(R.id.pairText, "abfk7q");
        waitFor("registered", () -> SoftphoneDialog.bPbxSocketConnected);
        assertEquals("GET /?provcode=ABFK7Q HTTP/1.1", prov.log.get(0));
        assertEquals("127.0.0.1", app.getIpAddr1());
        assertEquals("alice", app.getRegName());
        assertEquals("201", SoftPhoneApplication.sMyExtn);
    }

    /** A code of another length sends nothing; a wrong code fails with the toast and no account. */
    @Test
    public void wrongCodeFails() throws Exception {
        launch();
        submit(R.id.pairText, "ABFK7");
        idle(500);
        assertTrue(prov.log.isEmpty());
        submit(R.id.pairText, "ABFZZZ");
        waitFor("toast", () -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Pairing Failed"));
        assertEquals("", app.getIpAddr1());
        assertNotNull(act.findViewById(R.id.pairText));
    }

    /** Job 2: MDSmds opens the manual form; what it saves registers. */
    @Test
    public void manualEntry() throws Exception {
        launch();
        submit(R.id.pairText, "MDSmds");
        ((EditText) act.findViewById(R.id.pairURL)).setText("pbx.provider.test");
        ((EditText) act.findViewById(R.id.pairName)).setText("bob");
        ((EditText) act.findViewById(R.id.pairPwd)).setText("5678");
        submit(R.id.pairPbx, "");
        idle(500);
        assertEquals("", app.getIpAddr1());  // a name under 4 characters is refused
        ((EditText) act.findViewById(R.id.pairName)).setText("carol");
        ((EditText) act.findViewById(R.id.pairPwd)).setText("4321");
        submit(R.id.pairPbx, "");
        waitFor("registered", () -> SoftphoneDialog.bPbxSocketConnected);
        assertEquals("203", SoftPhoneApplication.sMyExtn);
        assertEquals("pbx.provider.test", app.getIpAddr2());
    }

    /** Job 4: Settings -> logOut -> Yes: back to pairing, account gone, registration dropped. */
    @Test
    public void logout() throws Exception {
        app.prefs.edit().putString("ipaddrs1", "127.0.0.1").putString("regname", "alice").putString("regpin", "1234").commit();
        launch();
        waitFor("registered", () -> SoftphoneDialog.bPbxSocketConnected);
        PrefActivity prefs = Robolectric.buildActivity(PrefActivity.class).setup().get();
        Preference logOut = prefs.findPreference("logOut");
        logOut.getOnPreferenceClickListener().onPreferenceClick(logOut);
        Intent toApp = shadowOf(prefs).getNextStartedActivity();
        assertEquals("logout", toApp.getStringExtra("MDS_Prefs"));
        actCtl.newIntent(toApp);
        idle(100);
        DialogFragment dlg = (DialogFragment) act.getFragmentManager().findFragmentByTag("tag");
        ((AlertDialog) dlg.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);
        assertNotNull(act.findViewById(R.id.pairText));
        assertEquals("", app.getIpAddr1());
        assertEquals("", app.getRegName());
        assertNull(SoftPhoneApplication.sMyExtn);
        waitFor("registration dropped", () -> !SoftphoneDialog.bPbxSocketConnected);
        idle(500);
        assertNull("no \"No network\" after a logout", shadowOf(app.getSystemService(android.app.NotificationManager.class)).getNotification(11));
    }

    /** Job 5: a changed prov_name_server is taken and reported back. */
    @Test
    public void managedConfigurationChange() throws Exception {
        launch();
        Bundle restrictions = new Bundle();
        restrictions.putString("prov_name_server", "other.test");
        shadowOf((RestrictionsManager) app.getSystemService(Context.RESTRICTIONS_SERVICE)).setApplicationRestrictions(restrictions);
        app.sendBroadcast(new Intent(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED));
        idle(100);
        assertEquals("other.test", SoftPhoneApplication.prov_domain);
        KeyedAppState s = (KeyedAppState) field(KeyedAppStatesReporter.class, "states", Map.class)
                .get(SoftPhoneApplication.reporter).get("prov_name_server");
        assertEquals("Prov Name Set Correctly", field(KeyedAppState.class, "message", String.class).get(s));
        assertEquals("other.test", field(KeyedAppState.class, "data", String.class).get(s));
    }

    /** Job 2 of the notes (web sign-up): the app's deep link opens the session page with its interface. */
    @Test
    public void signUpLink() throws Exception {
        launch();
        actCtl.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("dublineapp://signup/session?id=42")));
        WebView web = act.findViewById(R.id.mf_webview);
        assertEquals("https://provider.example/signup/session?id=42", shadowOf(web).getLastLoadedUrl());
        assertNotNull(shadowOf(web).getJavascriptInterface("HTMLOUT"));
    }

    /** Reads a package-private field of a stand-in's object. */
    static <T> Getter<T> field(Class<?> c, String name, Class<T> type) throws NoSuchFieldException {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return o -> type.cast(f.get(o));
    }

    interface Getter<T> {
        T get(Object o) throws IllegalAccessException;
    }
}
