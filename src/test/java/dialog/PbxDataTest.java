package dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.view.Menu;
import android.view.SubMenu;
import android.widget.EditText;

import com.elronix.softphonelib.AppTestBase;
import com.elronix.softphonelib.AppTestRunner;
import com.elronix.softphonelib.DivActivity;
import com.elronix.softphonelib.DobActivity;
import com.elronix.softphonelib.GrpPrefActivity;
import com.elronix.softphonelib.PrefActivity;
import com.elronix.softphonelib.R;
import com.elronix.softphonelib.RecentCall;
import com.elronix.softphonelib.RecentDetailsFragment;
import com.elronix.softphonelib.RecentListFragment;
import com.elronix.softphonelib.SoftPhoneActivity;
import com.elronix.softphonelib.SoftPhoneApplication;
import com.elronix.softphonelib.UsersDetailsFragment;
import com.elronix.softphonelib.UsersProvider;
import com.elronix.softphonelib.grpDevices;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runners.model.Statement;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

/**
 * The PBX data the engine loads over the JSON link from the PBX stand-in
 * (stubs/pbx/pbxdata.json, account alice = device 12).
 */
@RunWith(AppTestRunner.class)
public class PbxDataTest extends AppTestBase
{
	/** A start after chat was found at the PBX (else the app asks to restart and drops its caches). */
	@Rule
	public TestRule chatOn = (base, d) -> new Statement()
	{
		@Override
		public void evaluate() throws Throwable
		{
			SoftPhoneApplication.getAppContext().getPrefs().edit().putBoolean("chatsupport", true).commit();
			try
			{
				com.squareup.picasso.Picasso.setSingletonInstance(new com.squareup.picasso.Picasso.Builder(SoftPhoneApplication.getAppContext()).build());
			}
			catch (IllegalStateException e)
			{
			}
			base.evaluate();
		}
	};

	String users(String where, String... args)
	{
		StringBuilder sb = new StringBuilder();
		try (Cursor c = app.getContentResolver().query(UsersProvider.CONTENT_URI, new String[]{"name", "fav"}, where,
				args.length == 0 ? null : args, "fav DESC, name COLLATE NOCASE ASC"))
		{
			while (c.moveToNext()) sb.append(c.getString(0)).append(c.getString(1).equals("1") ? "*" : "").append(';');
		}
		return sb.toString();
	}

	Notification notification(int id)
	{
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
	}

	/** Job 1: the directory fills the lists and the Users table; a colleague starred on his
	 *  details sorts first, and the star is kept when the directory loads again. */
	@Test
	public void directoryAndStar() throws Exception
	{
		registered();
		waitFor("directory", () -> users(null).contains("Erin Evans"));
		assertEquals("Bob Baker;", users("name LIKE ?", "%bob%"));
		assertEquals("202", SoftphoneDialog.internalContactExtns.get(SoftphoneDialog.internalContactNames.indexOf("Bob Baker")));
		colleague("Bob Baker");
		page(UsersDetailsFragment.class, R.id.starButton).performClick();
		waitFor("star kept", () -> users(null).startsWith("Bob Baker*;Alice"));
		pbx.console("drop");
		waitFor("drop seen", () -> !SoftphoneDialog.bPbxSocketConnected);
		ctl.pause().resume();		// back in the app, it connects again
		waitFor("reloaded", () -> pbxLines(l -> l.startsWith("> JSON {\"contacts\"")) == 6);
		idle(500);
		assertTrue(users(null).startsWith("Bob Baker*;"));
		assertEquals("1", SoftphoneDialog.internalContactFavs.get(SoftphoneDialog.internalContactNames.indexOf("Bob Baker")));
	}

	/** Job 2: the caller IDs come from the PBX; the one picked in the keypad's menu prefixes the call. */
	@Test
	public void callerIdPrefixesTheCall() throws Exception
	{
		registered();
		waitFor("caller IDs", () -> SoftphoneDialog.MSNNumber.size() == 2 && SoftPhoneApplication.bMSNSupport);
		click(R.id.keypad1);
		((EditText) act.findViewById(R.id.linenum)).setText("0612345678");
		act.findViewById(R.id.makecallButton).performLongClick();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		int sales = 0;
		while (!menu.getListView().getAdapter().getItem(sales).toString().equals("Sales line (0201234501)")) sales++;
		shadowOf(menu).clickOnItem(sales);
		click(R.id.makecallButton);
		waitFor("dialled with caller ID 2", () -> pbxGot("DIAL *3*2#0612345678"));
	}

	/** Job 3: a + number is rewritten with the PBX's dial codes (00, country 31, national 0). */
	@Test
	public void plusNumberUsesTheDialCodes() throws Exception
	{
		registered();
		waitFor("dial codes", () -> "31".equals(SoftphoneDialog.sCountry));
		dial("+31201234567");
		waitFor("national form", () -> pbxGot("DIAL " + app.getLineAccessCode() + "0201234567"));
	}

