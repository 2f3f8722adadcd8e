/*
 * Feeds push messages to the app as FCM would, by putting key/value pairs in a bundle for one
 * FirebaseMsgingService built before each test, then reads back what it posted through the shadow
 * NotificationManager and what it started or stopped through the application's shadow. Taps on a
 * notice go back through the activity controller as new intents, so the running SoftPhoneActivity
 * handles them. The tests share static flags of SoftPhoneApplication and SoftphoneDialog with the
 * engine and poll them with waitFor, and those that call registered() also drive the PBX console
 * and check its log. Notice ids used: 15 incoming call, 12 missed calls, 13 voicemail, 16 update
 * or reconnect prompt, 17 chats, with 18 and 19 for the foreground services.
 */
package com.elronix.softphonelib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.widget.ListView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import dialog.SoftphoneDialog;

/**
 * Push messages as FCM delivers them to the app's FirebaseMsgingService (jobs 17, 21, 24, 43, 47),
 * and the taps on the notifications they post, delivered to SoftPhoneActivity as Android would;
 * the call notifications and their channels (job 49).
 */
@RunWith(AppTestRunner.class)
public class PushTest extends AppTestBase
{
	NotificationManager nm;
	FirebaseMsgingService fms;
	/**
	 * Runs before every test, so a test that wants a paused connection or a missing permission
	 * sets that afterwards, as droppedWhilePausedOrUnpaired and
	 * missingPermissionTurnsMessagesIntoTheRestartPrompt do.
	 */
	@Before
	public void fcm()
	{
		shadowOf(app).grantPermissions(PERMS);
		// the user has exempted the app from battery optimisation (otherwise its start pauses the connection)
		SoftPhoneApplication.bPauseConnection = false;
		nm = app.getSystemService(NotificationManager.class);
		// Every push in a test goes to this one service instance.
		fms = Robolectric.buildService(FirebaseMsgingService.class).create().get();
	}

	/**
	 * Takes keys and values in turn: push("packet", "mdspatch", "cause", "3", "extra", "1") gives
	 * a bundle of three entries; an odd count throws ArrayIndexOutOfBoundsException at kv[i + 1].
	 */
	void push(String... kv)
	{
		Bundle b = new Bundle();
		for (int i = 0; i < kv.length; i += 2) b.putString(kv[i], kv[i + 1]);
		fms.onMessageReceived(new RemoteMessage(b));
	}

	/** The intent of a notification's PendingIntent reaches the running activity. */
	void tap(PendingIntent pi)
	{
		// The saved intent is the one the PendingIntent was built with; newIntent hands it to the
		// activity's onNewIntent.
		ctl.newIntent(shadowOf(pi).getSavedIntent());
		idle(0);
	}

	Notification shown(int id)
	{
		// Gives null when no notice with that id is posted, which the tests use to check that a
		// notice was taken away.
		return shadowOf(nm).getNotification(id);
	}

