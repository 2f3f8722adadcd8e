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
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import dialog.SoftphoneDialog;

/**
 * Preference screen for setting up call diversion.<br>
 */
@SuppressWarnings("deprecation")
public class DivActivity extends PreferenceActivity implements Preference.OnPreferenceClickListener {
	private SharedPreferences spref = null;

	private static final String TAG = "DIVpref";
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.div);

		// Get a handler for the shared prferences
		spref= SoftPhoneApplication.getAppContext().getPrefs();

        // A setting of "0" means diversion is off; any other value shows the stored destination in
        // the summary.
        final EditTextPreference divPref = (EditTextPreference) findPreference("div_setting");
        if (divPref != null) {
            String selected = SoftPhoneApplication.getAppContext().getDIVSetting();
            if (selected.equals("0")) {
                divPref.setTitle(SoftPhoneApplication.getAppContext().getResources().getString(R.string.disabled));
                divPref.setSummary("  ");
            } else {
                divPref.setTitle(SoftPhoneApplication.getAppContext().getResources().getString(R.string.enabled));
                divPref.setSummary("\u25B6 " + SoftPhoneApplication.getAppContext().getDIVDest());
            }
        }
		// Set up a listener whenever a key changes
		Preference numPref = findPreference("div_number");
		if (numPref != null)
			numPref.setOnPreferenceChangeListener(numberCheckListener);

		Preference vmPref = findPreference("div_voicemail");
		if (vmPref != null)
			vmPref.setOnPreferenceClickListener(this);
		Preference disPref = findPreference("div_disable");
		if (disPref != null)
			disPref.setOnPreferenceClickListener(this);
		Preference contactPref = findPreference("div_contact");
		if (contactPref != null)
			contactPref.setOnPreferenceClickListener(this);

        Window window = this.getWindow();

        // Draw the status bar background in the primary dark colour
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // Requires FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set and the translucent flag cleared, or the
        // colour is not applied.
        window.setStatusBarColor(this.getResources().getColor(R.color.color_primary_dark));

        // Applied only on API 24 and above.
        if (Build.VERSION.SDK_INT > 23) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (SoftPhoneApplication.bLog || SoftPhoneApplication.bLog3)
			Log.e(TAG, "onWindowFocusChanged "+hasFocus);
		super.onWindowFocusChanged(hasFocus);
		// The focus state is recorded before the heartbeat settings below are changed.
		SoftPhoneApplication.bDivFocus = hasFocus;
		if (hasFocus) {
            // The title and summary are re-read on every focus gain, so a destination set while
            // the contact picker was open is shown on return.
            final EditTextPreference divPref = (EditTextPreference) findPreference("div_setting");
            if (divPref != null) {
                String selected = SoftPhoneApplication.getAppContext().getDIVSetting();
                if (selected.equals("0")) {
                    divPref.setTitle(SoftPhoneApplication.getAppContext().getResources().getString(R.string.disabled));
                    divPref.setSummary("  ");
                } else {
                    divPref.setTitle(SoftPhoneApplication.getAppContext().getResources().getString(R.string.enabled));
                    divPref.setSummary("\u25B6 " + SoftPhoneApplication.getAppContext().getDIVDest());
                }
            }
		}
		if (hasFocus) {
			// While focused the heartbeat is unlocked with a count of 15; losing focus sets 3 and
			// locks it.
			SoftphoneDialog.iHeartBeatCount = 15;
			SoftphoneDialog.bHeartBeatLock = false;
			
			
			// force reconnect
			if (!SoftphoneDialog.bPbxSocketConnected)
			{
				// Retry flags are raised only when the PBX socket is down; a connected socket is
				// left alone.
				SoftphoneDialog.bRetryConnection = true;
				SoftPhoneApplication.bPingedAlive = true;
			}
		}
		else {
			SoftphoneDialog.iHeartBeatCount = 3;
			SoftphoneDialog.bHeartBeatLock = true; // lock heartbeat
		}
		
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		if (preference.getKey().compareTo("div_voicemail")==0) {
			// set mailbox
			SoftPhoneApplication.getAppContext().setDIVpref("N_*99", "Voicemail", false);
			return true;
		}
		else if (preference.getKey().compareTo("div_disable")==0) {
			// disable DIV
			SoftPhoneApplication.getAppContext().setDIVpref("0", "disabled", false);
			return true;
		}
		else if (preference.getKey().compareTo("div_contact")==0) {
		      // invoke the system's "Choose Contacts" interface
	         // to display the list of contacts in the system
	         Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
	         // get only those contacts with phone numbers
	         intent.setType(Phone.CONTENT_TYPE);
	         // activity is started with a req code
	         startActivityForResult(intent, SoftPhoneActivity.CONTACT_DIV);
	         return true;
		}
		return false;
	}
	
	@Override
	public void onActivityResult(int reqCode, int resultCode, Intent data) {
      super.onActivityResult(reqCode, resultCode, data);
      // check if user actually selected a contact
      
      if (reqCode == SoftPhoneActivity.CONTACT_DIV && resultCode == RESULT_OK && data != null) {
        // get the URI that points to the selected contact
        Uri contactUri = data.getData();
        if (contactUri != null) {
          // create an empty string array
          String[] projection = new String[2];
          // position of the phone number string in the array
          projection[0] = Phone.NUMBER;
          // initialise position of phone type string
          projection[1] = Phone.TYPE;
          Cursor cursor = null;
          try {
        	  // retrieve the contact row for the selected item
        	  // and extract phone number
        	  cursor = getContentResolver().query(contactUri, projection,
        			  null, null, null);
        	  // An empty cursor leaves the current diversion unchanged.
        	  if(cursor != null && cursor.moveToFirst()) {
        		  int numberIdx = cursor.getColumnIndex(Phone.NUMBER);
        		  // get the value of the phone number
        		  String selNumber = cursor.getString(numberIdx);
        		  // For example, if the access code were "9" and the number "5551234", the display
        		  // would be "(9)5551234".
        		  SoftPhoneApplication.getAppContext().setDIVpref("L_0_"+selNumber, "("+SoftPhoneApplication.getAppContext().getLineAccessCode()+")"+selNumber, false);
        	  }
          } finally {
        	  // close and release the cursor and its resources
        	  if (cursor != null)
        		  cursor.close();
          }
        }
      }
    }
    
	
	// called every time a preference is changed	
	Preference.OnPreferenceChangeListener numberCheckListener = new Preference.OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			if (preference.getKey().compareTo("div_number")==0) {
				// change DIV number to match contact if user has entered number.
				try {
			        // Every exit below must release the semaphore, including the early return.
			        SoftphoneDialog.contactsem.acquire();
					
		    		// The user's own extension, or contacts not yet loaded, is rejected. Returning
		    		// false keeps the previous value.
		    		if (newValue.equals(SoftPhoneApplication.sMyExtn) || SoftphoneDialog.internalContactIdx == null) {
		    			SoftphoneDialog.contactsem.release();
		    			return false;
		    		}
		    		
					// idx starts at size() to mean "not found", and stays there if the extension
					// or name lists are null.
					int idx = SoftphoneDialog.internalContactIdx.size();
					if (SoftphoneDialog.internalContactExtns != null){
						if (SoftphoneDialog.internalContactNames != null) {
							for(idx =0; idx < SoftphoneDialog.internalContactIdx.size(); idx++) {
								// Only entries of type "3", "4" or "5" count as a match for an
								// extension.
								if (newValue.equals(SoftphoneDialog.internalContactExtns.get(idx)) && 
									(SoftphoneDialog.internalContactType.get(idx).equals("3") || SoftphoneDialog.internalContactType.get(idx).equals("4")
									|| SoftphoneDialog.internalContactType.get(idx).equals("5"))){
									break;
								}
							}
						}
					}
					
					if (idx < SoftphoneDialog.internalContactIdx.size()) {
						// set pref with name of contact
						SoftPhoneApplication.getAppContext().setDIVpref("N_"+newValue, SoftphoneDialog.internalContactNames.get(idx), false);
					}
					else { // create custom destination
						// A four-digit value starting with 7, such as "7001", is stored as
						// "N_7001" and shown as "AA 7001".
						if (newValue.toString().length()==4 && newValue.toString().startsWith("7")) {
							SoftPhoneApplication.getAppContext().setDIVpref("N_"+newValue, "AA "+newValue, false);
						}
						else {
							SoftPhoneApplication.getAppContext().setDIVpref("L_0_"+newValue, "("+SoftPhoneApplication.getAppContext().getLineAccessCode()+")"+newValue, false);
						}
					}
					SoftphoneDialog.contactsem.release();
				} catch (InterruptedException e) {
					if (SoftPhoneApplication.bLog)
						Log.e("DIV", "ConSema exception");
				}
			}
			// True lets the preference store the typed value once the diversion has been set.
			return true;
		}
	};
}
