/*
 * Turns incoming push messages into softphone notifications, activity launches and shared flags.
 * onMessageReceived first reads preferences, the app's focus and pause flags and the runtime
 * permissions, and stops early or posts a restart request when something is missing. Otherwise it
 * flattens the message's data map with toString() and matches substrings such as "ping=mdspatch",
 * "packet=mdspatch", "cause=N" and ", extra=" to pick a branch. Each branch posts or cancels a
 * notification, starts SoftPhoneActivity, or sets static fields on SoftPhoneApplication that other
 * code reads later. onNewToken saves the new registration token in the same default preferences
 * and brings the activity to the front.
 */
package com.elronix.softphonelib;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.format.Time;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import dialog.SoftphoneDialog;

/**
 * Has no fields of its own. All state shared with the rest of the app lives in static fields of
 * SoftPhoneApplication, SoftPhoneActivity and SoftphoneDialog, so each message reads and writes
 * that shared state directly.
 */
public class FirebaseMsgingService extends FirebaseMessagingService {

	// Called when a new FCM message is received.
	@Override
	public void onMessageReceived(RemoteMessage remoteMessage)
	{

		String str;
		// bFocus is true when any app screen reports focus. bInt starts as the PowerManager
		// interactive state and is later narrowed by bFocus. blog3 and blog5 are extra logging
		// switches read from preferences.
		boolean bFocus=false,bInt=false,blog3=false;
		boolean blog5= false;
		boolean bChat=false;
		// Starts from the "DND" preference. Later it can also be forced true by a one-character or
		// empty ringtone preference, or by a flag inside a chat payload.
		boolean bNoRings=false;
		// Stays false below API 23, where permissions are granted at install time and no runtime
		// check is made.
		boolean bPermMissing=false;

		SharedPreferences prefs;
		String strSoftPhoneIP="", strRingPreff="";

		// The same default preference store that onNewToken writes the registration token into.
		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		// A null address means no server is configured. It is checked only after the permission
		// block, so a missing permission still produces the restart prompt even when no address is
		// set.
		strSoftPhoneIP = prefs.getString("ipaddrs1", null);
		bNoRings = prefs.getBoolean("DND", false);
		blog3 = prefs.getBoolean("blog3_01",false);
		blog5 = prefs.getBoolean("blog5_01",false);

		bChat = SoftPhoneApplication.getAppContext().getChatSupport();

		// Any one of the six focus flags counts. The combined value only matters later, when it
		// decides whether the device is treated as interactive.
		if ((SoftPhoneApplication.bSoftActFocus) || (SoftPhoneApplication.bPrefsFocus) || (SoftPhoneApplication.bDivFocus)|| (SoftPhoneApplication.bMessagesFocus) || (SoftPhoneApplication.bContactsFocus) || (SoftPhoneApplication.bDetailsFocus))
			bFocus = true;

		// While the connection is paused, messages are dropped before any logging, permission
		// check or notification.
		if (SoftPhoneApplication.bPauseConnection)
			return;


		// The three base permissions are checked only on API 23 and above. A single missing one is
		// enough to block normal handling.
		if (Build.VERSION.SDK_INT >= 23)
		{
			bPermMissing = (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED)
					|| (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
					|| (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED);

		}
		// POST_NOTIFICATIONS exists only from API 33, so it is OR'd into the earlier result there.
		// It is never checked on older releases.
		if (Build.VERSION.SDK_INT >= 33)
		{

			bPermMissing = bPermMissing || (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED);
		}

		// Missing permissions: ask the user to restart the app instead of processing the message
		if (bPermMissing)
		{

			// The null check sits inside this branch because the message is dereferenced here
			// before the general null check further down.
			if (remoteMessage == null)
				return;

			// Check if message contains a data payload.
			if (remoteMessage.getData().size() > 0)
			{

				// A message containing "cause=4" does not trigger the restart prompt while
				// permissions are missing. It is simply dropped.
				if (remoteMessage.getData().toString().contains("cause=4"))
					return;

				// May be null. The notify call below is guarded, so a missing manager only means
				// nothing is shown.
				final NotificationManager mNM = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

				// Intent used when clicking on this app in the status bar
				Intent mResultIntent = new Intent(getApplicationContext(),SoftPhoneActivity.class);
				// The empty MDS_IncomFire extra marks the launch as coming from this alert for
				// SoftPhoneActivity to read.
				mResultIntent.putExtra("MDS_IncomFire","");
				PendingIntent resultPendingIntent;
				PendingIntent resultPendingIntent1;

				// FLAG_IMMUTABLE exists from API 23, which is Build.VERSION_CODES.M. Request codes
				// 0 and 16 make two separate PendingIntents over the same Intent: one for the
				// full-screen launch and one for a tap.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
				{
					resultPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, mResultIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
					resultPendingIntent1 = PendingIntent.getActivity(getApplicationContext(), 16, mResultIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
				}
				else
				{
					resultPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, mResultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
					resultPendingIntent1 = PendingIntent.getActivity(getApplicationContext(), 16, mResultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				}

				// On API 26 and above the system only shows notifications posted to an existing
				// channel. This id must therefore match a channel registered for the current
				// ringNotifNum with the "ds" suffix.
				NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getApplicationContext(), "NOTIF_" + SoftPhoneApplication.ringNotifNum + "ds")
						.setSmallIcon(R.drawable.alert)
						.setContentTitle(getApplicationContext().getString(R.string.mds_app_name))
						.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.dubline_icon))
						.setPriority(Notification.PRIORITY_MAX)
						.setCategory(Notification.CATEGORY_CALL)
						.setFullScreenIntent(resultPendingIntent, true)
						.setAutoCancel(true)
						.setColor(getApplicationContext().getResources().getColor(R.color.color_primary_dark))
						.setOnlyAlertOnce(true)
						.setContentIntent(resultPendingIntent1);

				// The same request_restart text serves as both the collapsed line and the expanded
				// big-text body.
				mBuilder.setContentText(SoftPhoneApplication.getAppContext().getResources().getString(R.string.request_restart));
				mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(SoftPhoneApplication.getAppContext().getResources().getString(R.string.request_restart)));


				// When the user dismisses the alert, MyBroadcastReceiver is told which
				// notification id was removed through the NOTIFICATION_RESTART_ID extra.
				Intent cancelIntent = new Intent(this, SoftPhoneApplication.MyBroadcastReceiver.class);
				cancelIntent.putExtra("NOTIFICATION_RESTART_ID", SoftPhoneApplication.NOTIFICATION_RESTART_ID);

				PendingIntent cancelPendingIntent;
				// getBroadcast and getActivity PendingIntents are distinct even with the same
				// request code 16, so this does not replace the tap intent above.
				if (Build.VERSION.SDK_INT >= 23)
					cancelPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 16, cancelIntent, PendingIntent.FLAG_IMMUTABLE);
				else
					cancelPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 16, cancelIntent, 0);
				mBuilder.setDeleteIntent(cancelPendingIntent);