	String text(int id)
	{
		// Used only where the notice must be there: a missing one fails with a
		// NullPointerException, not an assertion message.
		return shown(id).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	/** The PBX rings the app after the push: Decline on the push hangs up, a late Answer is ignored. */
	@Test
	public void declinedFromThePushWhenThePbxRings() throws Exception
	{
		registered();
		ctl.pause().windowFocusChanged(false);		// the app in the background
		// The extra holds the number in brackets; with more bracketed fields, as in
		// answeredFromThePushWhenThePbxRings, the text carries a name and a "Calling via" line
		// instead.
		push("packet", "mdspatch", "cause", "1", "extra", "[0301234]");
		Notification n = shown(15);
		assertEquals("Incoming call for 0301234", text(15));
		pbx.console("ring 0301234");
		waitFor("ringing", () -> state(1) == 7);

		// Both taps use the actions of the notice as first posted: index 0 is Answer, 1 Decline, 2
		// Ignore.
		tap(n.actions[1].actionIntent);		// Decline
		tap(n.actions[0].actionIntent);		// a late Answer
		waitFor("declined", () -> pbxGot("HANGUP 1") && state(1) == 0);
		assertFalse(pbxGot("ANSWER 1"));
		assertFalse(SoftPhoneApplication.bStartupAnswer || SoftPhoneApplication.bStartupDecline);
	}

	/** Ignore on the push stops the app's ringing; a call gone (cause 4) takes away the notice and
	 *  an Answer given on it. */
	@Test
	public void ignoreStopsTheRingingAndCallGoneClearsTheAnswer() throws Exception
	{
		registered();
		ctl.pause().windowFocusChanged(false);		// the app in the background
		push("packet", "mdspatch", "cause", "1", "extra", "[0301234]");
		pbx.console("ring 0301234");
		waitFor("ringing", () -> state(1) == 7 && SoftPhoneApplication.bRinging);

		// Sent straight through the PendingIntent, not through the activity controller.
		shown(15).actions[2].actionIntent.send();	// Ignore
		idle(100);
		assertNull(shown(15));
		// Gives the oldest stop still queued, so each check takes one stop off the queue.
		assertEquals(RingingCallService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertFalse(SoftPhoneApplication.bNotifIncomfire);
		pbx.console("hangup");
		waitFor("idle", () -> state(1) == 0);

		push("packet", "mdspatch", "cause", "1", "extra", "[0301234]");
		// Answer before the PBX rings only sets bStartupAnswer; the cause 4 push then clears both
		// the notice and that flag.
		tap(shown(15).actions[0].actionIntent);		// Answer, before the PBX rings
		assertTrue(SoftPhoneApplication.bStartupAnswer);
		push("packet", "mdspatch", "cause", "4");
		assertNull(shown(15));
		assertFalse(SoftPhoneApplication.bStartupAnswer);
	}

	@Test
	public void gsmCallGivesWaitingNoticeAndDndTheSilentChannel()
	{
		// With the phone off the hook, an incoming-call push posts a waiting notice with one
		// action and opens no screen: "[0301234][Bob]" gives "Call waiting from Bob".
		shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		push("packet", "mdspatch", "cause", "1", "extra", "[0301234][Bob]");
		assertEquals("NOTIF_1dsv", shown(15).getChannelId());
		assertEquals("Call waiting from Bob", text(15));
		assertEquals(1, shown(15).actions.length);
		assertNull(shadowOf(app).getNextStartedActivity());

		shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_IDLE);
		// The same push with DND on is posted on another channel.
		app.prefs.edit().putBoolean("DND", true).commit();
		push("packet", "mdspatch", "cause", "1", "extra", "[0301234][Bob]");
		assertEquals("NOTIF_1ds", shown(15).getChannelId());
	}

	@Test
	public void missedCallsNotifyAndOpenTheRecents()
	{
		launch(true);
		// The extra is the count: "1" gives the singular text, "2" the plural, and "0" takes the
		// notice away.
		push("packet", "mdspatch", "cause", "3", "extra", "1");
		assertEquals("1 missed call", text(12));
		push("packet", "mdspatch", "cause", "3", "extra", "0");
		assertNull(shown(12));
		// Cleared first, so the assertion below shows that the push itself set it.
		SoftPhoneApplication.bCheckMissedCalls = false;
		push("packet", "mdspatch", "cause", "3", "extra", "2");
		assertEquals("2 missed calls", text(12));
		assertTrue("the recents reload", SoftPhoneApplication.bCheckMissedCalls);

		tap(shown(12).contentIntent);
		// The tab switch and the clear-missed-calls flag are checked only after a pause and resume
		// of the activity.
		ctl.pause().resume();
		idle(0);
		assertEquals(1, act.vPager.getCurrentItem());
		assertTrue(SoftphoneDialog.bClearMissedCalls);
	}

	/** A missed-call push while a recent's details are open (an entry deleted there): they stay on
	 *  their call, whose number goes on the keypad; the recents reload once they close. */
	@Test
	public void missedCallPushLeavesOpenRecentDetailsOnTheirCall() throws Exception
	{
		registered();
		waitFor("recents", () -> SoftPhoneActivity.recentActivityCalls.size() == 3 && SoftphoneDialog.MSNIdx.size() == 2);
		tab(1);
		// Clicked with no view: position 1 and id 1.
		this.<ListView>page(RecentListFragment.class, android.R.id.list).performItemClick(null, 1, 1);	// Ann Baker
		waitFor("details", () -> page(RecentDetailsFragment.class, R.id.detailsListView) != null);
		ListView details = page(RecentDetailsFragment.class, R.id.detailsListView);
		details.performItemClick(null, 2, 2);	// Delete
		waitFor("deleted", () -> pbxGotJson("\"number\":\"0612345678\""));
		push("packet", "mdspatch", "cause", "3", "extra", "1");
		// Twenty rounds of 50 ms sleep plus 50 ms idle give the engine's threads and the main
		// looper about a second each to reload.
		for (int i = 0; i < 20; i++, Thread.sleep(50)) idle(50);	// the time to reload
		details.performItemClick(null, 0, 0);	// her number
		waitFor("keypad", () -> act.findViewById(R.id.linenum) != null);
		assertEquals("0612345678", ((android.widget.TextView) act.findViewById(R.id.linenum)).getText().toString());
	}

	@Test
	public void voicemailAndChatNotificationsOpenTheirScreens()
	{
		app.prefs.edit().putBoolean("chatsupport", true).commit();
		launch(true);
		// Cause 2 is voicemail and cause 7 chats; a chat notice is posted only while the window
		// lacks focus.
		push("packet", "mdspatch", "cause", "2", "extra", "3");
		assertEquals("3 voicemails", text(13));
		tap(shown(13).contentIntent);
		assertEquals(10, SoftPhoneActivity.iStartupVoicemail);

		ctl.windowFocusChanged(true);
		push("packet", "mdspatch", "cause", "7", "extra", "2");
		assertNull("no chat notice while the app is in front", shown(17));
		ctl.windowFocusChanged(false);
		push("packet", "mdspatch", "cause", "7", "extra", "2");
		assertEquals("2 chats", text(17));
		tap(shown(17).contentIntent);
		assertEquals(20, SoftPhoneApplication.iStartupChat);
	}

	@Test
	public void pingUpdateRequestAndNewToken() throws Exception
	{
		launch(true);
		SoftPhoneApplication.bPingedAlive = false;
		// A "ping" key instead of "packet" only marks the app as alive.
		push("ping", "mdspatch");
		assertTrue(SoftPhoneApplication.bPingedAlive);

		// With the screen off, cause 5 sets reason 3, posts the update notice and starts an
		// activity with the "MDS_Firebase" extra.
		shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(false);
		push("packet", "mdspatch", "cause", "5");
		assertEquals(3, SoftPhoneApplication.iPingedReason);
		assertEquals("A new version is available, please update", text(16));
		assertTrue(shadowOf(app).getNextStartedActivity().hasExtra("MDS_Firebase"));
		tap(shown(16).contentIntent);
		assertEquals("Settings updated", toast());

		// The token is stored in preferences; while only launched this gives reason 1 and starts
		// an activity, whereas registered it reaches the PBX with reason 0, as the next test
		// shows.
		fms.onNewToken("token-1");
		assertEquals("token-1", app.prefs.getString("mds_registration_id", null));
		assertEquals(1, SoftPhoneApplication.iPingedReason);
		assertNotNull(shadowOf(app).getNextStartedActivity());
	}

	/** A new token while registered reaches the PBX at once, not at the next login. */
	@Test
	public void newTokenWhileRegisteredGoesToThePbx() throws Exception
	{
		registered();
		waitFor("loaded", () -> !SoftPhoneApplication.bCheckSettings && !SoftPhoneApplication.bCheckGroups);
		fms.onNewToken("token-2");
		waitFor("token sent", () -> pbxGotJson("\"token\":\"token-2\""));
		assertEquals(0, SoftPhoneApplication.iPingedReason);
	}

	@Test
	public void droppedWhilePausedOrUnpaired()
	{
		// Two conditions that drop messages: a paused connection, then no "ipaddrs1" preference;
		// neither push posts a notice or marks the app alive.
		SoftPhoneApplication.bPingedAlive = false;
		SoftPhoneApplication.bPauseConnection = true;
		push("packet", "mdspatch", "cause", "3", "extra", "2");
		push("ping", "mdspatch");
		SoftPhoneApplication.bPauseConnection = false;
		app.prefs.edit().remove("ipaddrs1").commit();
		push("packet", "mdspatch", "cause", "3", "extra", "2");
		push("ping", "mdspatch");
		assertNull(shown(12));
		assertFalse(SoftPhoneApplication.bPingedAlive);
	}

	@Test
	public void missingPermissionTurnsMessagesIntoTheRestartPrompt()
	{
		// Denied after fcm() granted it: a cause 4 push then posts nothing, and a cause 3 push
		// turns into the insistent reconnect prompt.
		shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
		push("packet", "mdspatch", "cause", "4");
		assertNull(shown(16));
		push("packet", "mdspatch", "cause", "3", "extra", "2");
		assertNull(shown(12));
		assertEquals("Please open the app to reconnect", text(16));
		assertTrue((shown(16).flags & Notification.FLAG_INSISTENT) != 0);
	}

	@Test
	public void channelsFollowTheChosenRingtone()
	{
		// All twelve channels exist before any ringtone is chosen.
		for (String c : new String[]{"NOTIF_1d", "NOTIF_1ds", "NOTIF_1dsv", "NOTIF_1dv", "NOTIF_1n", "NOTIF_1nv", "NOTIFICATION_REG_IDQ",
				"NOTIFICATION_ONE_ID", "NOTIFICATION_MANY_ID", "NOTIFICATION_WAITING_ID", "NOTIFICATION_ONCALL_ID", "NOTIFICATION_RINGINGCALL_ID"})
			assertNotNull(c, nm.getNotificationChannel(c));
		assertNull("the bundled tone has no channel of its own", nm.getNotificationChannel("NOTIF_1x"));
		assertTrue(nm.getNotificationChannel("NOTIF_1nv").shouldVibrate());

		// Registered with ShadowMediaPlayer (duration 1000 ms, no preparation delay) so the player
		// can open this uri.
		String tone = "content://media/internal/audio/media/7";
		// a tone the device has
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, android.net.Uri.parse(tone)), new ShadowMediaPlayer.MediaInfo(1000, 0));
		app.setRingTone(tone);
		// After the reset the old channel is gone, a new one carries the tone, "notifnum" is 2,
		// and the next incoming-call push is posted on that new channel.
		app.reset_Ringtones();
		assertNull(nm.getNotificationChannel("NOTIF_1d"));
		assertEquals(tone, nm.getNotificationChannel("NOTIF_2x").getSound().toString());
		assertEquals(2, app.prefs.getInt("notifnum", 0));
		push("packet", "mdspatch", "cause", "1", "extra", "[0301234]");
		assertEquals("NOTIF_2x", shown(15).getChannelId());
	}

	@Test
	public void ringAndCallServicesShowTheirNotifications()
	{
		// Called twice, the start is queued only once.
		app.showRingNotification("Bob");
		app.showRingNotification("Bob");
		Intent ring = shadowOf(app).getNextStartedService();
		assertNull("a repeat is ignored", shadowOf(app).getNextStartedService());
		// startCommand(0, 1) passes flags 0 and start id 1 to the service built from the queued
		// intent.
		RingingCallService rs = Robolectric.buildService(RingingCallService.class, ring).create().startCommand(0, 1).get();
		assertEquals(19, shadowOf(rs).getLastForegroundNotificationId());
		assertEquals("NOTIFICATION_RINGINGCALL_ID", shadowOf(rs).getLastForegroundNotification().getChannelId());
		assertEquals("Bob", shadowOf(rs).getLastForegroundNotification().extras.getString(Notification.EXTRA_TEXT));
		app.hideRingNotification();
		assertEquals(RingingCallService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

		app.showCallNotification("Bob");
		ActiveCallService cs = Robolectric.buildService(ActiveCallService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1).get();
		assertEquals(18, shadowOf(cs).getLastForegroundNotificationId());
		assertEquals("NOTIFICATION_ONCALL_ID", shadowOf(cs).getLastForegroundNotification().getChannelId());
		app.hideCallNotification();
		assertEquals(ActiveCallService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}

	/**
	 * Takes started services off the queue until one of class c turns up, so entries before it are
	 * used up and later calls see only what came after.
	 */
	boolean startedService(Class<?> c)
	{
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
			if (i.getComponent().getClassName().equals(c.getName())) return true;
		return false;
	}

	/** Answer on the push, then the PBX rings the app: the engine answers it and shows the on-call notice;
	 *  the line the call came in on is not kept for the next call. */
	@Test
	public void answeredFromThePushWhenThePbxRings() throws Exception
	{
		registered();
		ctl.pause().windowFocusChanged(false);		// the app in the background
		push("packet", "mdspatch", "cause", "1", "extra", "[0301234][Bob][200][Sales]");
		assertEquals("NOTIF_1d", shown(15).getChannelId());
		assertEquals("Incoming call for Bob Calling via Sales", text(15));
		tap(shown(15).actions[0].actionIntent);
		pbx.console("ring 0301234 Bob");
		waitFor("answered", () -> state(1) == 5);
		assertTrue(pbx.log.contains("< ANSWER 1"));
		assertTrue(startedService(ActiveCallService.class));

		pbx.console("hangup");
		waitFor("idle", () -> state(1) == 0);
		assertEquals(ActiveCallService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		// calledName held "Sales" from the push; it must be null once the call ends.
		assertNull("no \"Calling via Sales\" on the next call", SoftPhoneApplication.calledName);

		// without an answer on the push the engine rings, with the ringing notice
		pbx.console("ring 0301234 Bob");
		waitFor("ringing", () -> state(1) == 7);
		assertTrue(startedService(RingingCallService.class));
		pbx.console("hangup");
		waitFor("idle", () -> state(1) == 0);
		assertEquals(RingingCallService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}
}
