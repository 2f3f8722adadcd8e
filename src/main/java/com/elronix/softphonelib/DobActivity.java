/*
 * Builds a preference screen from R.xml.dob that shows the current DOB setting and lets the user
 * pick its target in one of four ways: a typed number, a fixed voicemail entry, a disable entry or
 * a phone contact. Each choice ends in a call to setDOBpref with a key, a display label and false.
 * Typed numbers are checked against SoftphoneDialog's static contact lists while contactsem is
 * held. Window focus changes redraw the setting's title and summary and switch the shared
 * heartbeat counter and lock.
 */
package com.elronix.softphonelib;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import dialog.SoftphoneDialog;

/**
 * Handles clicks on the voicemail, disable and contact entries registered in onCreate.
 */
public class DobActivity extends PreferenceActivity implements
		Preference.OnPreferenceClickListener {
	private static final String TAG = "DOBpref";
	private SharedPreferences spref = null;

	/**
	 * Attached only to dob_number. The listener stores the target itself through setDOBpref; the
	 * return value decides only whether the raw text is also saved.
	 */
	Preference.OnPreferenceChangeListener numberCheckListener = new Preference.OnPreferenceChangeListener() {
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			if (preference.getKey().compareTo("dob_number") == 0) {
				try {
					// An interrupt while waiting jumps to the catch, and the method still returns
					// true.
					SoftphoneDialog.contactsem.acquire();
					// Rejects the edit when the value is the user's own extension or the contact
					// index is not loaded. The semaphore is released here because this path
					// returns before the release after the else block.
					if (newValue.equals(SoftPhoneApplication.sMyExtn)

					|| SoftphoneDialog.internalContactIdx == null) {
						SoftphoneDialog.contactsem.release();
						return false; // Do not update if own extn
					} else {
						// i equal to size stands for "not found", which also covers the case where
						// the extension or name list is null and the loop is skipped.
						int i = SoftphoneDialog.internalContactIdx.size();

						// Matches only entries of type "3", "4" or "5" with an equal extension;
						// the first such entry wins. internalContactType is used without a null
						// check.
						if (SoftphoneDialog.internalContactExtns != null
								&& SoftphoneDialog.internalContactNames != null)
							for (i = 0; i < SoftphoneDialog.internalContactIdx.size(); i++)
								if (newValue.equals(SoftphoneDialog.internalContactExtns.get(i))
										&& (SoftphoneDialog.internalContactType.get(i)
												.equals("3")
												|| SoftphoneDialog.internalContactType.get(i)
														.equals("4") || SoftphoneDialog.internalContactType
												.get(i).equals("5")))
									break;
						// A matched contact stores "N_"+value with the contact's name. A
						// 4-character value starting with "7", e.g. "7002", stores "N_7002"
						// labelled "AA 7002". Anything else, e.g. "555", stores "L_0_555" labelled
						// "(" + line access code + ")555".
						if (i < SoftphoneDialog.internalContactIdx.size())
							SoftPhoneApplication.getAppContext().setDOBpref(
									"N_" + newValue,
									SoftphoneDialog.internalContactNames.get(i), false);
						else if (newValue.toString().length() == 4
								&& newValue.toString().startsWith("7"))
							SoftPhoneApplication.getAppContext().setDOBpref(
									"N_" + newValue, "AA " + newValue, false);
						else
							// Line Callback
							SoftPhoneApplication.getAppContext().setDOBpref(
									"L_0_" + newValue,
									"("
											+ SoftPhoneApplication
													.getAppContext()
													.getLineAccessCode() + ")"
											+ newValue, false);
					}
					SoftphoneDialog.contactsem.release();
				} catch (InterruptedException e) {
					if (SoftPhoneApplication.bLog)
						Log.e("DOB", "ConSema exception");
				}
			}

			// Also true for other keys, so their edits are stored as typed.
			return true;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Must come before the findPreference lookups.
		addPreferencesFromResource(R.xml.dob);

		spref = SoftPhoneApplication.getAppContext().getPrefs();

		EditTextPreference dobpref;
		Preference pref;

		// A setting of "0" shows the disabled title with a blank summary. Otherwise the summary is
		// "▶ " plus the destination; unlike the DNA screen, no time is shown.
		dobpref = (EditTextPreference) findPreference("dob_setting");
		if (dobpref != null) {
			if (SoftPhoneApplication.getAppContext().getDOBSetting()
					.equals("0")) {
				dobpref.setTitle(SoftPhoneApplication.getAppContext()
						.getResources().getString(R.string.disabled));
				dobpref.setSummary("  ");

			} else {
				dobpref.setTitle(SoftPhoneApplication.getAppContext()
						.getResources().getString(R.string.enabled));
				dobpref.setSummary("\u25B6 "
						+ SoftPhoneApplication.getAppContext().getDOBDest());
			}
		}

		pref = findPreference("dob_number");
		if (pref != null) {
			pref.setOnPreferenceChangeListener(numberCheckListener);
		}

		pref = findPreference("dob_voicemail");
		if (pref != null) {
			pref.setOnPreferenceClickListener(this);
		}

		pref = findPreference("dob_disable");
		if (pref != null) {
			pref.setOnPreferenceClickListener(this);
		}

		pref = findPreference("dob_contact");
		if (pref != null) {
			pref.setOnPreferenceClickListener(this);
		}
		
		Window window = getWindow();

		// clear FLAG_TRANSLUCENT_STATUS flag:
		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		window.setStatusBarColor(getResources().getColor(R.color.color_primary_dark));
	    if (Build.VERSION.SDK_INT > 23)
			window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
	}

	// Window Focus
	public void onWindowFocusChanged(boolean bDobFocus) {
		if (SoftPhoneApplication.bLog || SoftPhoneApplication.bLog3)
			Log.e(TAG, "onWindowFocusChanged " + bDobFocus);
		super.onWindowFocusChanged(bDobFocus);

		// Writes the same static bDivFocus flag that DnaActivity uses, so that flag tracks
		// whichever of the two screens last changed focus.
		SoftPhoneApplication.bDivFocus = bDobFocus;

		// Redraws the title and summary on each focus gain so they match the stored values after
		// the picker or a dialog closes.
		if (bDobFocus) {
			EditTextPreference dobpref = (EditTextPreference) findPreference("dob_setting");

			if (dobpref != null) {
				if (SoftPhoneApplication.getAppContext().getDOBSetting()
						.equals("0")) {
					dobpref.setTitle(SoftPhoneApplication.getAppContext()
							.getResources().getString(R.string.disabled));
					dobpref.setSummary("  ");
				} else {
					dobpref.setTitle(SoftPhoneApplication.getAppContext()
							.getResources().getString(R.string.enabled));
					dobpref.setSummary("\u25B6 "
							+ SoftPhoneApplication.getAppContext().getDOBDest());
				}
			}
		}

		// Gaining focus sets the heartbeat counter to 15 and clears the lock; losing focus sets it
		// to 3 and sets the lock.
		if (bDobFocus) {
			// Enable heart beat
			SoftphoneDialog.iHeartBeatCount = 15;
			SoftphoneDialog.bHeartBeatLock = false;
			// Only when the PBX socket is down: flags a reconnection attempt and sets
			// bPingedAlive.
			if (!SoftphoneDialog.bPbxSocketConnected) {
				SoftphoneDialog.bRetryConnection = true;
				SoftPhoneApplication.bPingedAlive = true;
			}

		} else { // Disable heart Beat
			SoftphoneDialog.iHeartBeatCount = 3;
			SoftphoneDialog.bHeartBeatLock = true;
		}
	}

	// Preference Click
	@Override
	public boolean onPreferenceClick(Preference preference) {
		// Each handled key returns true to consume the click; any other key returns false.
		if (preference.getKey().compareTo("dob_voicemail") == 0) {
			SoftPhoneApplication.getAppContext().setDOBpref("N_*99",
					"Voicemail", false);
			return true;
		}
		if (preference.getKey().compareTo("dob_disable") == 0) {
			SoftPhoneApplication.getAppContext().setDOBpref("0", "disabled",
					false);
			return true;
		}
		if (preference.getKey().compareTo("dob_contact") == 0) {
			Intent intent = new Intent(Intent.ACTION_PICK,
					ContactsContract.Contacts.CONTENT_URI);
			// Restricting the picker to phone entries lets the result URI be queried for
			// Phone.NUMBER.
			intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
			// CONTACT_DIV must match the code checked in onActivityResult.
			startActivityForResult(intent, SoftPhoneActivity.CONTACT_DIV);
			return true;
		}
		return false;
	}

	// Pick Contact
	@Override
	public void onActivityResult(int reqCode, int resultCode, Intent data) {
		super.onActivityResult(reqCode, resultCode, data);
		if (reqCode == SoftPhoneActivity.CONTACT_DIV) {
			// A cancelled pick, null data or a null URI all change nothing.
			if (resultCode == RESULT_OK) {
				if (data == null)
					return; // do nothing
				Uri uri = data.getData();
				if (uri != null) {
					Cursor c = null;
					try {
						c = getContentResolver()
								.query(uri,
										new String[] {
												ContactsContract.CommonDataKinds.Phone.NUMBER,
												ContactsContract.CommonDataKinds.Phone.TYPE },
										null, null, null);

						if (c != null && c.moveToFirst()) {
							// Column 0 is NUMBER, following the projection order.
							String number = c.getString(0);
							// Picked numbers always take the line-callback form, because this path
							// skips the internal-contact match in numberCheckListener.
							SoftPhoneApplication.getAppContext().setDOBpref(
									"L_0_" + number,
									"("
											+ SoftPhoneApplication
													.getAppContext()
													.getLineAccessCode() + ")"
											+ number, false);
						}
					} finally {
						// Runs in finally, so the cursor is closed even if setDOBpref throws.
						if (c != null) {
							c.close();
						}
					}
				}
			}
		}
	}
}
