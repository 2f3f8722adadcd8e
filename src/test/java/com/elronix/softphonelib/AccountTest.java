package com.elronix.softphonelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.enterprise.feedback.KeyedAppState;
import androidx.enterprise.feedback.KeyedAppStatesReporter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNotificationManager;

import java.lang.reflect.Field;
import java.util.Map;

import dialog.SoftphoneDialog;
import prov.ProvStandIn;

/**
 * Pairing, manual entry, logout, managed configuration and the sign-up link, against the PBX and
 * provisioning stand-ins on loopback. The provisioning host name resolves and is trusted through
 * the run's settings (stubs/prov/hosts, stubs/prov/prov.p12), as the start sets them.
 */
@RunWith(AppTestRunner.class)
public class AccountTest extends AppTestBase {
    ProvStandIn prov;

    @Before
    public void unpaired() throws Exception {
        app.prefs.edit().remove("ipaddrs1").remove("regname").remove("regpin").commit();
        SoftPhoneApplication.bPauseConnection = false;    // the app is exempt from battery optimisation
        prov = ProvStandIn.start(0, "stubs/prov/codes.txt");
        // the device administrator's managed configuration
        Bundle restrictions = new Bundle();
        restrictions.putString("prov_name_server", "provider.test:" + prov.port());
        shadowOf((RestrictionsManager) app.getSystemService(Context.RESTRICTIONS_SERVICE)).setApplicationRestrictions(restrictions);
    }

    @After
    public void stopProv() throws Exception {
        if (prov != null) prov.stop();
    }

    void submit(int id, String text) {
        EditText e = act.findViewById(id);
        e.setText(text);
        e.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    /** Job 1: the code is sent to prov5.<domain>; the account it gives is saved and registers. */
    @Test
    public void pairsWithACode() throws Exception {
        start();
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
        launch(true);
        submit(R.id.pairText, "ABFK7");
        idle(500);
        assertTrue(prov.log.isEmpty());
        submit(R.id.pairText, "ABFZZZ");
        waitFor("toast", () -> toast() != null);
        assertTrue(toast().startsWith("Pairing Failed"));
        assertEquals("", app.getIpAddr1());
        assertNotNull(act.findViewById(R.id.pairText));
    }

    /** Job 2: MDSmds opens the manual form; what it saves registers. */
    @Test
    public void manualEntry() throws Exception {
        start();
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

    /** Job 4: Settings -> logOut -> Yes: back to pairing, account gone, registration dropped, its
     *  notifications gone; the next account's show, though bob's voicemail count is alice's. */
    @Test
    public void logout() throws Exception {
        app.prefs.edit().putString("ipaddrs1", "127.0.0.1").putString("regname", "alice").putString("regpin", "1234").commit();
        ShadowNotificationManager nm = shadowOf(app.getSystemService(NotificationManager.class));
        registered();
        waitFor("missed call and voicemail shown", () -> nm.getNotification(12) != null && nm.getNotification(13) != null);
        logOut();
        assertNotNull(act.findViewById(R.id.pairText));
        assertEquals("", app.getIpAddr1());
        assertEquals("", app.getRegName());
        assertNull(SoftPhoneApplication.sMyExtn);
        waitFor("registration dropped", () -> !SoftphoneDialog.bPbxSocketConnected);
        idle(500);
        assertNull("no \"No network\" after a logout", nm.getNotification(11));
        assertNull(nm.getNotification(12));
        assertNull(nm.getNotification(13));
        submit(R.id.pairText, "ABFM3T");    // bob
        waitFor("bob's voicemail shown", () -> nm.getNotification(13) != null);
    }

    /** Job 6: the key of the first login is given at the next, also by a new engine (it is kept
     *  in the app's database, as for a new process); after a logout the next login has none. */
    @Test
    public void loginKeyKeptUntilLogout() throws Exception {
        app.prefs.edit().putString("ipaddrs1", "127.0.0.1").putString("regname", "alice").putString("regpin", "1234").commit();
        registered();
        String key = pbx.log.toString().replaceAll("(?s).*?> OK \\S+ \\S+ \\S+ (\\S+) .*", "$1");
        // the app's restart as far as one process goes: the phone service ends with its engine,
        // and the one the new activity asks for makes a new engine (the database is kept)
        app.stopPhoneService();
        svc.destroy();
        app.setAppDialog(null);
        app.startPhoneService();
        startService();
        waitFor("the key at the next login", () -> pbxGot("LOGIN alice 1234 " + key));
        logOut();
        waitFor("registration dropped", () -> !SoftphoneDialog.bPbxSocketConnected);
        pbx.log.clear();
        submit(R.id.pairText, "abfk7q");
        waitFor("a login with no key", () -> pbxGot("LOGIN alice 1234 -"));
    }

    /** Settings -> logOut -> Yes, as the user does it. */
    void logOut() throws Exception {
        waitFor("settings loaded", () -> !SoftPhoneApplication.bCheckSettings);    // the screen built again with them
        idle(200);
        PrefActivity prefs = Robolectric.buildActivity(PrefActivity.class).setup().get();
        Preference logOut = prefs.findPreference("logOut");
        logOut.getOnPreferenceClickListener().onPreferenceClick(logOut);
        Intent toApp = shadowOf(prefs).getNextStartedActivity();
        assertEquals("logout", toApp.getStringExtra("MDS_Prefs"));
        ctl.newIntent(toApp);
        idle(100);
        DialogFragment dlg = (DialogFragment) act.getFragmentManager().findFragmentByTag("tag");
        ((AlertDialog) dlg.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);
    }

    /** Job 5: a changed prov_name_server is taken and reported back. */
    @Test
    public void managedConfigurationChange() throws Exception {
        launch(true);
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
        launch(true);
        ctl.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("dublineapp://signup/session?id=42")));
        WebView web = act.findViewById(R.id.mf_webview);
        assertEquals("https://provider.example/signup/session?id=42", shadowOf(web).getLastLoadedUrl());
        assertNotNull(shadowOf(web).getJavascriptInterface("HTMLOUT"));
        assertEquals(android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.getSettings().getMixedContentMode());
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
