package com.elronix.softphonelib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;
import android.telephony.TelephonyManager;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import dialog.SoftphoneDialog;
import pbx.PbxStandIn;

/**
 * Push messages as FCM delivers them to the app's FirebaseMsgingService (jobs 17, 21, 24, 43, 47),
 * and the taps on the notifications they post, delivered to SoftPhoneActivity as Android would;
 * the call notifications and their channels (job 49).
 */
@RunWith(AppTestRunner.class)
public class PushTest
{
	SoftPhoneApplication app;
	NotificationManager nm;
	FirebaseMsgingService fms;
	ActivityController<SoftPhoneActivity> act;

	@Before
	public void pairedApp() throws Exception
	{
		// the statics as a fresh process has them (the classes stay loaded between tests)
		FreshStatics.keep();
		app = SoftPhoneApplication.getAppContext();
		app.prefs.edit().putString("ipaddrs1", "127.0.0.1").putString("regname", "alice").putString("regpin", "1234").commit();
		shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.RECORD_AUDIO,
				Manifest.permission.READ_PHONE_STATE, Manifest.permission.POST_NOTIFICATIONS);
		// the user has exempted the app from battery optimisation (otherwise its start pauses the connection)
		SoftPhoneApplication.bPauseConnection = false;
		nm = app.getSystemService(NotificationManager.class);
		fms = Robolectric.buildService(FirebaseMsgingService.class).create().get();
	}

	@After
	public void restoreStatics() throws Exception
	{
		FreshStatics.restore();
	}


	void push(String... kv)
	{
		Bundle b = new Bundle();
		for (int i = 0; i < kv.length; i += 2) b.putString(kv[i], kv[i + 1]);
		fms.onMessageReceived(new RemoteMessage(b));
	}

	void launch()
	{
		act = Robolectric.buildActivity(SoftPhoneActivity.class).setup();
	}

	/** The intent of a notification's PendingIntent reaches the running activity. */
	void tap(PendingIntent pi)
	{
		act.newIntent(shadowOf(pi).getSavedIntent());
		shadowOf(Looper.getMainLooper()).idle();
	}

	Notification shown(int id)
	{
		return shadowOf(nm).getNotification(id);
	}

	String text(int id)
	{
		return shown(id).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	List<Integer> commands()
	{
		List<Integer> l = new ArrayList<Integer>();
		for (byte[] f; (f = SoftPhoneActivity.commandBuffer.readCommand()) != null; )
			if (f[0] == 'c') l.add(f[1] & 0xff);
		return l;
	}

	@Test
	public void incomingCallAnsweredBeforeThePbxRings()
	{
		launch();
		push("packet", "mdspatch", "cause", "1", "extra", "[0301234][Bob][200][Sales]");

		Notification n = shown(15);
		assertEquals("NOTIF_1d", n.getChannelId());
		assertEquals("Incoming call for Bob Calling via Sales", text(15));
		assertEquals(3, n.actions.length);
		assertEquals(2, SoftPhoneApplication.iPingedReason);
		Intent started = shadowOf(app).getNextStartedActivity();
		assertTrue(started.getStringExtra("MDS_Firebase").contains("cause=1"));
		act.newIntent(started);

		tap(n.actions[0].actionIntent);		// Answer
		assertTrue("the engine answers once the PBX rings", SoftPhoneApplication.bStartupAnswer);
		assertNull(shown(15));
	}

	@Test
	public void declineWhileRingingSendsHangUpThenOtherActionsAreIgnored()
	{
		launch();
		push("packet", "mdspatch", "cause", "1", "extra", "[0301234]");
		Notification n = shown(15);
		assertEquals("Incoming call for 0301234", text(15));
		// the engine has the call ringing
		SoftphoneDialog.iCurrentApp = 1;
		SoftPhoneActivity.apps.SetState(1, 7);
		commands();

		tap(n.actions[1].actionIntent);		// Decline
		tap(n.actions[0].actionIntent);		// a late Answer
		List<Integer> sent = commands();
		assertTrue(sent.contains(18));
		assertFalse(sent.contains(16));
		assertFalse(SoftPhoneApplication.bStartupAnswer || SoftPhoneApplication.bStartupDecline);
	}

	@Test
	public void ignoreStopsTheRingingAndCallGoneClearsTheAnswer() throws Exception
	{
		push("packet", "mdspatch", "cause", "1", "extra", "[0301234]");
		app.showRingNotification("0301234");
		SoftPhoneApplication.bRinging = true;
		shadowOf(app).clearStartedServices();

		shown(15).actions[2].actionIntent.send();	// Ignore
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shown(15));
		assertEquals(RingingCallService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertFalse(SoftPhoneApplication.bNotifIncomfire);

		push("packet", "mdspatch", "cause", "1", "extra", "[0301234]");
		SoftPhoneApplication.bStartupAnswer = true;
		push("packet", "mdspatch", "cause", "4");
		assertNull(shown(15));
		assertFalse(SoftPhoneApplication.bStartupAnswer);
	}

	@Test
	public void gsmCallGivesWaitingNoticeAndDndTheSilentChannel()
	{
		shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		push("packet", "mdspatch", "cause", "1", "extra", "[0301234][Bob]");
		assertEquals("NOTIF_1dsv", shown(15).getChannelId());
		assertEquals("Call waiting from Bob", text(15));
		assertEquals(1, shown(15).actions.length);
		assertNull(shadowOf(app).getNextStartedActivity());

		shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_IDLE);
		app.prefs.edit().putBoolean("DND", true).commit();
		push("packet", "mdspatch", "cause", "1", "extra", "[0301234][Bob]");
		assertEquals("NOTIF_1ds", shown(15).getChannelId());
	}

	@Test
	public void missedCallsNotifyAndOpenTheRecents()
	{
		launch();
		push("packet", "mdspatch", "cause", "3", "extra", "1");
		assertEquals("1 missed call", text(12));
		push("packet", "mdspatch", "cause", "3", "extra", "0");
		assertNull(shown(12));
		SoftPhoneApplication.bCheckMissedCalls = false;
		push("packet", "mdspatch", "cause", "3", "extra", "2");
		assertEquals("2 missed calls", text(12));
		assertTrue("the recents reload", SoftPhoneApplication.bCheckMissedCalls);

		tap(shown(12).contentIntent);
		act.pause().resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, act.get().vPager.getCurrentItem());
		assertTrue(SoftphoneDialog.bClearMissedCalls);
	}

	@Test
	public void voicemailAndChatNotificationsOpenTheirScreens()
	{
		app.prefs.edit().putBoolean("chatsupport", true).commit();
		launch();
		push("packet", "mdspatch", "cause", "2", "extra", "3");
		assertEquals("3 voicemails", text(13));
		tap(shown(13).contentIntent);
		assertEquals(10, SoftPhoneActivity.iStartupVoicemail);

		act.windowFocusChanged(true);
		push("packet", "mdspatch", "cause", "7", "extra", "2");
		assertNull("no chat notice while the app is in front", shown(17));
		act.windowFocusChanged(false);
		push("packet", "mdspatch", "cause", "7", "extra", "2");
		assertEquals("2 chats", text(17));
		tap(shown(17).contentIntent);
		assertEquals(20, SoftPhoneApplication.iStartupChat);
	}

	@Test
	public void pingUpdateRequestAndNewToken() throws Exception
	{
		launch();
		SoftPhoneApplication.bPingedAlive = false;
		push("ping", "mdspatch");
		assertTrue(SoftPhoneApplication.bPingedAlive);

		shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(false);
		push("packet", "mdspatch", "cause", "5");
		assertEquals(3, SoftPhoneApplication.iPingedReason);
		assertEquals("A new version is available, please update", text(16));
		assertTrue(shadowOf(app).getNextStartedActivity().hasExtra("MDS_Firebase"));
		SoftPhoneApplication.bRinging = true;
		commands();
		tap(shown(16).contentIntent);
		assertEquals("Settings updated", ShadowToast.getTextOfLatestToast());
		assertTrue("ringing restarts", commands().contains(119));

		fms.onNewToken("token-1");
		assertEquals("token-1", app.prefs.getString("mds_registration_id", null));
		assertEquals(1, SoftPhoneApplication.iPingedReason);
		assertNotNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void droppedWhilePausedOrUnpaired()
	{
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
		for (String c : new String[]{"NOTIF_1d", "NOTIF_1ds", "NOTIF_1dsv", "NOTIF_1dv", "NOTIF_1n", "NOTIF_1nv", "NOTIFICATION_REG_IDQ",
				"NOTIFICATION_ONE_ID", "NOTIFICATION_MANY_ID", "NOTIFICATION_WAITING_ID", "NOTIFICATION_ONCALL_ID", "NOTIFICATION_RINGINGCALL_ID"})
			assertNotNull(c, nm.getNotificationChannel(c));
		assertNull("the bundled tone has no channel of its own", nm.getNotificationChannel("NOTIF_1x"));

		String tone = "content://media/internal/audio/media/7";
		// a tone the device has
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, android.net.Uri.parse(tone)), new ShadowMediaPlayer.MediaInfo(1000, 0));
		app.setRingTone(tone);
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
		app.showRingNotification("Bob");
		app.showRingNotification("Bob");
		Intent ring = shadowOf(app).getNextStartedService();
		assertNull("a repeat is ignored", shadowOf(app).getNextStartedService());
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

	static void waitFor(String what, BooleanSupplier cond) throws InterruptedException
	{
		for (long end = System.currentTimeMillis() + 5000; !cond.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(10))
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
		assertTrue(what, cond.getAsBoolean());
	}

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
		PbxStandIn pbx = PbxStandIn.start(SoftphoneDialog.PBX_PORT, "stubs/pbx/accounts.txt");
		ServiceController<SoftPhoneService> svc = null;
		try
		{
			app.prefs.edit().putBoolean("Encrypt", false).commit();
			SoftPhoneApplication.bIsEncrypt = false;
			launch();
			Intent started = null;
			for (int i = 0; i < 40 && started == null; i++)
			{
				shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
				started = shadowOf(app).getNextStartedService();
			}
			svc = Robolectric.buildService(SoftPhoneService.class, started).create().startCommand(0, 1);
			waitFor("registered", () -> SoftphoneDialog.bPbxSocketConnected);

			push("packet", "mdspatch", "cause", "1", "extra", "[0301234][Bob][200][Sales]");
			tap(shown(15).actions[0].actionIntent);
			pbx.console("ring 0301234 Bob");
			waitFor("answered", () -> SoftPhoneActivity.apps.GetState(1) == 5);
			assertTrue(pbx.log.contains("< ANSWER 1"));
			assertTrue(startedService(ActiveCallService.class));

			pbx.console("hangup");
			waitFor("idle", () -> SoftPhoneActivity.apps.GetState(1) == 0);
			assertEquals(ActiveCallService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
			assertNull("no \"Calling via Sales\" on the next call", SoftPhoneApplication.calledName);

			// without an answer on the push the engine rings, with the ringing notice
			pbx.console("ring 0301234 Bob");
			waitFor("ringing", () -> SoftPhoneActivity.apps.GetState(1) == 7);
			assertTrue(startedService(RingingCallService.class));
			pbx.console("hangup");
			waitFor("idle", () -> SoftPhoneActivity.apps.GetState(1) == 0);
			assertEquals(RingingCallService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		}
		finally
		{
			if (svc != null) svc.destroy();
			pbx.stop();
		}
	}
}
