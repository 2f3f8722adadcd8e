/*
 * Advanced settings screen built from the advanced preference XML. On creation it attaches click
 * handling to three keys, shows connected or not-connected summaries for the PBX socket, web
 * socket and Google link from static SoftphoneDialog flags, and colours the status bar. Clicking
 * the screen or Bluetooth toggle copies the saved value into SoftPhoneApplication's static flags.
 * Clicking any other listened key resets many settings to defaults, clears the cache, marks data
 * for reload and relaunches this screen. Window focus changes retune the SoftphoneDialog heartbeat
 * and, when focus returns with the PBX socket down, request a reconnect.
 */
package com.elronix.softphonelib;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import dialog.SoftphoneDialog;

public class AdvActivity extends PreferenceActivity implements Preference.OnPreferenceClickListener
{
	private final static String TAG = "AdvActivity";
	/**
	 * Shared preferences taken from the application; the reset branch in onPreferenceClick does
	 * nothing while this is null.
	 */
	private SharedPreferences spref = null;
	
	@Override
	public void onCreate(Bundle bBundle)
	{
		Preference itemPref = null;
		
		super.onCreate(bBundle);
		
		addPreferencesFromResource(R.xml.advanced);
		
		spref = SoftPhoneApplication.getAppContext().getPrefs();
		
		// Each listener is attached only if its key exists in the loaded XML, so a missing entry
		// is skipped rather than failing.
		itemPref = findPreference("defaultId");
		
		if (itemPref != null)
		{
			itemPref.setOnPreferenceClickListener(this);
		}
		
		itemPref = findPreference("ScreenEnabled03");
		
		if (itemPref != null)
		{
			itemPref.setOnPreferenceClickListener(this);
		}
		
		itemPref = findPreference("BlueEnabled01");
		
		if (itemPref != null)
		{
			itemPref.setOnPreferenceClickListener(this);
		}
		// The connection summaries are read once at creation, so they do not change while the
		// screen stays open.
		itemPref = findPreference("tcp_setting");
		
		if (itemPref != null)
		{
			if(SoftphoneDialog.bPbxSocketConnected)
			{
				itemPref.setSummary(R.string.connected);
				
			}
			else
			{
				itemPref.setSummary(R.string.notconnected);
			}
		}
		
		itemPref = findPreference("web_setting");
		if (itemPref != null)
		{
			if(SoftphoneDialog.bWebSocketConnected)
			{
				itemPref.setSummary(R.string.connected);
			}
			else
			{
				itemPref.setSummary(R.string.notconnected);
			}
		}

		itemPref = findPreference("google_setting");
		if (itemPref != null)
		{
			if(SoftphoneDialog.bGoogleConnected)
			{
				itemPref.setSummary(R.string.connected);
			}
			else
			{
				itemPref.setSummary(R.string.notconnected);
			}
		}
		
		Window window = getWindow();
		
		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

		window.setStatusBarColor(getResources().getColor(R.color.color_primary_dark));
		
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M)
		{
			window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		}
	}
	
	@Override
	public boolean onPreferenceClick(Preference preference) 
	{
		// compareTo returns zero only on an exact key match; a key that is neither toggle falls to
		// the reset branch, which here can only be defaultId.
		if (preference.getKey().compareTo("ScreenEnabled03") == 0)
		{
			SoftPhoneApplication.bScreenBlanker = SoftPhoneApplication.getAppContext().getScreenEnabled();
		}
		else if (preference.getKey().compareTo("BlueEnabled01") == 0)
		{
			SoftPhoneApplication.bBlueEnabled = SoftPhoneApplication.getAppContext().getBlueEnabled();
		}
		else
		{
			if(spref != null)
			{
				// Ring tone, encryption, swap mode and logging are reset through the application
				// before the raw preference keys are overwritten.
				SoftPhoneApplication.getAppContext().setRingTone(SoftPhoneApplication.ringUriPath);
				SoftPhoneApplication.getAppContext().setEncrypt(true);
				SoftPhoneApplication.getAppContext().setSwapMode(0);
				SoftPhoneApplication.getAppContext().setLoggingPref();
				
				// Only when encryption was off is the static flag set and command 94 sent through
				// SoftPhoneActivity.softphoneApiDialog.
				if(!SoftPhoneApplication.bIsEncrypt)
				{
					SoftPhoneApplication.bIsEncrypt = true;
					SoftPhoneApplication.getAppContext().setEncrypt(true);
					SoftPhoneActivity.softphoneApiDialog.doCommand(94);
				}
				
				// apply writes asynchronously, so the static screen and Bluetooth flags are set
				// directly afterwards rather than reread from preferences.
				SharedPreferences.Editor editor = spref.edit();
				editor.putBoolean("aecId01", false);
				editor.putBoolean("aecspkrId01", true);
				editor.putInt("aeclevelId01",0);
				editor.putBoolean("agcId02", false);
				editor.putBoolean("ScreenEnabled03", true);
				editor.putBoolean("BlueEnabled01", true);
				editor.putBoolean("stickymsn", false);
				editor.apply();
				SoftPhoneApplication.bScreenBlanker = true;
				SoftPhoneApplication.bBlueEnabled = true;
				
				SoftPhoneApplication.getAppContext().setRingTone(SoftPhoneApplication.ringUriPath);
				SoftPhoneApplication.getAppContext().reset_Ringtones();
				// Relaunching this activity with FLAG_ACTIVITY_CLEAR_TOP replaces the open
				// instance, so the screen is rebuilt and shows the reset values.
				Intent intent = new Intent(this, AdvActivity.class);
				intent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivityForResult(intent, SoftPhoneActivity.ADV_SETTINGS);
				SoftPhoneApplication.getAppContext().delete_cache();
				
				SoftPhoneApplication.bCheckGroups = true;
				SoftPhoneApplication.bCheckMissedCalls = true;

				// These markers reset the voicemail load state and, when chat is supported, the
				// chat list, chat count and member loading.
				SoftphoneDialog.iLoadVM = -1;
				
				if (SoftPhoneApplication.bChatSupport)
				{
					ViewPagerAdapter.lChats = -1;
					
					SoftphoneDialog.bLoadChatCount = true;
					SoftphoneDialog.bLoadChat = true;
					
					SoftphoneDialog.iLoadChatMembers = 0;
				}
				
				Toast.makeText(this, "Default Settings", Toast.LENGTH_SHORT).show();
			}
		}
		
		return true;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		if (SoftPhoneApplication.bLog || SoftPhoneApplication.bLog3)
		{
			Log.e(TAG,"onWindowFocusChanged " +  hasFocus);
	    }
		
		super.onWindowFocusChanged(hasFocus);
		
		// The focus state is published in a static flag for use outside this screen.
		SoftPhoneApplication.bDivFocus = hasFocus;
		
		if (hasFocus)
		{
			// With focus the heartbeat count is 15 and the lock released; without focus the count
			// drops to 3 and the lock is set.
			SoftphoneDialog.iHeartBeatCount = 15;
			
			SoftphoneDialog.bHeartBeatLock = false;
			
			// Regaining focus with the PBX socket down requests a retry and marks the app as
			// pinged alive; losing focus never touches these flags.
			if (!SoftphoneDialog.bPbxSocketConnected)
			{
			    SoftphoneDialog.bRetryConnection = true;
			    SoftPhoneApplication.bPingedAlive = true;
			}
		}
		else
		{
			SoftphoneDialog.iHeartBeatCount = 3;
			
			SoftphoneDialog.bHeartBeatLock = true;
		}
	}
}