	/** Job 4: recents with the missed-call count (notification 12); a new missed call reloads them;
	 *  opening the tab clears the count; an entry deleted on its details (Delete tapped twice) is
	 *  gone at the PBX too, and from the list once they close. */
	@Test
	public void recentsMissedCallsAndDelete() throws Exception
	{
		registered();
		SoftphoneDialog engine = SoftPhoneApplication.softphoneAppDialog;
		waitFor("recents", () -> SoftPhoneActivity.recentLoadedCalls.size() == 3 && engine.iMissedCalls == 1);
		assertEquals(1, SoftPhoneApplication.missedCalls.size());
		assertTrue(notification(12) != null);

		pbx.console("ring 0687654321 Frank Fox");
		waitFor("ringing", () -> state(1) == 7);
		pbx.console("hangup");
		waitFor("missed call loaded", () -> SoftPhoneActivity.recentLoadedCalls.size() == 4 && engine.iMissedCalls == 2);

		waitFor("main screen", () -> act.findViewById(R.id.pager) != null);
		idle(200);
		tab(1);
		waitFor("cleared", () -> engine.iMissedCalls == 0 && pbxGotJson("\"jsonCommand\":101") && !SoftPhoneApplication.bCheckMissedCalls);

		RecentCall frank = SoftPhoneActivity.recentActivityCalls.get(0);
		assertEquals("Frank Fox", frank.getName());
		this.<android.widget.ListView>page(RecentListFragment.class, android.R.id.list).performItemClick(null, 0, 0);
		waitFor("details", () -> page(RecentDetailsFragment.class, R.id.detailsListView) != null);
		this.<android.widget.ListView>page(RecentDetailsFragment.class, R.id.detailsListView).performItemClick(null, 2, 2);	// Delete
		waitFor("deleted", () -> pbxGotJson("\"number\":\"0687654321\""));
		this.<android.widget.ListView>page(RecentDetailsFragment.class, R.id.detailsListView).performItemClick(null, 2, 2);
		for (int a = 0; a < 2; a++) act.dispatchKeyEvent(new android.view.KeyEvent(a, android.view.KeyEvent.KEYCODE_BACK));
		waitFor("gone from the list", () -> !SoftPhoneActivity.recentActivityCalls.contains(frank));
		act.onRefresh();				// pull to refresh
		waitFor("reloaded", () -> !SoftPhoneApplication.bCheckMissedCalls);
		assertEquals("the next call stays", 3, SoftPhoneActivity.recentLoadedCalls.size());
		assertEquals(0, engine.iMissedCalls);
	}

	/** Job 5: the own box and the led group's box are counted (notification 13); the voicemail
	 *  menu offers them with their counts and dials the group's box. */
	@Test
	public void voicemailCounts() throws Exception
	{
		registered();
		waitFor("boxes counted", () -> SoftphoneDialog.iLoadVM == SoftphoneDialog.VM_LOADED);
		assertEquals(2, SoftPhoneApplication.iMyNewVM);
		// own 2 + Sales (led) 1; Support's 3 are not the user's to hear
		assertTrue(shadowOf(notification(13)).getContentText().toString().startsWith("3 "));
		shadowOf(act).clickMenuItem(10);		// Voicemail
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		CharSequence[] items = shadowOf(d).getItems();
		assertEquals(2, items.length);
		assertTrue(items[0].toString().endsWith("(2)"));
		assertTrue(items[1].toString().startsWith("Sales") && items[1].toString().endsWith("(1)"));
		shadowOf(d).clickOnItem(1);
		waitFor("group box dialled", () -> pbxGot("DIAL #99#401"));
	}

