/*
 * Builds a preference screen from R.xml.dna that shows the current DNA setting and lets the user
 * pick its target in one of four ways: a typed number, a fixed voicemail entry, a disable entry or
 * a phone contact. Each choice ends in a call to setDNApref on the application object with a key,
 * a display label and false. Typed numbers are matched against the contact lists held statically
 * in SoftphoneDialog, which are read only while contactsem is held. Gaining window focus redraws
 * the summaries from the stored values and raises the heartbeat counter; losing focus lowers the
 * counter and sets the heartbeat lock.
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
import android.text.InputType;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import dialog.SoftphoneDialog;

/**
 * Handles clicks on the voicemail, disable and contact entries that onCreate registers.
 */
public class DnaActivity extends PreferenceActivity implements
		Preference.OnPreferenceClickListener {
	private static final String TAG = "DNApref";
	/**
	 * Filled in onCreate from the application's prefs; the shown code writes settings through
	 * setDNApref, not through this field.
	 */
	private SharedPreferences spref = null;

	/**
	 * Attached only to the dna_number entry. It writes the chosen target itself through
	 * setDNApref, so its return value decides only whether the framework also stores the raw typed
	 * text.
	 */
	Preference.OnPreferenceChangeListener numberCheckListener = new Preference.OnPreferenceChangeListener() {
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			if (preference.getKey().compareTo("dna_number") == 0) {
				try {
					// Blocks until the shared contact lists are free. An interrupt jumps to the
					// catch, and the method still returns true.
					SoftphoneDialog.contactsem.acquire();
					// Returning false rejects the edit when the value is the user's own extension
					// or the contact index is not loaded. The semaphore must be released on this
					// early path, because the release after the else block is never reached.
					if (newValue.equals(SoftPhoneApplication.sMyExtn)

					|| SoftphoneDialog.internalContactIdx == null) {
						SoftphoneDialog.contactsem.release();
						return false; // Do not update if own extn
					} else {
						// Starting i at size means "not found" when the extension or name list is
						// null and the loop is skipped.
						int i = SoftphoneDialog.internalContactIdx.size();

						// Stops at the first entry whose extension equals the typed value and
						// whose type is "3", "4" or "5"; a matching extension with another type is
						// passed over. internalContactType is not null-checked, so it must be
						// loaded whenever the other two lists are.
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
						// Three outcomes. A matched contact stores "N_"+value labelled with the
						// contact's name. A 4-character value starting with "7", e.g. "7001",
						// stores "N_7001" labelled "AA 7001". Anything else, e.g. "0123", stores
						// "L_0_0123" labelled "(" + line access code + ")0123".
						if (i < SoftphoneDialog.internalContactIdx.size())
							SoftPhoneApplication.getAppContext().setDNApref(
									"N_" + newValue,
									SoftphoneDialog.internalContactNames.get(i), false);
						else if (newValue.toString().length() == 4
								&& newValue.toString().startsWith("7"))
							SoftPhoneApplication.getAppContext().setDNApref(
									"N_" + newValue, "AA " + newValue, false);
						else
							// Line Callback
							SoftPhoneApplication.getAppContext().setDNApref(
									"L_0_" + newValue,
									"("
											+ SoftPhoneApplication
													.getAppContext()
													.getLineAccessCode() + ")"
											+ newValue, false);
					}
					// Release for the normal path.
					SoftphoneDialog.contactsem.release();
				} catch (InterruptedException e) {
					if (SoftPhoneApplication.bLog)
						Log.e("DNA", "ConSema exception");
				}
			}

			// Also true for keys other than dna_number, so edits to those entries are stored as
			// typed.
			return true;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Must run before any findPreference call; until the XML is inflated, those lookups find
		// nothing.
		addPreferencesFromResource(R.xml.dna);

		spref = SoftPhoneApplication.getAppContext().getPrefs();

		EditTextPreference dnapref;
		Preference pref;

		// onWindowFocusChanged repeats this logic. A setting of "0" shows the disabled title with
		// a blank summary. Otherwise the summary is time + "s ▶ " + destination, e.g. "20s ▶ 2001"
		// for time "20" and destination "2001".
		dnapref = (EditTextPreference) findPreference("dna_setting");
		if (dnapref != null) {
			if (SoftPhoneApplication.getAppContext().getDNASetting()
					.equals("0")) {
				dnapref.setTitle(SoftPhoneApplication.getAppContext()
						.getResources().getString(R.string.disabled));
				dnapref.setSummary("  ");

			} else {
				dnapref.setTitle(SoftPhoneApplication.getAppContext()
						.getResources().getString(R.string.enabled));
				dnapref.setSummary(SoftPhoneApplication.getAppContext()
						.getDNATime()
						+ "s \u25B6 "
						+ SoftPhoneApplication.getAppContext().getDNADest());
			}
		}

		pref = findPreference("dna_number");
		if (pref != null) {
			pref.setOnPreferenceChangeListener(numberCheckListener);
		}

		pref = findPreference("dna_voicemail");
		if (pref != null) {
			pref.setOnPreferenceClickListener(this);
		}

		// Setting both summary and text from the stored time makes the edit dialog open on the
		// current value. The editor is switched to numeric input.
		dnapref = (EditTextPreference) findPreference("dna_time");
		if (dnapref != null) {
			dnapref.setSummary(SoftPhoneApplication.getAppContext()
					.getDNATime());
			dnapref.setText(SoftPhoneApplication.getAppContext().getDNATime());
			dnapref.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
		}

		pref = findPreference("dna_disable");
		if (pref != null) {
			pref.setOnPreferenceClickListener(this);
		}

		pref = findPreference("dna_contact");
		if (pref != null) {
			pref.setOnPreferenceClickListener(this);
		}
		
		Window window = getWindow();

		// clear FLAG_TRANSLUCENT_STATUS flag:
		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		window.setStatusBarColor(getResources().getColor(R.color.color_primary_dark));
	    // FLAG_TURN_SCREEN_ON is added only on API levels above 23.
	    if (Build.VERSION.SDK_INT > 23)
			window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
	}

	// Window Focus
	public void onWindowFocusChanged(boolean bDivFocus) {
		if (SoftPhoneApplication.bLog || SoftPhoneApplication.bLog3)
			Log.e(TAG, "onWindowFocusChanged " + bDivFocus);
		super.onWindowFocusChanged(bDivFocus);

		// Static flag shared with the rest of the application; DobActivity writes the same field.
		SoftPhoneApplication.bDivFocus = bDivFocus;

		// Redrawing on every focus gain means the titles reflect the stored values after a dialog
		// or the contact picker closes.
		if (bDivFocus) {
			EditTextPreference dnapref = (EditTextPreference) findPreference("dna_setting");

			if (dnapref != null) {
				if (SoftPhoneApplication.getAppContext().getDNASetting()
						.equals("0")) {
					dnapref.setTitle(SoftPhoneApplication.getAppContext()
							.getResources().getString(R.string.disabled));
					dnapref.setSummary("  ");
				} else {
					dnapref.setTitle(SoftPhoneApplication.getAppContext()
							.getResources().getString(R.string.enabled));
					dnapref.setSummary(SoftPhoneApplication.getAppContext()
							.getDNATime()
							+ "s \u25B6 "
							+ SoftPhoneApplication.getAppContext()
									.getDNADest());
				}
			}

			dnapref = (EditTextPreference) findPreference("dna_time");
			if (dnapref != null) {
				dnapref.setSummary(SoftPhoneApplication.getAppContext()
						.getDNATime());
				dnapref.setText(SoftPhoneApplication.getAppContext()
						.getDNATime());
				dnapref.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
			}
		}

		// Gaining focus sets the heartbeat counter to 15 and clears the lock; losing focus sets it
		// to 3 and sets the lock.
		if (bDivFocus) {
			// Enable heart beat
			SoftphoneDialog.iHeartBeatCount = 15;
			SoftphoneDialog.bHeartBeatLock = false;
			// Only when the PBX socket is not connected: requests a reconnection attempt and sets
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
		// Keys are compared exactly. Each handled key returns true to consume the click; any other
		// key returns false.
		if (preference.getKey().compareTo("dna_voicemail") == 0) {
			SoftPhoneApplication.getAppContext().setDNApref("N_*99",
					"Voicemail", false);
			return true;
		}
		if (preference.getKey().compareTo("dna_disable") == 0) {
			SoftPhoneApplication.getAppContext().setDNApref("0", "disabled",
					false);
			return true;
		}
		if (preference.getKey().compareTo("dna_contact") == 0) {
			// The phone MIME type limits the picker to phone entries, so the returned URI can be
			// queried for the Phone.NUMBER column.
			Intent intent = new Intent(Intent.ACTION_PICK,
					ContactsContract.Contacts.CONTENT_URI);
			intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
			// CONTACT_DIV must match the request code checked in onActivityResult.
			startActivityForResult(intent, SoftPhoneActivity.CONTACT_DIV);
			return true;
		}
		return false;
	}

	// Pick Contact
	@Override
	public void onActivityResult(int reqCode, int resultCode, Intent data) {
		super.onActivityResult(reqCode, resultCode, data);
		// A cancelled pick, null data or a null URI all leave the setting unchanged.
		if (reqCode == SoftPhoneActivity.CONTACT_DIV) {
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
							// A picked contact always takes the line-callback form, even if its
							// number equals an internal extension, because this path bypasses
							// numberCheckListener.
							SoftPhoneApplication.getAppContext().setDNApref(
									"L_0_" + number,
									"("
											+ SoftPhoneApplication
													.getAppContext()
													.getLineAccessCode() + ")"
											+ number, false);
						}
					} finally {
						// Runs in finally, so the cursor is closed even if setDNApref throws.
						if (c != null) {
							c.close();
						}
					}
				}
			}
		}
	}
}
