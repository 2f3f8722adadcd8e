package com.elronix.softphonelib;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.SensorEventListener;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.GestureDetector;
import android.view.View;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import dialog.SoftphoneDialog;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class SoftPhoneActivity extends AppCompatActivity implements GestureDetector.OnGestureListener, SensorEventListener, View.OnClickListener, View.OnLongClickListener, SwipeRefreshLayout.OnRefreshListener
{
	private Context context;
	private SoftPhoneApplication app;

	static public ArrayList<grpDevices> grpdevices = null;
	public static AppStates apps = null;
	public static int memoryClass = 0;
	static SoftphoneApi softphoneApiDialog;


	// Works out what a dialled string means (contact lookup, emergency numbers, hidden service
	// codes, debug toggles, voicemail and line access codes), then sends the digits to the phone
	// API and updates the call appearance.
	public boolean makeCall(String s) {

		// Returns false when the string is handled on the device (emergency hand-off, service or
		// debug code) or when the PBX socket is down. Returns true when digits were sent, when the
		// voicemail picker is shown, or when fewer than two characters were given.
		if (SoftPhoneApplication.bLog) Log.e("SoftPhoneActivity", "makeCall " + s);
		DBG_LOG("makeCall " + s);

		String sToDial;
		String sToDisplay;
		String sName = null;

		// Cleared on every call so a voicemail flag left by an earlier call does not label this
		// one.
		SoftphoneDialog.bVoicemailCall = false;

		// The raw input is recorded even when it turns out to be a service code.
		sToDial = SoftphoneDialog.sLastDialled = s;

		if(sToDial.length() >= 2 ) {
			String sPhoto = null;
			String sPhotoThumb = null;

			// The contact lookup uses the raw string, before any prefixes are added. A match fills
			// the current appearance, or the blank one when none is active.
			Cursor c = context.getContentResolver().query(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(sToDial)), new String[]{ ContactsContract.Data.DISPLAY_NAME, ContactsContract.Data._ID, ContactsContract.Contacts.PHOTO_THUMBNAIL_URI, ContactsContract.Contacts.PHOTO_URI }, null, null, null);
			try
			{
				if (c != null && c.moveToNext())
				{
					sName  	  		= c.getString(c.getColumnIndexOrThrow(ContactsContract.Data.DISPLAY_NAME));
					sPhotoThumb     = c.getString(c.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI));
					sPhoto     		= c.getString(c.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.PHOTO_URI));
					if (apps != null)
					{
						if (SoftphoneDialog.iCurrentApp == SoftphoneDialog.appearance_EMPTY)
						{
							apps.SetState(SoftphoneDialog.appearance_BLANK, 0);
							apps.SetNameAndNumber(SoftphoneDialog.appearance_BLANK, sToDial, sName);
							apps.SetPhoto(SoftphoneDialog.appearance_BLANK, sPhoto);
							apps.SetPhotoThumb(SoftphoneDialog.appearance_BLANK, sPhotoThumb);
						} else
						{
							apps.SetNameAndNumber(SoftphoneDialog.iCurrentApp, sToDial, sName);
							apps.SetPhoto(SoftphoneDialog.iCurrentApp, sPhoto);
							apps.SetPhotoThumb(SoftphoneDialog.iCurrentApp, sPhotoThumb);
						}
					}
				}
			}
			finally
			{
				if (c != null)
				{
					c.close();
				}
			}

			// check for hidden system functions
			int i;
			boolean bInternal = false;
			if(SoftphoneDialog.internalContactNames != null) {
				// Indexes internalContactExtns and internalContactType by the length of
				// internalContactIdx, so the three lists must stay the same length and order.
				for (i = 0; i < SoftphoneDialog.internalContactIdx.size(); i++) {
					if (SoftphoneDialog.internalContactExtns.get(i).equals(sToDial)) {

						if (SoftphoneDialog.internalContactType.get(i).equals("3") || SoftphoneDialog.internalContactType.get(i).equals("4") || SoftphoneDialog.internalContactType.get(i).equals("5")) {
							bInternal = true;
							break;
						}
					}
				}
			}
			// Internal contacts of type 3, 4 or 5 skip every special code, number rewrite and
			// prefix below, and are dialled exactly as typed.
			if(!bInternal) {
				if ((sToDial.length() == 3) && (sToDial.startsWith("112")) ||
						(sToDial.length() == 3) && (sToDial.startsWith("999")) ||
						(sToDial.length() == 3) && (sToDial.startsWith("911"))) {

					// ACTION_DIAL only opens the system dialer with the number filled in; the user
					// still places the call there. Nothing is sent to the PBX.
					String tel = "tel:" + sToDial.trim();
					Intent dial = new Intent(Intent.ACTION_DIAL);
					dial.setData(Uri.parse(tel));
					startActivity(dial);


					return false;
				}

				// Logs a breadcrumb to Crashlytics and then throws an unchecked exception, so the
				// breadcrumb is attached to a crash report.
				if ((sToDial.length() == 8) && (sToDial.startsWith("*#0000*#"))) {
					Toast.makeText(this, "It's life, Jim, but not as we know it!", Toast.LENGTH_SHORT).show();
					FirebaseCrashlytics.getInstance().log("It's life, Jim, but not as we know it!");
					throw new RuntimeException("It's life, Jim, but not as we know it!");
				}


				if ((sToDial.length() == 5) && (sToDial.startsWith("*#0*#"))) {
					Toast.makeText(this, "Default Settings", Toast.LENGTH_SHORT).show();
					SoftPhoneApplication.getAppContext().setRingTone(SoftPhoneApplication.ringUriPath);
					SoftPhoneApplication.getAppContext().setEncrypt(true);
					SoftPhoneApplication.getAppContext().setSwapMode(0);
					SoftPhoneApplication.getAppContext().setLoggingPref();
					// Command 94 is sent only when the runtime flag actually changes, so repeating
					// a code does not resend it.
					if (SoftPhoneApplication.bIsEncrypt == false) {
						SoftPhoneApplication.bIsEncrypt = true;
						softphoneApiDialog.doCommand(94);
					}
					SoftPhoneApplication.getAppContext().delete_cache();
					SoftPhoneApplication.chatMsgs.clear();
					SoftPhoneApplication.newChatMsgs.clear();
					SoftPhoneApplication.chatConvs.clear();
					SoftPhoneApplication.bCheckGroups = true;
					SoftPhoneApplication.bCheckMissedCalls = true;
					SoftphoneDialog.iLoadVM = -1;
					if (SoftPhoneApplication.bChatSupport) {
						ViewPagerAdapter.lChats = -1;
						SoftphoneDialog.bLoadChatCount = true;
						SoftphoneDialog.bLoadChat = true;
						SoftphoneDialog.iLoadChatMembers = 0;
					}

					return false;
				}

				if ((sToDial.length() == 6) && (sToDial.startsWith("*#10*#"))) {
					Toast.makeText(this, "Encryption Disabled", Toast.LENGTH_SHORT).show();
					SoftPhoneApplication.getAppContext().setEncrypt(false);
					if (SoftPhoneApplication.bIsEncrypt == true) {
						SoftPhoneApplication.bIsEncrypt = false;
						softphoneApiDialog.doCommand(94);
					}
					return false;
				}
				if ((sToDial.length() == 6) && (sToDial.startsWith("*#11*#"))) {
					Toast.makeText(this, "Encryption Enabled (default)", Toast.LENGTH_SHORT).show();
					SoftPhoneApplication.getAppContext().setEncrypt(true);
					if (SoftPhoneApplication.bIsEncrypt == false) {
						SoftPhoneApplication.bIsEncrypt = true;
						softphoneApiDialog.doCommand(94);
					}
					return false;
				}

				// The audio mode is read from the fourth character. For example, "*#22*#" gives
				// mode 2. A non-digit such as "*#2A*#" or an out-of-range "*#25*#" falls back to
				// 0.
				if ((sToDial.length() == 6) && (sToDial.startsWith("*#2")) && (sToDial.endsWith("*#"))) {
					int iMode = 0;
					try {
						iMode = Integer.parseInt(sToDial.substring(3, 4));
					} catch (NumberFormatException e) {
						// Error, does not contain a number
					}
					if ((iMode > 0) && (iMode < 4)) {
						Toast.makeText(this, "Audio Mode " + iMode, Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(this, "Audio Mode default", Toast.LENGTH_LONG).show();
						iMode = 0;
					}

					SoftPhoneApplication.getAppContext().setSwapMode(iMode);
					return false;
				}

				if ((sToDial.length() == 4) && (sToDial.startsWith("*#*#"))) {
					String sTxt = "*#0*#. Default Settings";
					sTxt += "\n*#10*#. Disable Encryption";
					if (!SoftPhoneApplication.getAppContext().getEncrypt()) sTxt += " *";
					sTxt += "\n*#11*#. Enable Encryption";
					if (SoftPhoneApplication.getAppContext().getEncrypt()) sTxt += " *";
					sTxt += "\n*#2X*#. Audio Mode (spkr/mic/both) (" + SoftPhoneApplication.getAppContext().getSwapMode() + ")";
					Toast.makeText(this, sTxt, Toast.LENGTH_LONG).show();
					return false;
				}

				if ((sToDial.length() == 3) && (sToDial.startsWith("#0#"))) {
					SoftPhoneApplication.bLog = true;
					SoftPhoneApplication.bLog1 = false;
					SoftPhoneApplication.bLog2 = false;
					SoftPhoneApplication.bLog3 = false;
					SoftPhoneApplication.bLog4 = false;
					SoftPhoneApplication.bLog5 = false;
					SoftPhoneApplication.bLog8 = false;
					SoftPhoneApplication.bRtpLog = true;
					SoftPhoneApplication.bRtpLog1 = false;
					SoftPhoneApplication.bRtpLog2 = false;
					SoftPhoneApplication.getAppContext().setLoggingPref();
					Toast.makeText(this, "Debug enabled", Toast.LENGTH_SHORT).show();
					return false;
				}
				if ((sToDial.length() == 4) && (sToDial.startsWith("#00#"))) {
					SoftPhoneApplication.bLog = false;
					SoftPhoneApplication.bLog1 = false;
					SoftPhoneApplication.bLog2 = false;
					SoftPhoneApplication.bLog3 = false;
					SoftPhoneApplication.bLog4 = false;
					SoftPhoneApplication.bLog5 = false;
					SoftPhoneApplication.bLog8 = false;
					SoftPhoneApplication.bRtpLog = false;
					SoftPhoneApplication.bRtpLog1 = false;
					SoftPhoneApplication.bRtpLog2 = false;
					SoftPhoneApplication.getAppContext().setLoggingPref();
					Toast.makeText(this, "ALL Debug disabled", Toast.LENGTH_SHORT).show();
					return false;
				}

				if ((sToDial.length() == 3) && (sToDial.startsWith("#1#"))) { // RTP call stats
					SoftPhoneApplication.bLog = true;
					SoftPhoneApplication.bLog1 = true;
					SoftPhoneApplication.getAppContext().setLoggingPref();
					Toast.makeText(this, "RTP call stats enabled", Toast.LENGTH_LONG).show();
					return false;
				}
				if ((sToDial.length() == 3) && (sToDial.startsWith("#2#"))) { // Extra debug
					SoftPhoneApplication.bLog2 = true;
					SoftPhoneApplication.getAppContext().setLoggingPref();
					Toast.makeText(this, "Extra Debug enabled", Toast.LENGTH_LONG).show();
					return false;
				}

				if ((sToDial.length() == 3) && (sToDial.startsWith("#3#"))) { // State machine debug
					SoftPhoneApplication.bLog3 = true;
					SoftPhoneApplication.getAppContext().setLoggingPref();
					Toast.makeText(this, "StateMachine debug enabled", Toast.LENGTH_LONG).show();
					return false;
				}

				if ((sToDial.length() == 3) && (sToDial.startsWith("#4#"))) { // Websockets debug
					SoftPhoneApplication.bLog4 = true;
					SoftPhoneApplication.getAppContext().setLoggingPref();
					Toast.makeText(this, "Websockets debug enabled", Toast.LENGTH_LONG).show();
					return false;
				}

				if ((sToDial.length() == 3) && (sToDial.startsWith("#5#"))) { // Firebase debug
					SoftPhoneApplication.bLog5 = true;
					SoftPhoneApplication.getAppContext().setLoggingPref();
					Toast.makeText(this, "Firebase debug enabled", Toast.LENGTH_LONG).show();
					return false;
				}

				if ((sToDial.length() == 3) && (sToDial.startsWith("#6#"))) { // RTP packet capture
					SoftPhoneApplication.bRtpLog = true;
					SoftPhoneApplication.bRtpLog1 = true;
					SoftPhoneApplication.getAppContext().setLoggingPref();
					Toast.makeText(this, "RTP debug enabled", Toast.LENGTH_LONG).show();
					return false;
				}

				if ((sToDial.length() == 3) && (sToDial.startsWith("#7#"))) { // RTP bitmap capture
					SoftPhoneApplication.bRtpLog2 = true;
					SoftPhoneApplication.getAppContext().setLoggingPref();
					Toast.makeText(this, "RTP bitmap enabled", Toast.LENGTH_LONG).show();
					return false;
				}

				if ((sToDial.length() == 3) && (sToDial.startsWith("#8#"))) { // Chat
					SoftPhoneApplication.bLog8 = true;
					SoftPhoneApplication.getAppContext().setLoggingPref();
					Toast.makeText(this, "Chat enabled", Toast.LENGTH_LONG).show();
					return false;
				}

				if ((sToDial.length() == 3) && (sToDial.startsWith("#9#"))) { // Bluetooth
					SoftPhoneApplication.bRtpLog = false;
					SoftPhoneApplication.bRtpLog1 = false;
					SoftPhoneApplication.bRtpLog2 = false;
					SoftPhoneApplication.getAppContext().setLoggingPref();
					Toast.makeText(this, "BT enabled", Toast.LENGTH_LONG).show();
					return false;
				}

				if ((sToDial.length() == 3) && (sToDial.startsWith("###"))) { // List debug codes
					String sMsg = "";
					// From API 31, text toasts show at most two lines, so the list is split into
					// two-line toasts.
					if (Build.VERSION.SDK_INT >= 31) {
						Toast.makeText(this, "1. RTP Stats\n2. Extra", Toast.LENGTH_SHORT).show();
						Toast.makeText(this, "3. SM\n4. WS", Toast.LENGTH_SHORT).show();
						Toast.makeText(this, "5. Fire\n6. RTP Pkt", Toast.LENGTH_SHORT).show();
						Toast.makeText(this, "7. RTP Map\n8. Chat", Toast.LENGTH_SHORT).show();
						Toast.makeText(this, "9. BT", Toast.LENGTH_SHORT).show();
					} else {
						sMsg = "1. RTP Stats\n2. Extra";
						sMsg += "\n3. SM\n4. WS";
						sMsg += "\n5. Fire\n6. RTP Pkt";
						sMsg += "\n7. RTP Map\n8. Chat";
						sMsg += "\n9. BT";
						Toast.makeText(this, sMsg, Toast.LENGTH_LONG).show();
					}
					apps.PrintStates(true);
					return false;
				}

				if ((sToDial.length() == 5) && (sToDial.startsWith("#637#"))) {
					String sTxt;
					if (Build.VERSION.SDK_INT >= 31) {
						sTxt = "url: " + SoftPhoneApplication.getAppContext().getIpAddr1();
						sTxt += "\nreg: " + SoftPhoneApplication.getAppContext().getRegName();
						Toast.makeText(this, sTxt, Toast.LENGTH_SHORT).show();
						sTxt = "ver: " + SoftphoneDialog.sSystemInfo;
						sTxt += "\nmem: " + memoryClass + "M";
						Toast.makeText(this, sTxt, Toast.LENGTH_SHORT).show();
					}
					else
					{
						sTxt = "url: " + SoftPhoneApplication.getAppContext().getIpAddr1();
						sTxt += "\nreg: " + SoftPhoneApplication.getAppContext().getRegName();
						sTxt += "\nver: " + SoftphoneDialog.sSystemInfo;
						sTxt += "\nmem: " + memoryClass + "M";
						Toast.makeText(this, sTxt, Toast.LENGTH_LONG).show();
					}
					return false;
				}

				// Must be tested before the general five-character "#12" branch below. That branch
				// also sends the log but then goes on to dial the string.
				if ((sToDial.length() == 5) && (sToDial.startsWith("#127#"))) {
					SoftphoneDialog.bSendLog = true;
					softphoneApiDialog.doCommand(117);
					Toast.makeText(this, "Logfile sent", Toast.LENGTH_SHORT).show();
					return false;
				}
				boolean bMakeCall = false;
				// Any other five-character "#12.." code resets logging to the basic level, sends
				// the log, and still dials the digits as typed.
				if ((sToDial.length() == 5) && (sToDial.startsWith("#12"))) {
					SoftPhoneApplication.bLog3 = false;
					SoftPhoneApplication.bLog2 = false;
					SoftPhoneApplication.bLog1 = false;
					SoftPhoneApplication.bLog = true;
					SoftPhoneApplication.bRtpLog1 = false;
					SoftphoneDialog.bSendLog = true;
					SoftPhoneApplication.getAppContext().setLoggingPref();
					softphoneApiDialog.doCommand(117);
					Toast.makeText(this, "Logfile sent", Toast.LENGTH_SHORT).show();
					bMakeCall = true;
				}
				else if((sToDial.length() == 3) && (sToDial.startsWith("*99")))
				{
					bMakeCall = true;
					SoftphoneDialog.bVoicemailCall = true;

				}
				else if((sToDial.length() == 7) && (sToDial.startsWith("#99#")))
				{
					bMakeCall = true;
					SoftphoneDialog.bVoicemailCall = true;
				}
				else
				{
					bMakeCall =  (sToDial.length() == 6) && (sToDial.startsWith("vm1233"));
					if(bMakeCall) {
						// In group mode, voicemail always goes to the group mailbox as "#99#" plus
						// the group number.
						if(SoftphoneDialog.bDublineGroupMode)
						{
							SoftphoneDialog.bVoicemailCall = true;
							if (SoftphoneDialog.iCurrentApp == SoftphoneDialog.appearance_EMPTY)
							{
								apps.SetState(SoftphoneDialog.appearance_BLANK, 0);
								apps.SetNameAndNumber(SoftphoneDialog.appearance_BLANK, "#99#" +SoftphoneDialog.sGroupModeNumber, SoftPhoneApplication.getAppContext().getString(R.string.voicemail));
							}
							else
							{
								apps.SetNameAndNumber(SoftphoneDialog.iCurrentApp, "#99#" +SoftphoneDialog.sGroupModeNumber, SoftPhoneApplication.getAppContext().getString(R.string.voicemail));
							}

							sToDial = "#99#" + SoftphoneDialog.sGroupModeNumber;
							directDialStr(sToDial);
							return true;
						}
						// With no known group leaders there is nothing to choose from, so the
						// user's own mailbox is dialled directly.
						if ((grpdevices == null) || (grpDevices.getNumLeaders() == 0)) {

							SoftphoneDialog.bVoicemailCall = true;
							if (SoftphoneDialog.iCurrentApp == SoftphoneDialog.appearance_EMPTY) {
								apps.SetState(SoftphoneDialog.appearance_BLANK, 0);
								apps.SetNameAndNumber(SoftphoneDialog.appearance_BLANK, "*99", SoftPhoneApplication.getAppContext().getString(R.string.voicemail));
							} else {
								apps.SetNameAndNumber(SoftphoneDialog.iCurrentApp, "*99", SoftPhoneApplication.getAppContext().getString(R.string.voicemail));
							}

							sToDial = "*99";
							directDialStr(sToDial);
							return true;
						}
						// check VM for all group leaders
						SoftphoneDialog.bVoicemailRequest = true;
						List<String> items = new ArrayList<String>();
						// Row 0 of the picker is always the user's own mailbox. Each later row is
						// one leader, in grpdevices order.
						if (SoftPhoneApplication.iMyNewVM == 0) {
							items.add(SoftPhoneApplication.sMyName);
						} else {
							items.add(SoftPhoneApplication.sMyName + "  -  " + SoftPhoneApplication.getAppContext().getString(R.string.text_new) + "(" + SoftPhoneApplication.iMyNewVM + ")");
						}

						for (i = 0; i < grpdevices.size(); i++) {
							grpDevices dev;
							dev = grpdevices.get(i);
							if (dev.getLeader()) {
								if (dev.getNewVM() == 0) {
									items.add(dev.getName());
								} else {
									String itm = dev.getName() + "  -  " + SoftPhoneApplication.getAppContext().getString(R.string.text_new) + "(" + dev.getNewVM() + ")";
									items.add(itm);
								}
							}
						}
						String[] types = new String[items.size()];
						items.toArray(types);

						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setTitle(SoftPhoneApplication.getAppContext().getString(R.string.vOption));
						builder.setItems(types, (dialog, which) -> {

							if (which == 0) {
								SoftphoneDialog.bVoicemailCall = true;
								if (SoftphoneDialog.iCurrentApp == SoftphoneDialog.appearance_EMPTY) {
									apps.SetState(SoftphoneDialog.appearance_BLANK, 0);
									apps.SetNameAndNumber(SoftphoneDialog.appearance_BLANK, "*99", SoftPhoneApplication.getAppContext().getString(R.string.voicemail));
								} else {
									apps.SetNameAndNumber(SoftphoneDialog.iCurrentApp, "*99", SoftPhoneApplication.getAppContext().getString(R.string.voicemail));
								}

								String sVmDial = "*99";
								directDialStr(sVmDial);
								return;
							}

							int iDev = 0;
							int j = 1;
							// Maps the picked row back to a grpdevices index by counting leaders
							// only. For example, with leaders at indices 2 and 5, row 2 gives iDev
							// 5. This relies on grpdevices holding the same leaders in the same
							// order as when the rows were built.
							for (iDev = 0; iDev < grpdevices.size(); iDev++) {
								grpDevices dev;
								dev = grpdevices.get(iDev);
								if (dev.getLeader()) {
									if (j == which)
										break;
									j++;
								}
							}

							grpDevices dev;
							dev = grpdevices.get(iDev);
							SoftphoneDialog.bVoicemailCall = true;
							if (SoftphoneDialog.iCurrentApp == SoftphoneDialog.appearance_EMPTY) {
								apps.SetState(SoftphoneDialog.appearance_BLANK, 0);
								apps.SetNameAndNumber(SoftphoneDialog.appearance_BLANK, "#99#" + dev.getNumber(), SoftPhoneApplication.getAppContext().getString(R.string.voicemail));
							} else {
								apps.SetNameAndNumber(SoftphoneDialog.iCurrentApp, "#99#" + dev.getNumber(), SoftPhoneApplication.getAppContext().getString(R.string.voicemail));
							}


							String sVmDial = "#99#" + dev.getNumber();
							directDialStr(sVmDial);

						});

						builder.show();
						// The call is placed later from the click handler through directDialStr,
						// so the appearance update at the end of this method is skipped here.
						return true;
					}
					// Four-character strings starting with 6 or 7 are dialled as typed. Otherwise,
					// only strings starting with * or #, optionally after the line access code,
					// are dialled as typed.
					bMakeCall = (sToDial.length() == 4);
					if(bMakeCall && sToDial.startsWith("1233"))
					{
						bMakeCall = true;
					}
					if ((bMakeCall) && ((sToDial.startsWith("6")) || sToDial.startsWith("7")))
					{
						bMakeCall = true;
					} else {
						String lineAccess = SoftPhoneApplication.getAppContext().getLineAccessCode();
						bMakeCall = sToDial.startsWith(lineAccess + "*") || sToDial.startsWith("*") || sToDial.startsWith(lineAccess + "#") || sToDial.startsWith("#");
					}
				}


				if(!bMakeCall)
				{
					// add line access code if external call & using incoming dial plan and not explicitly selected external group number
					if(SoftphoneDialog.internalContactNames.isEmpty() && (sToDial.length() <= 4))
					{
						bMakeCall = true;
					}
				}
				if(!bMakeCall) {
					// Converts to the national form. For example, with international code "00",
					// country code "44" and national code "0", "+441234" becomes "00441234" and
					// then "01234". replaceFirst treats its first argument as a regular
					// expression, which matches literally while the codes are digits.
					if (sToDial.charAt(0) == '+')
						sToDial = s.replaceFirst(Pattern.quote("+"), app.getInternationalCode());

					if(sToDial.startsWith(app.getInternationalCode() + app.getCountryCode()))
					{
						sToDial = sToDial.replaceFirst(app.getInternationalCode() + app.getCountryCode(), app.getNationalCode());
					}

					String msnIdx = "-1";
					// An MSN is selected only when the stored value has the "Name (Number)" form
					// built from the MSN lists. The match adds the "*3*<idx>#" prefix.
					if(!SoftphoneDialog.SelectedUsersMSNPhoneNumber.equals("-1") && (SoftphoneDialog.SelectedUsersMSNPhoneNumber.contains(" (")))
					{
						for(int ii = 0; ii < SoftphoneDialog.MSNIdx.size(); ii++) {
							if(SoftphoneDialog.SelectedUsersMSNPhoneNumber.equals(SoftphoneDialog.MSNName.get(ii) + " (" + SoftphoneDialog.MSNNumber.get(ii) + ")")) {
								msnIdx = SoftphoneDialog.MSNIdx.get(ii);
								break;
							}
						}
						if(msnIdx != "-1")
						{
							sToDial = "*3*" + msnIdx + "#" + sToDial;
						}
						// Unless MSN selection is sticky, the choice applies to this one call
						// only.
						if(!SoftPhoneApplication.getAppContext().getStickyMSN())
							SoftphoneDialog.SelectedUsersMSNPhoneNumber = "-1";
					}


					// The line access code is added only when implicit dialling is off and no MSN
					// prefix was added.
					if (!SoftPhoneApplication.getAppContext().getImplicitDial() && msnIdx.equals("-1")) {
						String lineAccess = SoftPhoneApplication.getAppContext().getLineAccessCode();
						sToDial = lineAccess + sToDial;
					}
				}
			}


			// Checked after the special codes, so those still work without a PBX connection. Only
			// real dialling needs the socket.
			if (SoftphoneDialog.bPbxSocketConnected == false) {
				Toast.makeText(this, getResources().getString(R.string.no_wifi), Toast.LENGTH_LONG).show();
				return false;
			}

			if (SoftPhoneApplication.bLog)
				Log.e("SoftPhoneActivity", "makeCall " + sToDial);
			DBG_LOG("makeCall " + sToDial);
			// send each digit as a keypad command, then dial
			for (i = 0; i < sToDial.length(); i += 1) {
				final char ch = sToDial.charAt(i);
				switch (ch) {
					case '0':
						softphoneApiDialog.doCommand(10);

						break;
					case '1':
						softphoneApiDialog.doCommand(1);
						break;
					case '2':
						softphoneApiDialog.doCommand(2);
						break;
					case '3':
						softphoneApiDialog.doCommand(3);
						break;
					case '4':
						softphoneApiDialog.doCommand(4);
						break;
					case '5':
						softphoneApiDialog.doCommand(5);
						break;
					case '6':
						softphoneApiDialog.doCommand(6);
						break;
					case '7':
						softphoneApiDialog.doCommand(7);
						break;
					case '8':
						softphoneApiDialog.doCommand(8);
						break;
					case '9':
						softphoneApiDialog.doCommand(9);
						break;
					case '*':
						softphoneApiDialog.doCommand(11);
						break;
					case '#':
						softphoneApiDialog.doCommand(12);
						break;


				}
			}

			softphoneApiDialog.doCommand(16);
		}

		// Rebuilt from the original input, so the display shows what the user typed rather than
		// the access code or MSN prefix that was dialled. For example, "0 12-34" shows as "01234".
		// Input shorter than two characters skips the block above entirely and only updates the
		// appearance.
		sToDial = s.replaceAll("[^0-9*#+]", "");
		// When the contact name is just the number itself, it is formatted the same way as the
		// displayed number.
		if ((sName != null) && (sName.contentEquals(sToDial))) {

			sName = check_formatting(sToDial);
		}
		sToDisplay = check_formatting(sToDial);

		if(SoftphoneDialog.iCurrentApp == SoftphoneDialog.appearance_EMPTY)
		{
			apps.SetState(SoftphoneDialog.appearance_BLANK, 0);
			if(sName != null)
				apps.SetNameAndNumber(SoftphoneDialog.appearance_BLANK, sToDisplay, sName);
			else
			{
				if(SoftphoneDialog.bVoicemailCall)
					apps.SetNameAndNumber(SoftphoneDialog.appearance_BLANK, sToDisplay, SoftPhoneApplication.getAppContext().getString(R.string.voicemail));
				else
					apps.SetNameAndNumber(SoftphoneDialog.appearance_BLANK, sToDisplay, null);
			}
		}
		else
		{
			if(sName != null)
				apps.SetNameAndNumber(SoftphoneDialog.iCurrentApp, sToDisplay, sName);
			else
			{
				if(SoftphoneDialog.bVoicemailCall)
					apps.SetNameAndNumber(SoftphoneDialog.iCurrentApp, sToDisplay, SoftPhoneApplication.getAppContext().getString(R.string.voicemail));
				else
					apps.SetNameAndNumber(SoftphoneDialog.iCurrentApp, sToDisplay, null);
			}
		}
		return true;

	}


}