	/** Job 6 (and 7 in group mode): the groups and their members; the leader's settings
	 *  sub-menu opens the group's settings, read from and kept at the PBX for the group. */
	@Test
	public void groupsAndGroupSettings() throws Exception
	{
		registered();
		waitFor("groups", () -> !SoftPhoneApplication.bCheckGroups && !SoftPhoneApplication.bCheckSettings);
		assertEquals(2, SoftPhoneActivity.grpdevices.size());
		assertTrue(SoftPhoneActivity.grpdevices.get(0).getLeader());
		assertFalse(SoftPhoneActivity.grpdevices.get(1).getLeader());
		assertEquals(2, SoftPhoneActivity.grpmembers.size());
		assertEquals(41, SoftPhoneActivity.grpmembers.get(1).getIdx());
		assertEquals("14", SoftPhoneActivity.grpmembers.get(1).getDevice(2));

		RoboMenu m = new RoboMenu(act);
		act.onCreateOptionsMenu(m);
		SubMenu sub = null;
		for (int i = 0; i < m.size(); i++) if (m.getItem(i).hasSubMenu()) sub = m.getItem(i).getSubMenu();
		assertEquals("Sales", sub.getItem(1).getTitle().toString());
		act.onOptionsItemSelected(sub.getItem(1));
		waitFor("settings loaded", () -> shadowOf(act).peekNextStartedActivity() != null);
		assertEquals(GrpPrefActivity.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
		assertTrue(pbxGotJson("\"jsonCommand\":20,\"jsonParams\":{\"device\":40,\"typeOfDivert\":2}"));
		DobActivity dob = Robolectric.buildActivity(DobActivity.class).setup().get();
		tap(dob, "dob_number");
		EditTextPreference number = (EditTextPreference) dob.findPreference("dob_number");
		number.getEditText().setText("203");
		press((AlertDialog) number.getDialog(), AlertDialog.BUTTON_POSITIVE);
		waitFor("kept for the group", () -> pbxGotJson("\"device\":40,\"typeOfDivert\":2,\"setDiversionString\":\"N_203\""));
	}

	/** The link drops while the groups are being loaded: they load again after the reconnect, so
	 *  the settings screen does not wait for ever. */
	@Test
	public void groupLoadCutByTheLinkIsRedone() throws Exception
	{
		registered();
		// all loaded, so that no request waits on the stand-in below
		waitFor("groups", () -> !SoftPhoneApplication.bCheckGroups && SoftphoneDialog.iLoadVM == SoftphoneDialog.VM_LOADED
				&& SoftPhoneApplication.sChatIdx != null && !SoftphoneDialog.bLoadChat && SoftphoneDialog.iLoadChatMembers == -1);
		synchronized (pbx)		// the stand-in answers nothing meanwhile
		{
			SoftPhoneApplication.bCheckGroups = true;		// e.g. the advanced settings' defaults
			waitFor("asked again", () -> pbxLines(l -> l.startsWith("< JSON") && l.endsWith(":1000}")) == 2);
			pbx.console("drop");
		}
		waitFor("drop seen", () -> !SoftphoneDialog.bPbxSocketConnected);		// a retry before that is a keep-alive
		ctl.pause().resume();		// back in the app, it connects again
		waitFor("loaded after the reconnect", () -> SoftphoneDialog.bPbxSocketConnected && !SoftPhoneApplication.bCheckGroups);
		assertEquals(2, SoftPhoneActivity.grpdevices.size());
	}

	/** Job 7: the settings are read from the PBX and applied; changed ones are kept there (the
	 *  toolbar shows the forwarding at once); DND from the menu is set and read back; the
	 *  settings screen shows the forwarding. */
	@Test
	public void settingsReadSetAndReadBack() throws Exception
	{
		registered();
		waitFor("settings", () -> !SoftPhoneApplication.bCheckSettings);
		assertEquals("N_202", app.getDNASetting());
		assertEquals("Bob Baker", app.getDNADest());
		assertEquals("20", app.getDNATime());
		assertEquals(3, SoftphoneDialog.NSIdx.size());
		assertFalse(SoftPhoneApplication.bFWD);

		idle(200);		// the main screen built after the settings came
		tap(Robolectric.buildActivity(DivActivity.class).setup().get(), "div_voicemail");
		waitFor("forwarding kept, its icon shown", () -> pbxGotJson("\"setDiversionString\":\"N_*99\"")
				&& act.findViewById(R.id.logoXmarks2).getVisibility() == android.view.View.VISIBLE);
		shadowOf(act).clickMenuItem(14);					// DND on
		waitFor("DND set and read back", () -> !SoftphoneDialog.bSetDND && !SoftphoneDialog.bGetDND
				&& pbxGotJson("\"featureID\":130,\"value\":1"));

		while (shadowOf(act).getNextStartedActivity() != null) ;	// the forwarding screen the change opened
		shadowOf(act).clickMenuItem(100);		// Settings: they open once the engine has loaded them
		waitFor("settings open", () -> shadowOf(act).peekNextStartedActivity() != null);
		assertEquals(PrefActivity.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
		Preference fwd = Robolectric.buildActivity(PrefActivity.class).setup().get().findPreference("forward_all");
		assertTrue(fwd.isEnabled());
		assertEquals("▶ Voicemail", fwd.getSummary().toString());
	}

	/** Job 8: the system details show in the settings' own-number row; #127# sends the logs. */
	@Test
	public void systemDetailsAndSendLog() throws Exception
	{
		registered();
		waitFor("system details", () -> "Stand-in PBX 1.0".equals(SoftphoneDialog.sSystemInfo));
		PrefActivity pa = Robolectric.buildActivity(PrefActivity.class).setup().get();
		Preference row = pa.findPreference("extn_setting");
		assertTrue(row.getSummary().toString().contains("201"));
		assertTrue(row.getSummary().toString().contains("Stand-in PBX 1.0"));

		File sent = new File(System.getProperty("java.io.tmpdir"), "pbx-log-alice-softdlg.log");
		sent.delete();
		dial("#127#");
		waitFor("log delivered", sent::exists);
		assertTrue(new String(Files.readAllBytes(sent.toPath())).contains("registered as 201"));
	}

	/** The push token saved by the app is given to the PBX at registration. */
	@Test
	public void pushTokenGivenAtRegistration() throws Exception
	{
		app.getPrefs().edit().putString("mds_registration_id", "tok-42").commit();
		registered();
		waitFor("token given", () -> pbxGotJson("\"token\":\"tok-42\""));
	}
}