				Notification note = mBuilder.build();

				// FLAG_INSISTENT repeats the alert sound until the notification is cancelled or
				// opened.
				note.flags |= Notification.FLAG_INSISTENT;

				if (mNM != null)
					mNM.notify(SoftPhoneApplication.NOTIFICATION_RESTART_ID,note);

			}
			// Returns whether or not a notification was posted, so no message is processed
			// normally while any permission is missing.
			return;
		}
		else
		{
			// With all permissions granted, a null message or an unset server address ends
			// handling silently, with no log entry.
			if ((remoteMessage == null) || (strSoftPhoneIP==null))
				return;
		}

		// "%c" gives the locale's date-and-time form. It is used only as a timestamp prefix for
		// the log lines below.
		Time now = new Time(Time.getCurrentTimezone());
		now.setToNow();
		str = now.format("%c");

		// The internal debug log always receives the full payload. Logcat receives it only when
		// global logging or the blog3 preference is on.
		SoftPhoneApplication.getAppContext().DBG_LOG(str + " [" + remoteMessage.getData().toString() + "]");
		if ((SoftPhoneApplication.bLog) || (blog3))
		{

			Log.e("FIRE", "[" + remoteMessage.getData().toString() + "] " + str);
		}

		// Requires an address longer than one character and a non-empty data map. Anything else
		// ends here after logging.
		if ((strSoftPhoneIP.length() > 1) && (remoteMessage.getData().size() > 0))
		{

			getPackageName();

			// The default is ringUriPath, so a missing preference keeps ringing enabled. A stored
			// value of zero or one characters forces the quiet path for every branch below.
			strRingPreff = prefs.getString("ringTonePref", SoftPhoneApplication.ringUriPath);
			if ((strRingPreff != null) && (strRingPreff.length() <= 1))
				bNoRings = true;


			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			// Read once per message. The focus check below can only turn it from true to false.
			bInt = pm.isInteractive(); // false - both Phone in Sleep and just the Screen in Sleep

			str = remoteMessage.getData().toString();
			// Logs only the part between "cause=" and ", extra=". For "{cause=3, extra=5}", i is 1
			// and j is 8, so reas is "cause=3". When either marker is absent nothing is logged.
			if (str.contains("cause="))
			{
				int i = str.indexOf("cause=");
				int j = str.indexOf(", extra=");
				if ((i != -1) && (j != -1))
				{
					String reas = str.substring(i,j);
					if (SoftPhoneApplication.bLog)
						Log.e("FIRE", "(" + reas + ") bInt (" + bInt + ") bFocus (" + bFocus + ") bChat (" + bChat + ")");
					SoftPhoneApplication.getAppContext().DBG_LOG("FIRE: bInt (" + bInt + ") bFocus (" + bFocus + ") bChat (" + bChat + ")");
				}
			}

			if ((bInt) && (!bFocus))
				bInt = false; // only treat the device as interactive while one of the app's screens has focus


			// 0 equals CALL_STATE_IDLE, so without a TelephonyManager the device is treated as not
			// being in a cellular call.
			int callState = 0;
			TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			if (telephonyManager != null)
				callState = telephonyManager.getCallState();

			// Tested before "packet=mdspatch", so a payload containing both strings is handled
			// only as a ping. A ping only marks the app alive, and only while no cellular call is
			// in progress.
			if (remoteMessage.getData().toString().contains("ping=mdspatch"))
			{

				if (callState == TelephonyManager.CALL_STATE_IDLE)
					SoftPhoneApplication.bPingedAlive = true;


			}
			else
			if (remoteMessage.getData().toString().contains("packet=mdspatch"))
			{

				// The cause checks run in this order: 3, 2, 7, 1, 4, then everything else. Because
				// they use contains(), the first substring that matches decides the branch.
				if (remoteMessage.getData().toString().contains("cause=3"))
				{

					// -1 means the payload carried no count, which selects the generic text below.
					// A value that cannot be parsed becomes 0 instead.
					int iValue = -1;

					if (remoteMessage.getData().toString().contains(", extra="))
					{

						// The count starts right after ", extra=", which is 8 characters long. It
						// ends at the first '(' or, if there is none, at the first '}'. For
						// "{packet=mdspatch, cause=3, extra=4}" this yields "4", and for
						// "…extra=2(…)}" it yields "2".
						int i=remoteMessage.getData().toString().indexOf(", extra=") + 8;

						int j=remoteMessage.getData().toString().indexOf('(');
						if (j==-1)
							j=remoteMessage.getData().toString().indexOf('}');

						try
						{
							iValue = Integer.parseInt(remoteMessage.getData().toString().substring(i, j));
						}
						catch (NumberFormatException nfe)
						{
							// A non-numeric count becomes 0, which cancels the missed-call
							// notification below rather than showing one.
							iValue = 0;
							if (SoftPhoneApplication.bLog)
								Log.e("FIRE", "MC number format error");
							SoftPhoneApplication.getAppContext().DBG_LOG("MC number format error");
						}
					}

					NotificationManager mNotifyMgr;
					NotificationCompat.Builder mBuilder;

					mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

					// Built without a channel id. Every path below that posts the notification
					// sets one explicitly, which API 26 and above require.
					mBuilder = new NotificationCompat.Builder(getApplicationContext());

					mBuilder.setContentTitle(SoftPhoneApplication.getAppContext().getResources().getString(R.string.mds_app_name));

					if (iValue != -1)
					{
						// A count of 0 cancels any existing missed-call notification and returns,
						// so bCheckMissedCalls is not set on this path.
						if (iValue == 0)
						{

							if (mNotifyMgr != null)
								mNotifyMgr.cancel(SoftPhoneApplication.NOTIFICATION_MC_ID);

							return;
						} else if (iValue != 1) {

							// Any count other than 0 or 1 uses the plural text and always uses the
							// NOTIFICATION_MANY_ID channel, whatever bNoRings says.
							mBuilder.setContentText(iValue + " " + SoftPhoneApplication.getAppContext().getResources().getString(R.string.missed_calls));
							mBuilder.setChannelId("NOTIFICATION_MANY_ID");

						}
						else
						{
							// Exactly one uses the singular text. It gets the NOTIFICATION_ONE_ID
							// channel unless rings are suppressed.
							mBuilder.setContentText(iValue + " " + SoftPhoneApplication.getAppContext().getResources().getString(R.string.missed_call));
							if (!bNoRings)
								mBuilder.setChannelId("NOTIFICATION_ONE_ID");
							else
								mBuilder.setChannelId("NOTIFICATION_MANY_ID");

						}
					} else {
						// Without a count, generic text is shown. The channel choice follows
						// bNoRings, as in the single-item case.
						mBuilder.setContentText(SoftPhoneApplication.getAppContext().getResources().getString(R.string.mc_notif));
						if (!bNoRings)
							mBuilder.setChannelId("NOTIFICATION_ONE_ID");
						else
							mBuilder.setChannelId("NOTIFICATION_MANY_ID");

					}

					mBuilder.setSmallIcon(R.drawable.missed_call);
					mBuilder.setPriority(Notification.PRIORITY_DEFAULT);

					// Tapping opens SoftPhoneActivity with an MDS_MCNotif extra so the activity
					// can tell what opened it.
					Intent resultIntent = new Intent(this, SoftPhoneActivity.class);

					resultIntent.putExtra("MDS_MCNotif", "MC Message");

					// Reuse an existing Activity instance rather than stacking a new one
					resultIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

					PendingIntent resultPendingIntent;

					// The badge number is set only on API 23 and above. Request code 12 keeps this
					// PendingIntent apart from the voice-mail (13), chat (17), call (15) and
					// restart (16) ones.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
					{
						mBuilder.setNumber(iValue);
						resultPendingIntent = PendingIntent.getActivity(getApplicationContext(), 12, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
					}
					else
						resultPendingIntent = PendingIntent.getActivity(getApplicationContext(), 12, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
					mBuilder.setContentIntent(resultPendingIntent);
					// Posting under the fixed NOTIFICATION_MC_ID replaces the previous missed-call
					// notification instead of stacking a new one.
					if (mNotifyMgr != null)
						mNotifyMgr.notify(SoftPhoneApplication.NOTIFICATION_MC_ID, mBuilder.build());

					// A shared flag left for other code to pick up. It is set only after a
					// notification was built, not on the cancel path.
					SoftPhoneApplication.bCheckMissedCalls = true;

				} else if (remoteMessage.getData().toString().contains("cause=2")) {

					// Same count parsing and text rules as the missed-call branch, but uses
					// NOTIFICATION_VM_ID, the voice-mail strings and request code 13. It sets no
					// shared flag afterwards.
					int iValue = -1;

					if (remoteMessage.getData().toString().contains(", extra=")) {

						int i = remoteMessage.getData().toString().indexOf(", extra=") + 8;

						int j = remoteMessage.getData().toString().indexOf('(');
						if (j == -1)
							j = remoteMessage.getData().toString().indexOf('}');


						try {
							iValue = Integer.parseInt(remoteMessage.getData().toString().substring(i, j));
						} catch (NumberFormatException nfe) {
							// As with missed calls, an unparseable count turns into 0 and clears
							// the voice-mail notification.
							iValue = 0;
							if (SoftPhoneApplication.bLog)
								Log.e("FIRE", "VM number format error " + remoteMessage.getData());
							SoftPhoneApplication.getAppContext().DBG_LOG("VM number format error");
						}

					}

					NotificationManager mNotifyMgr;
					NotificationCompat.Builder mBuilder;

					mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

					mBuilder = new NotificationCompat.Builder(getApplicationContext());
					mBuilder.setContentTitle(SoftPhoneApplication.getAppContext().getResources().getString(R.string.mds_app_name));


					// 0 cancels the notification, 1 uses singular text, any other number uses
					// plural text on the NOTIFICATION_MANY_ID channel, and -1 uses the generic
					// vm_notif text.
					if (iValue != -1) {
						if (iValue == 0)
						{
							if (mNotifyMgr != null)
								mNotifyMgr.cancel(SoftPhoneApplication.NOTIFICATION_VM_ID);

							return;

						} else if (iValue != 1) {

							mBuilder.setContentText(iValue + " " + SoftPhoneApplication.getAppContext().getResources().getString(R.string.voice_mails));
							mBuilder.setChannelId("NOTIFICATION_MANY_ID");

						} else {

							mBuilder.setContentText(iValue + " " + SoftPhoneApplication.getAppContext().getResources().getString(R.string.voice_mail));
							if (!bNoRings)
								mBuilder.setChannelId("NOTIFICATION_ONE_ID");
							else
								mBuilder.setChannelId("NOTIFICATION_MANY_ID");

						}

					} else {
						mBuilder.setContentText(SoftPhoneApplication.getAppContext().getResources().getString(R.string.vm_notif));
						if (!bNoRings)
							mBuilder.setChannelId("NOTIFICATION_ONE_ID");
						else
							mBuilder.setChannelId("NOTIFICATION_MANY_ID");

					}

					mBuilder.setSmallIcon(R.drawable.voice_mails);
					mBuilder.setPriority(Notification.PRIORITY_DEFAULT);

					Intent resultIntent = new Intent(this, SoftPhoneActivity.class);
					resultIntent.putExtra("MDS_VMNotif", "VM Message");

					// Reuse an existing Activity instance rather than stacking a new one
					resultIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

					PendingIntent resultPendingIntent;

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
					{
						mBuilder.setNumber(iValue);
						resultPendingIntent = PendingIntent.getActivity(getApplicationContext(), 13, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT| PendingIntent.FLAG_IMMUTABLE);
					}
					else
						resultPendingIntent = PendingIntent.getActivity(getApplicationContext(), 13, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
					mBuilder.setContentIntent(resultPendingIntent);
					if (mNotifyMgr != null)
						mNotifyMgr.notify(SoftPhoneApplication.NOTIFICATION_VM_ID, mBuilder.build());

				}
				else if (remoteMessage.getData().toString().contains("cause=7")) {

					// Chat notifications are posted only when the app is not in front or the
					// screen is off, and only if chat support is enabled. Otherwise a chat message
					// has no effect here.
					if ((!bInt) && (bChat)) // screen off or app not in focus
					{

						int iValue = -1;

						if (remoteMessage.getData().toString().contains(", extra=")) {

							int i = remoteMessage.getData().toString().indexOf(", extra=") + 8;

							int j = remoteMessage.getData().toString().indexOf('(');
							if (j == -1)
								j = remoteMessage.getData().toString().indexOf('}');


							try {
								// Same count extraction as the other branches, with an unparseable
								// count again becoming 0.
								iValue = Integer.parseInt(remoteMessage.getData().toString().substring(i, j));
							} catch (NumberFormatException nfe) {
								iValue = 0;
								if (SoftPhoneApplication.bLog)
									Log.e("Fire", "CHAT number format error " + remoteMessage.getData());
								SoftPhoneApplication.getAppContext().DBG_LOG("CHAT number format error");
							}

							// The character three from the end of the flattened payload decides
							// whether this chat should ring. For a payload ending in "(0)}" that
							// character is '0', so bNoRings is forced true for this message only.
							if (remoteMessage.getData().toString().charAt(remoteMessage.getData().toString().length() - 3) == '0')
								bNoRings = true;

						}

						NotificationManager mNotifyMgr;
						NotificationCompat.Builder mBuilder;

						mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

						mBuilder = new NotificationCompat.Builder(getApplicationContext());
						mBuilder.setContentTitle(SoftPhoneApplication.getAppContext().getResources().getString(R.string.mds_app_name));


						// 0 cancels the chat notification and returns. Any other count, or no
						// count, posts one.
						if (iValue != -1)
						{
							if (iValue == 0)
							{
								if (mNotifyMgr != null)
									mNotifyMgr.cancel(SoftPhoneApplication.NOTIFICATION_CHAT_ID);

								return;

							} else if (iValue != 1) {

								mBuilder.setContentText(iValue + " " + SoftPhoneApplication.getAppContext().getResources().getString(R.string.chats));
								// Ringing chats use the "NOTIF_<ringNotifNum>n" channel, and
								// suppressed ones fall back to NOTIFICATION_MANY_ID. Unlike missed
								// calls and voice mail, the plural case can still ring.
								if (!bNoRings)
									mBuilder.setChannelId("NOTIF_" + SoftPhoneApplication.ringNotifNum +"n");
								else
									mBuilder.setChannelId("NOTIFICATION_MANY_ID");

							} else {

								mBuilder.setContentText(iValue + " " + SoftPhoneApplication.getAppContext().getResources().getString(R.string.chat));
								if (!bNoRings)
									mBuilder.setChannelId("NOTIF_" + SoftPhoneApplication.ringNotifNum +"n");
								else
									mBuilder.setChannelId("NOTIFICATION_MANY_ID");

							}

						} else {

							// A literal label is used when no count was sent, rather than a string
							// resource.
							mBuilder.setContentText("Chat");
							if (!bNoRings)
								mBuilder.setChannelId("NOTIF_" + SoftPhoneApplication.ringNotifNum +"n");
							else
								mBuilder.setChannelId("NOTIFICATION_MANY_ID");

						}

						mBuilder.setSmallIcon(R.drawable.chat_notif);
						mBuilder.setPriority(Notification.PRIORITY_DEFAULT);
						// Only the chat notification clears itself when tapped. The missed-call
						// and voice-mail ones stay until their branch cancels them with a count of
						// 0.
						mBuilder.setAutoCancel(true);

						Intent resultIntent = new Intent(this, SoftPhoneActivity.class);
						resultIntent.putExtra("MDS_CHATNotif", "CHAT Message");

						// Reuse an existing Activity instance rather than stacking a new one
						resultIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

						PendingIntent resultPendingIntent;

						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
						{
							// The badge number is set only on API 23 and above. Request code 17 is
							// unique to chat.
							mBuilder.setNumber(iValue);
							resultPendingIntent = PendingIntent.getActivity(getApplicationContext(), 17, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT| PendingIntent.FLAG_IMMUTABLE);
						}
						else
							resultPendingIntent = PendingIntent.getActivity(getApplicationContext(), 17, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
						mBuilder.setContentIntent(resultPendingIntent);
						if (mNotifyMgr != null)
							mNotifyMgr.notify(SoftPhoneApplication.NOTIFICATION_CHAT_ID, mBuilder.build());
					}

				} else if (remoteMessage.getData().toString().contains("cause=1")) {


					// Cleared first so that details from an earlier call cannot leak into this
					// one. They are filled in again further down only when this payload carries
					// "via" details.
					SoftPhoneApplication.calledName = null;
					SoftPhoneApplication.calledNumber = null;

					// On API 28 and below the activity is started directly with the raw payload,
					// and only when the app is not in front and no cellular call is active. From
					// API 29 the platform restricts starting activities from the background, and
					// this code posts a full-screen notification instead.
					if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P)
					{
						if (!bInt)
						{
							if (callState == TelephonyManager.CALL_STATE_IDLE) {
								Intent intent = new Intent(getApplicationContext(), SoftPhoneActivity.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);           // bring an existing Activity to the front instead of creating a new one
								intent.putExtra("MDS_Firebase", remoteMessage.getData().toString());
								startActivity(intent);
							}
						}
					}
					else
					{
						String origNumber;
						String calledAs;
						String outgoingViaNumber;
						String outgoingViaName;

						// All four fields default to empty strings, so the length checks below
						// work even when the payload has no ", extra=" part.
						origNumber = "";
						calledAs = "";
						outgoingViaNumber = "";
						outgoingViaName = "";

						// Fields of the extra are enclosed in [] brackets
						if (remoteMessage.getData().toString().contains(", extra=")) {

							// Once ", extra=" is present, the code expects at least one [..] pair.
							// Up to four bracketed fields are read in order: caller number, caller
							// label, via number, via name. For "[(2)555][A][(1)100][Desk]" it
							// yields "555", "A", "100" and "Desk".
							int iPos = remoteMessage.getData().toString().indexOf('[') + 1;
							int iPos1 = remoteMessage.getData().toString().indexOf(']');

							origNumber = remoteMessage.getData().toString().substring(iPos, iPos1);
							if (origNumber.length()>2)
							{
								// For values longer than two characters, everything up to and
								// including the first ')' is dropped, so "(2)555" becomes "555".
								if ((origNumber.indexOf(")") > -1))
									origNumber = origNumber.substring(origNumber.indexOf(")") + 1);
							}

							str = remoteMessage.getData().toString().substring(iPos1 + 1);
							iPos = str.indexOf('[') + 1;
							iPos1 = str.indexOf(']');
							// iPos is indexOf + 1, so 0 means no '[' was found. Each later field
							// is read only if its bracket pair exists, and str is moved past the
							// consumed pair.
							if ((iPos != 0) && (iPos1 != -1)) {
								calledAs = str.substring(iPos, iPos1);
								str = str.substring(iPos1 + 1);
							}

							iPos = str.indexOf('[') + 1;
							iPos1 = str.indexOf(']');
							if ((iPos != 0) && (iPos1 != -1)) {
								outgoingViaNumber = str.substring(iPos, iPos1);
								if (outgoingViaNumber.length()>2)
								{
									if ((outgoingViaNumber.indexOf(")") > -1))
										outgoingViaNumber = outgoingViaNumber.substring(outgoingViaNumber.indexOf(")") + 1);
								}

								str = str.substring(iPos1 + 1);
							}

							iPos = str.indexOf('[') + 1;
							iPos1 = str.indexOf(']');
							if ((iPos != 0) && (iPos1 != -1)) {
								outgoingViaName = str.substring(iPos, iPos1);

							}

						}
						// Show the contact's name when the caller is in the address book
						if (origNumber.length() > 2) {
							// Needs READ_CONTACTS, which was checked above. The contacts lookup is
							// keyed by the cleaned caller number.
							ContentResolver resolver = getApplicationContext().getContentResolver();
							Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(origNumber));
							String[] projection = new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup._ID};
							String selection = null;
							String[] selectionArgs = null;
							Cursor c = resolver.query(uri, projection, selection, selectionArgs, null);

							if (c != null) {
								String name = null;
								try {
									// If several contacts match, the last row's display name wins.
									// A found name replaces the label sent in the payload.
									while (c.moveToNext()) {
										name = c.getString(c.getColumnIndexOrThrow(ContactsContract.PhoneLookup.DISPLAY_NAME));
									}

									if (name != null)
										calledAs = name;
								} catch (Exception e) {
									if (SoftPhoneApplication.bLog)
										Log.e("FIRE", "excp after photo thumb");
									SoftPhoneApplication.getAppContext().DBG_LOG("excp after photo thumb");
								} finally {
									// The cursor is closed in finally, so it is released even when
									// the column lookup throws.
									c.close();
								}
							}
						}

						// Via details are stored only when the name or the number has more than
						// two characters. Otherwise the nulls set above remain.
						if ((outgoingViaName.length() > 2) || (outgoingViaNumber.length() > 2))
						{
							SoftPhoneApplication.calledName = outgoingViaName;
							SoftPhoneApplication.calledNumber = outgoingViaNumber;
						}

						// These flags record that the app was woken for a call and clear any
						// answer or decline left over from an earlier startup. They are set before
						// the notification, even when the app is in front.
						SoftPhoneApplication.iPingedReason = 2;
						SoftPhoneApplication.bPingedAlive = true;
						SoftPhoneApplication.bStartupAnswer = false;
						SoftPhoneApplication.bStartupDecline = false;

						// When the app is in front and the screen is on, nothing further happens
						// here. Only the shared flags above change.
						if (!bInt)
						{
							// During an ongoing cellular call, a call-waiting notification is
							// shown instead. It has no Answer or Decline actions, is not insistent
							// and does not start the activity.
							if (callState != TelephonyManager.CALL_STATE_IDLE)
							{
								// Already in a call: show a call waiting notification
								if (SoftPhoneApplication.bLog)
									Log.e("FIRE", "Waiting Notif");
								SoftPhoneApplication.getAppContext().DBG_LOG("Waiting Notif");

								NotificationManager mNM = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);


								Intent mResultIntent = new Intent(getApplicationContext(), SoftPhoneActivity.class);
								mResultIntent.putExtra("MDS_IncomFire", "");
								PendingIntent resultPendingIntent;
								PendingIntent resultPendingIntent1;

								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
								{
									resultPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, mResultIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
									resultPendingIntent1 = PendingIntent.getActivity(getApplicationContext(), 15, mResultIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
								}
								else
								{
									resultPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, mResultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
									resultPendingIntent1 = PendingIntent.getActivity(getApplicationContext(), 15, mResultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
								}

								NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getApplicationContext(), "NOTIF_" +SoftPhoneApplication.ringNotifNum +"dsv")
										.setSmallIcon(R.drawable.inc_call)
										.setContentTitle(getApplicationContext().getString(R.string.mds_app_name))
										.setLargeIcon(BitmapFactory.decodeResource(getResources(),R.drawable.dubline_icon))
										.setPriority(Notification.PRIORITY_MAX)
										.setCategory(Notification.CATEGORY_CALL)
										.setFullScreenIntent(resultPendingIntent, true)
										.setAutoCancel(true)
										.setColor(getApplicationContext().getResources().getColor(R.color.color_primary_dark))
										.setOnlyAlertOnce(true)
										.setContentIntent(resultPendingIntent1);

								if (blog5)
									Log.e("FIRE","Def. Notif 2");


								// The text branch needs more than one character in either field,
								// but the caller label is used only when it has more than two. For
								// example, label "AB" with number "555" shows "555".
								if ((calledAs.length() > 1) || (origNumber.length() > 1)) {

									str = getApplicationContext().getString(R.string.waiting) + " ";

									if (calledAs.length() > 2)
										str += calledAs;
									else
										str += origNumber;


									// Mention the line the call came in on unless it is our own extension
									if ((SoftPhoneApplication.sMyExtn == null) || (!outgoingViaNumber.equals(SoftPhoneApplication.sMyExtn))) {
										// The via name is preferred over the via number. Either
										// one must be longer than two characters to be appended.
										if (outgoingViaName.length() > 2) {
											str += " " + getApplicationContext().getString(R.string.callingvia) + " " + outgoingViaName;
										} else if (outgoingViaNumber.length() > 2) {
											str += " " + getApplicationContext().getString(R.string.callingvia) + " " + outgoingViaNumber;
										}
									}

									mBuilder.setContentText(str);
									mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(str));
								} else {
									str = "(" + getApplicationContext().getString(R.string.waiting2) + ")";

									mBuilder.setContentText(str);
								}

								// Request code 15 is shared with the incoming-call delete intent.
								// The cause=4 branch and the receiver identify the notification by
								// NOTIFICATION_INCOMFIRE_ID.
								Intent cancelIntent = new Intent(this, SoftPhoneApplication.MyBroadcastReceiver.class);
								cancelIntent.putExtra("NOTIFICATION_INCOMFIRE_ID", SoftPhoneApplication.NOTIFICATION_INCOMFIRE_ID);

								PendingIntent cancelPendingIntent;
								if (Build.VERSION.SDK_INT >= 23)
									cancelPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 15, cancelIntent, PendingIntent.FLAG_IMMUTABLE);
								else
									cancelPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 15, cancelIntent, 0);
								mBuilder.setDeleteIntent(cancelPendingIntent);

								// The ignore action is a broadcast distinguished only by its
								// action string, with no extras, under request code 0.
								Intent ignoreIntent = new Intent(this, SoftPhoneApplication.MyBroadcastReceiver.class);

								ignoreIntent.setAction("ACTION_IGNORE");
								PendingIntent ignoreResultIntent;

								if (Build.VERSION.SDK_INT >= 23)
									ignoreResultIntent = PendingIntent.getBroadcast(this, 0, ignoreIntent, PendingIntent.FLAG_IMMUTABLE);
								else
									ignoreResultIntent = PendingIntent.getBroadcast(this, 0, ignoreIntent, 0);
								mBuilder.addAction(R.drawable.ignore_icon, getApplicationContext().getString(R.string.ignore), ignoreResultIntent);

								Notification note = mBuilder.build();

								// bNotifIncomfire is set only if the notification was actually
								// posted. The cause=4 branch relies on this flag to know there is
								// something to cancel.
								if (mNM != null)
								{
									mNM.notify(SoftPhoneApplication.NOTIFICATION_INCOMFIRE_ID, note);
									if (SoftPhoneApplication.bLog)
										Log.e("FIRE","Set bNotifIncomfire");
									SoftPhoneApplication.getAppContext().DBG_LOG("Set bNotifIncomfire");
									SoftPhoneApplication.bNotifIncomfire = true;
									SoftPhoneApplication.bNotifComplete = false;
								}

							} else {
								if (SoftPhoneApplication.bLog)
									Log.e("FIRE", "Notif");
								SoftPhoneApplication.getAppContext().DBG_LOG("Notif");

								NotificationManager mNM = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

								Intent mResultIntent = new Intent(getApplicationContext(), SoftPhoneActivity.class);
								mResultIntent.putExtra("MDS_IncomFire", "");
								PendingIntent resultPendingIntent;
								PendingIntent resultPendingIntent1;
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
								{
									resultPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, mResultIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
									resultPendingIntent1 = PendingIntent.getActivity(getApplicationContext(), 15, mResultIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
								}
								else
								{
									resultPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, mResultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
									resultPendingIntent1 = PendingIntent.getActivity(getApplicationContext(), 15, mResultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
								}

								// Starts on the plain "d" channel. The ringer-mode switch and the
								// checks after it may replace it before the notification is built.
								NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getApplicationContext(), "NOTIF_" + SoftPhoneApplication.ringNotifNum + "d")
										.setSmallIcon(R.drawable.inc_call)
										.setContentTitle(getApplicationContext().getString(R.string.mds_app_name))
										.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.dubline_icon))
										.setPriority(Notification.PRIORITY_MAX)
										.setCategory(Notification.CATEGORY_CALL)
										.setFullScreenIntent(resultPendingIntent, true)
										.setAutoCancel(true)
										.setColor(getApplicationContext().getResources().getColor(R.color.color_primary_dark))
										.setOnlyAlertOnce(true)
										.setContentIntent(resultPendingIntent1);

								if (blog5)
									Log.e("FIRE","Def. Notif 1");

								// Pick the channel matching the ringer mode and vibrate setting
								boolean bIsVibed = false;
								// The channel is chosen as follows. Silent without
								// vibrate-when-ringing gives "ds". Silent with it, or vibrate
								// mode, gives "dsv". Normal with vibrate-when-ringing gives "dv".
								// Normal without it keeps "d". bIsVibed records whether a
								// vibrating variant was picked.
								AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
								int vMode = audioManager.getRingerMode();

								switch (vMode)
								{
									case AudioManager.RINGER_MODE_SILENT:
										if (Settings.System.getInt(getApplicationContext().getContentResolver(), Settings.System.VIBRATE_WHEN_RINGING, 0) != 1) {
											mBuilder.setChannelId("NOTIF_" + SoftPhoneApplication.ringNotifNum + "ds");
											if (blog5)
												Log.e("FIRE", "Notif " + SoftPhoneApplication.ringNotifNum + "ds");
										} else {
											mBuilder.setChannelId("NOTIF_" + SoftPhoneApplication.ringNotifNum + "dsv");
											if (blog5)
												Log.e("FIRE", "Notif " + SoftPhoneApplication.ringNotifNum + "dsv");
											bIsVibed = true;
										}
										break;

									case AudioManager.RINGER_MODE_VIBRATE:
										mBuilder.setChannelId("NOTIF_" + SoftPhoneApplication.ringNotifNum + "dsv");
										if (blog5)
											Log.e("FIRE", "Notif " + SoftPhoneApplication.ringNotifNum + "dsv");
										bIsVibed = true;
										break;

									case AudioManager.RINGER_MODE_NORMAL:
										if (Settings.System.getInt(getApplicationContext().getContentResolver(), Settings.System.VIBRATE_WHEN_RINGING, 0) == 1) {
											mBuilder.setChannelId("NOTIF_" + SoftPhoneApplication.ringNotifNum + "dv");
											if (blog5)
												Log.e("FIRE", "Notif " + SoftPhoneApplication.ringNotifNum + "dv");
											bIsVibed = true;
										}
										break;
								}

								// An ongoing ring, an active dialog call or suppressed rings
								// override the switch result with the silent "ds" channel, even if
								// a vibrating one was chosen.
								if ((SoftPhoneApplication.bRinging) || (SoftphoneDialog.bCallActive) || (bNoRings)) {

									if (blog5)
										Log.e("FIRE", "bRinging & dnd SET");
									mBuilder.setChannelId("NOTIF_" + SoftPhoneApplication.ringNotifNum + "ds");
									if (blog5)
										Log.e("FIRE", "Notif " + SoftPhoneApplication.ringNotifNum + "ds");

								} else {
									if (blog5)
										Log.e("FIRE", "bRinging & dnd NOT SET");

									// Use the custom ringtone channel only if it carries the ringtone chosen in the preferences
									NotificationChannel chan = mNM.getNotificationChannel("NOTIF_" + SoftPhoneApplication.ringNotifNum + "x");
									if (chan != null) {
										String strPrefPath = prefs.getString("ringTonePref", SoftPhoneApplication.ringUriPath);
										if (strPrefPath != null) {
											if (!strPrefPath.equals(SoftPhoneApplication.ringUriPath)) {
												if ((chan.getSound() != null) && (chan.getSound().toString().equals(strPrefPath))) {
													if (bIsVibed) {
														mBuilder.setChannelId("NOTIF_" + SoftPhoneApplication.ringNotifNum + "xv");
														if (blog5)
															Log.e("FIRE", "Notif " + SoftPhoneApplication.ringNotifNum + "xv");
													} else {
														mBuilder.setChannelId("NOTIF_" + SoftPhoneApplication.ringNotifNum + "x");
														if (blog5)
															Log.e("FIRE", "Notif " + SoftPhoneApplication.ringNotifNum + "x");
													}
												}
												else
													Log.e("FIRE", "Notif 2 not equal prefPath " + strPrefPath + " chan");
											}
											else
												Log.e("FIRE", "Notif 2 not equal prefPath " + strPrefPath + " ringUriPath " + SoftPhoneApplication.ringUriPath);
										}
										else if (blog5)
											Log.e("FIRE", "Notif 2 uriPath null");
									}
									else if (blog5)
										Log.e("FIRE","Notif 2 chan null");
								}


								// Same text rules as the call-waiting notification, using the
								// incoming strings instead.
								if ((calledAs.length() > 1) || (origNumber.length() > 1)) {
									str =  getApplicationContext().getString(R.string.incoming) + " ";

									if (calledAs.length() > 2)
										str += calledAs;
									else
										str += origNumber;


									// Mention the line the call came in on unless it is our own extension
									if ((SoftPhoneApplication.sMyExtn == null) || (!outgoingViaNumber.equals(SoftPhoneApplication.sMyExtn))) {
										if (outgoingViaName.length() > 2) {
											str += " " + getApplicationContext().getString(R.string.callingvia) + " " + outgoingViaName;
										} else if (outgoingViaNumber.length() > 2) {
											str += " " + getApplicationContext().getString(R.string.callingvia) + " " + outgoingViaNumber;
										}
									}

									mBuilder.setContentText(str);
									mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(str));
								} else {
									str = "(" + getApplicationContext().getString(R.string.incoming2) + ")";

									mBuilder.setContentText(str);
								}

								Intent cancelIntent = new Intent(this, SoftPhoneApplication.MyBroadcastReceiver.class);
								cancelIntent.putExtra("NOTIFICATION_INCOMFIRE_ID", SoftPhoneApplication.NOTIFICATION_INCOMFIRE_ID);

								PendingIntent cancelPendingIntent;
								if (Build.VERSION.SDK_INT >= 23)
									cancelPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 15, cancelIntent, PendingIntent.FLAG_IMMUTABLE);
								else
									cancelPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 15, cancelIntent, 0);
								mBuilder.setDeleteIntent(cancelPendingIntent);

								// Answer and Decline reuse request code 15 with the content
								// intent. PendingIntent identity compares the action but not the
								// extras, so the "Positive" and "Negative" actions keep the three
								// intents apart.
								Intent messageIntents = new Intent(this,SoftPhoneActivity.class);

								messageIntents.putExtra("MDS_IncomFire", "Positive");
								messageIntents.setAction("Positive");
								PendingIntent messagePendingIntent;
								if (Build.VERSION.SDK_INT >= 23)
									messagePendingIntent = PendingIntent.getActivity(getApplicationContext(), 15, messageIntents, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
								else
									messagePendingIntent = PendingIntent.getActivity(getApplicationContext(), 15, messageIntents, PendingIntent.FLAG_UPDATE_CURRENT);
								mBuilder.addAction(R.drawable.answer_icon, getApplicationContext().getString(R.string.answer), messagePendingIntent);


								Intent messageIntent = new Intent(this,SoftPhoneActivity.class);

								messageIntent.putExtra("MDS_IncomFire", "Negative");
								messageIntent.setAction("Negative");

								PendingIntent messagePendingIntent1;

								if (Build.VERSION.SDK_INT >= 23)
									messagePendingIntent1 = PendingIntent.getActivity(getApplicationContext(), 15, messageIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
								else
									messagePendingIntent1 = PendingIntent.getActivity(getApplicationContext(), 15, messageIntent, PendingIntent.FLAG_UPDATE_CURRENT);
								mBuilder.addAction(R.drawable.decline_icon, getApplicationContext().getString(R.string.decline), messagePendingIntent1);


								Intent ignoreIntent = new Intent(this, SoftPhoneApplication.MyBroadcastReceiver.class);

								ignoreIntent.setAction("ACTION_IGNORE");
								PendingIntent ignoreResultIntent;

								if (Build.VERSION.SDK_INT >= 23)
									ignoreResultIntent = PendingIntent.getBroadcast(this, 0, ignoreIntent, PendingIntent.FLAG_IMMUTABLE);
								else
									ignoreResultIntent = PendingIntent.getBroadcast(this, 0, ignoreIntent, 0);

								mBuilder.addAction(R.drawable.ignore_icon, getApplicationContext().getString(R.string.ignore), ignoreResultIntent);

								Notification note = mBuilder.build();

								// Insistent, so the alert keeps sounding until the call
								// notification is handled, dismissed or cancelled by cause=4.
								note.flags |= Notification.FLAG_INSISTENT;


								if (mNM != null)
								{
									mNM.notify(SoftPhoneApplication.NOTIFICATION_INCOMFIRE_ID, note);
									if (SoftPhoneApplication.bLog)
										Log.e("FIRE","Set bNotifIncomfire");
									SoftPhoneApplication.getAppContext().DBG_LOG("Set bNotifIncomfire");
									SoftPhoneApplication.bNotifIncomfire = true; // the incoming call notification needs to be cancelled later
									SoftPhoneApplication.bNotifComplete = false;
								}


								// The activity launch is attempted right after posting, with the
								// full payload in MDS_Firebase, as on older releases.
								Intent intent = new Intent(getApplicationContext(), SoftPhoneActivity.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);           // bring an existing Activity to the front instead of creating a new one
								intent.putExtra("MDS_Firebase", remoteMessage.getData().toString());
								startActivity(intent);
							}

						}
					}
				}
				else if (remoteMessage.getData().toString().contains("cause=4"))
				{
					// On API 28 and below the payload is simply passed to the activity. Above
					// that, the incoming-call notification is cleared here and the activity is
					// brought forward only while a ring is in progress.
					if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
						Intent intent = new Intent(getApplicationContext(), SoftPhoneActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);           // bring an existing Activity to the front instead of creating a new one
						intent.putExtra("MDS_Firebase", remoteMessage.getData().toString());
						startActivity(intent);
					}
					else
					{
						SoftPhoneApplication.bStartupAnswer = false;
						SoftPhoneApplication.bStartupDecline = false;

						// Only a notification that this service recorded as posted is cancelled.
						// The flag stays set if no NotificationManager was available.
						if (SoftPhoneApplication.bNotifIncomfire) {
							if (blog5)
								Log.e("FIRE", "CANCEL notif1");

							final NotificationManager mNM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
							if (mNM != null) {
								mNM.cancel(SoftPhoneApplication.NOTIFICATION_INCOMFIRE_ID);

								SoftPhoneApplication.bNotifIncomfire = false;
							}

						}

						if (SoftPhoneApplication.bRinging)
						{
							Intent intent = new Intent(getApplicationContext(), SoftPhoneActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);           // bring an existing Activity to the front instead of creating a new one
							intent.putExtra("MDS_Firebase", remoteMessage.getData().toString());
							startActivity(intent);
						}
					}
				}
				else
				{
					// Any packet not matched by the causes above, including cause=5, marks the app
					// alive with reason 3.
					SoftPhoneApplication.iPingedReason = 3;
					SoftPhoneApplication.bPingedAlive = true;

					if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {

						// On API 28 and below the activity is started only when the app is not in
						// front.
						if (!bInt)
						{
							Intent intent = new Intent(getApplicationContext(), SoftPhoneActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);           // bring an existing Activity to the front instead of creating a new one
							intent.putExtra("MDS_Firebase", remoteMessage.getData().toString());
							startActivity(intent);
						}
					}
					else
					{
						if (!bInt)
						{

							// Above API 28, when the app is not in front, an insistent alert is
							// posted under NOTIFICATION_RESTART_ID. It reuses the request codes
							// and channel of the restart prompt at the top.
							NotificationManager mNM = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

							Intent mResultIntent = new Intent(getApplicationContext(), SoftPhoneActivity.class);
							// cause=5 adds the "Logfiles" value to MDS_IncomFire and shows the
							// request_update text. Every other unmatched cause gets the restart
							// text and no extra.
							if (remoteMessage.getData().toString().contains("cause=5"))
								mResultIntent.putExtra("MDS_IncomFire", "Logfiles");
							PendingIntent resultPendingIntent;
							PendingIntent resultPendingIntent1;

							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
							{
								resultPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, mResultIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
								resultPendingIntent1 = PendingIntent.getActivity(getApplicationContext(), 16, mResultIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
							}
							else
							{
								resultPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, mResultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
								resultPendingIntent1 = PendingIntent.getActivity(getApplicationContext(), 16, mResultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
							}


							NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getApplicationContext(), "NOTIF_" + SoftPhoneApplication.ringNotifNum + "ds")
									.setSmallIcon(R.drawable.alert)
									.setContentTitle(getApplicationContext().getString(R.string.mds_app_name))
									.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.dubline_icon))
									.setPriority(Notification.PRIORITY_MAX)
									.setCategory(Notification.CATEGORY_CALL)
									.setFullScreenIntent(resultPendingIntent, true)
									.setAutoCancel(true)
									.setColor(getApplicationContext().getResources().getColor(R.color.color_primary_dark))
									.setOnlyAlertOnce(true)
									.setContentIntent(resultPendingIntent1);

							if (remoteMessage.getData().toString().contains("cause=5"))
							{

								mBuilder.setContentText(SoftPhoneApplication.getAppContext().getResources().getString(R.string.request_update));
								mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(SoftPhoneApplication.getAppContext().getResources().getString(R.string.request_update)));
							}
							else
							{
								mBuilder.setContentText(SoftPhoneApplication.getAppContext().getResources().getString(R.string.request_restart));
								mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(SoftPhoneApplication.getAppContext().getResources().getString(R.string.request_restart)));

							}

							Intent cancelIntent = new Intent(this, SoftPhoneApplication.MyBroadcastReceiver.class);
							cancelIntent.putExtra("NOTIFICATION_RESTART_ID", SoftPhoneApplication.NOTIFICATION_RESTART_ID);

							PendingIntent cancelPendingIntent;
							if (Build.VERSION.SDK_INT >= 23)
								cancelPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 16, cancelIntent, PendingIntent.FLAG_IMMUTABLE);
							else
								cancelPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 16, cancelIntent, 0);
							mBuilder.setDeleteIntent(cancelPendingIntent);

							Notification note = mBuilder.build();

							note.flags |= Notification.FLAG_INSISTENT;

							if (mNM != null)
							{
								mNM.notify(SoftPhoneApplication.NOTIFICATION_RESTART_ID,note);
							}
						}

						// Above API 28 the activity is started here whether or not the app is in
						// front, unlike the branch for API 28 and below.
						Intent intent = new Intent(getApplicationContext(), SoftPhoneActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);           // bring an existing Activity to the front instead of creating a new one
						intent.putExtra("MDS_Firebase", remoteMessage.getData().toString());
						startActivity(intent);
					}
				}
			}
		}
	}

	/**
	 * Saves the token under "mds_registration_id". apply() writes asynchronously, so readers in
	 * this process see the new value at once, while the disk copy follows.
	 */
	@Override
	public void onNewToken(String token) {
		super.onNewToken(token);
		// Store the updated registration token
		final SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
		prefsEditor.putString("mds_registration_id", token);
		prefsEditor.apply();

		// Only connection state 5 sets the ping reason to 1. Other states leave iPingedReason
		// unchanged.
		if (SoftPhoneActivity.iConnectionState == 5)
			SoftPhoneApplication.iPingedReason = 1;

		// Launched with no extras, so the activity sees a plain bring-to-front launch rather than
		// a message.
		Intent intent = new Intent(getApplicationContext(), SoftPhoneActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);           // bring an existing Activity to the front instead of creating a new one
		startActivity(intent);
	}

}
