package com.elronix.softphonelib;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.text.InputType;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import dialog.SoftphoneDialog;

/**
 * Preference screen for ringing and call forwarding. The forwarding entries are usable only while
 * the PBX socket is connected. Each one opens its own screen.
 */
public class GrpPrefActivity extends PreferenceActivity implements
        Preference.OnPreferenceClickListener {
	private static final String TAG = "GRPPREF";
    
    private SharedPreferences spref = null;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		addPreferencesFromResource(R.xml.grppreferences);
		
		spref = SoftPhoneApplication.getAppContext().getPrefs();

		// This is the DNA (Divert on No Answer) Time displayed under the ringing settings area
		Preference disp = findPreference("dna_time");
		// While disconnected, dna_time is disabled here. onWindowFocusChanged refreshes summaries
		// but does not enable it again.
		if (disp!=null)
		{
	   		if (SoftphoneDialog.bPbxSocketConnected)
			{
	   			// The summary joins the time and the second ring destination. A time of 20 with
	   			// destination 201 gives "20s ▶ 201".
	   			if (SoftPhoneApplication.getAppContext().getRingDest2().length() > 0)
	   				disp.setSummary(SoftPhoneApplication.getAppContext().getDNATime() + "s ▶ " + SoftPhoneApplication.getAppContext().getRingDest2());
	   			else
	   				disp.setSummary(SoftPhoneApplication.getAppContext().getDNATime() + "s");
	   		}
	   		else
	   			disp.setEnabled(false);
		}

		// DIV
		Preference disp2 = findPreference("forward_all");
		if (disp2!=null)
		{
			if (SoftphoneDialog.bPbxSocketConnected)
			{
				disp2.setOnPreferenceClickListener(this);
				// A setting of "0" shows the disabled text. Any other value shows the destination.
				if (SoftPhoneApplication.getAppContext().getDIVSetting().equals("0"))
					disp2.setSummary(SoftPhoneApplication.getAppContext().getResources().getString(R.string.disabled));
				else
					disp2.setSummary("▶ " + SoftPhoneApplication.getAppContext().getDIVDest());
			}
			else
				disp2.setEnabled(false);
		}

		// DNA Destination
		Preference disp3 = findPreference("forward_noans");
		if (disp3!=null)
		{
			if (SoftphoneDialog.bPbxSocketConnected)
			{
				disp3.setOnPreferenceClickListener(this);
	   			if (SoftPhoneApplication.getAppContext().getDNASetting().equals("0"))
	   				disp3.setSummary(SoftPhoneApplication.getAppContext().getResources().getString(R.string.disabled));
	   			else
	   				disp3.setSummary(SoftPhoneApplication.getAppContext().getDNATime() + "s ▶ " + SoftPhoneApplication.getAppContext().getDNADest());
			}
			else
				disp3.setEnabled(false);
		}

		// DOB
		Preference disp4 = findPreference("forward_busy");
		if (disp4!=null)
		{
			if (SoftphoneDialog.bPbxSocketConnected)
			{
			disp4.setOnPreferenceClickListener(this);
	   			if (SoftPhoneApplication.getAppContext().getDOBSetting().equals("0"))
	   				disp4.setSummary(SoftPhoneApplication.getAppContext().getResources().getString(R.string.disabled));
	   			else
	   				disp4.setSummary("▶ " + SoftPhoneApplication.getAppContext().getDOBDest());
			}
			else
				disp4.setEnabled(false);
		}
		// For post-kit-kat devices, make the top and bottom of the display look like the main 
		// app, with tracking and unobtrusive status bar colouring
		Window window = getWindow();
		// add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window
		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		// clear FLAG_TRANSLUCENT_STATUS flag
		window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		window.setStatusBarColor(this.getResources().getColor(R.color.color_primary_dark));
		// This branch runs on API 24 and above only.
		if (Build.VERSION.SDK_INT > 23)
			window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
	}

	
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		if ((SoftPhoneApplication.bLog) || (SoftPhoneApplication.bLog3))
			Log.e(TAG,"onWindowFocusChanged " + hasFocus);
		// This method is called when returning from other preferences tests sub-activities or going back to main softphone screen
		super.onWindowFocusChanged(hasFocus);
		// The focus state is recorded before anything else, whether or not spref is set.
		SoftPhoneApplication.bPrefsFocus = hasFocus;
		if((hasFocus) && (spref!=null))
		{
			// This is the DNA (Divert on No Answer) Time displayed under the ringing settings area
			Preference disp = findPreference("dna_time");
			// Summaries are rebuilt on every regain of focus, so changes made in sub-activities
			// show here. dna_time must be an EditTextPreference for the cast below to succeed.
			if (disp!=null)
			{
				if (SoftPhoneApplication.getAppContext().getRingDest2().length() > 0)
	   				disp.setSummary(SoftPhoneApplication.getAppContext().getDNATime() + "s ▶ " + SoftPhoneApplication.getAppContext().getRingDest2());
				else
	   		    {
	   				disp.setSummary(SoftPhoneApplication.getAppContext().getDNATime() + "s");
	   		    }
				((EditTextPreference) disp).getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
			}

			// DIV
			Preference disp2 = findPreference("forward_all");
			if (disp2!=null)
			{
				if (SoftPhoneApplication.getAppContext().getDIVSetting().equals("0"))
					disp2.setSummary(SoftPhoneApplication.getAppContext().getResources().getString(R.string.disabled));
				else
					disp2.setSummary("▶ " + SoftPhoneApplication.getAppContext().getDIVDest());
			}

			// DNA Destination
			Preference disp3 = findPreference("forward_noans");
			if (disp3!=null)
			{
				if (SoftPhoneApplication.getAppContext().getDNASetting().equals("0"))
					disp3.setSummary(SoftPhoneApplication.getAppContext().getResources().getString(R.string.disabled));
				else
					disp3.setSummary(SoftPhoneApplication.getAppContext().getDNATime() + "s ▶ " + SoftPhoneApplication.getAppContext().getDNADest());
			}

			// DOB
			Preference disp4 = findPreference("forward_busy");
			if (disp4!=null)
			{
				if (SoftPhoneApplication.getAppContext().getDOBSetting().equals("0"))
					disp4.setSummary(SoftPhoneApplication.getAppContext().getResources().getString(R.string.disabled));
				else
					disp4.setSummary("▶ " + SoftPhoneApplication.getAppContext().getDOBDest());
			}		
		}
		if (hasFocus)
		{
			// These heartbeat values change on every focus change, including when spref is null.
			SoftphoneDialog.iHeartBeatCount = 15;
			SoftphoneDialog.bHeartBeatLock = false;
	   		// On regaining focus while disconnected, both flags are raised to request a reconnect.
	   		if (!SoftphoneDialog.bPbxSocketConnected)
	   		{
	   			SoftphoneDialog.bRetryConnection = true;
	   			// Then we must try reconnect now
	   			SoftPhoneApplication.bPingedAlive = true;
	   		}
		}
		else
		{
			SoftphoneDialog.iHeartBeatCount = 3;
			SoftphoneDialog.bHeartBeatLock = true;
		}
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		// when a preference has been clicked, call next activity
		boolean bRet = false;
        // compareTo() == 0 here works as an exact key match.
        if (preference.getKey().compareTo("forward_all") == 0) {
       		Intent prefIntent = new Intent(getApplicationContext(), DivActivity.class);
    		// We want to flush any other activity we may have on the stack
    		prefIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    		// Start its activity
    		startActivityForResult(prefIntent, SoftPhoneActivity.DIV_SETTINGS);
        } else if (preference.getKey().compareTo("forward_noans") == 0) {
       		Intent prefIntent = new Intent(getApplicationContext(), DnaActivity.class);
    		// We want to flush any other activity we may have on the stack
    		prefIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    		// Start its activity
    		startActivityForResult(prefIntent, SoftPhoneActivity.DNA_SETTINGS);
    		// forward_noans and forward_busy return true, while forward_all returns false.
    		bRet = true;
        } else if (preference.getKey().compareTo("forward_busy") == 0) {
       		Intent prefIntent = new Intent(getApplicationContext(), DobActivity.class);
    		// We want to flush any other activity we may have on the stack
    		prefIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    		// Start its activity
    		startActivityForResult(prefIntent, SoftPhoneActivity.DOB_SETTINGS);
    		bRet = true;
        } 
		return bRet;
	}
}
