/*
 * Serves as the process-wide Application object of the softphone. onCreate loads preferences and
 * registers this object as their change listener. It registers broadcast receivers for phone
 * state, Bluetooth SCO and ACL events, network changes and managed app restrictions. When the
 * installed version changes, it rebuilds the incoming-call notification channels. The many public
 * static fields are shared state that the activity, the dialog and the receivers read and write
 * directly. The typed getters and setters wrap single SharedPreferences keys. Setters for settings
 * that the server also changes can raise a one-shot suppress flag, so onSharedPreferenceChanged
 * skips the write they cause. DBG_LOG appends numbered lines to a private log file.
 */
package com.elronix.softphonelib;

import Helper.CliMenu;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.RestrictionsManager;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.format.Time;
import android.util.Log;

import androidx.enterprise.feedback.KeyedAppState;
import androidx.enterprise.feedback.KeyedAppStatesReporter;
import androidx.work.WorkManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import dialog.SoftphoneDialog;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Objects;

/**
 * Acts as the preference listener for the default SharedPreferences, so every setter below leads
 * back into onSharedPreferenceChanged on the main thread.
 */
public class SoftPhoneApplication extends Application implements SharedPreferences.OnSharedPreferenceChangeListener {

	protected static final String TAG   					= "SoftPhoneApplication";
	
	public static 	final int MESSAGE_LOAD_COUNT			= 50;

	/**
	 * These chat lists start null; in this class only fChatConvs is touched, and only by
	 * delete_chat_cache.
	 */
	public static 	ArrayList<ChatConv>	chatConvs			= null;
	public static 	ArrayList<ChatConv>	fChatConvs			= null;

	public static 	ArrayList<ChatMsg>	chatMsgs			= null;
	
	public static 	ArrayList<NewChatMsg>	newChatMsgs		= null;
	
	public static int typingConvId			= 0;
	public static boolean typingState		= false;

	public static boolean bChatEnable		= false;
	public static boolean bChatActive		= false;
	public static boolean bChatsLoadedFromCache = false;
	public static boolean bContactsFocus	= false;
	public static boolean bMessagesFocus	= false;	
	public static boolean bDetailsFocus		= false;
	public static boolean bPrefsFocus		= false;
	public static boolean bDivFocus			= false;

	public static boolean bSoftActFocus		= false;
	public static boolean bFocusAlive		= false;
	public static boolean bActivityActive	= false;

	/**
	 * bPauseConnection is raised only in onCreate, on API 29 and later, when the app is not exempt
	 * from battery optimizations; nothing here lowers it again.
	 */
	public static boolean bPingedAlive		= true;
	public static boolean bPauseConnection	= false;

	public static boolean bNotifComplete	= false;
	/**
	 * Cleared by MyBroadcastReceiver once an ignore request has stopped the ringing.
	 */
	public static boolean bNotifIncomfire	= false;
	
	/**
	 * Set when an ignore request arrives while no dialog is registered, so the ringing player
	 * could not be stopped. setAppDialog checks it and stops the player of the dialog that
	 * registers next.
	 */
	public static boolean bRingFail			= false;
	/**
	 * Both receiver paths that stop ringing do nothing unless this is true, and they clear it only
	 * when a dialog was present to stop.
	 */
	public static boolean bRinging			= false;
	public static boolean bPrefActive		= false;

	public static boolean bMsgStart			= false;
	public static boolean bRecsLoadedFromCache	= false;
	public static boolean bMsnsLoadedFromCache	= false;
	public static boolean bStartupAnswer	= false;
	public static boolean bStartupDecline	= false;
	/**
	 * Loaded from the "Encrypt" preference near the end of onCreate, default true.
	 */
	public static boolean bIsEncrypt		= true;
	public static int iStartupChat			= 0;
	public static int iTone					= 0;

	public static boolean bCheckMissedCalls	= true;
	public static boolean bCheckTS			= true;
	public static boolean bFirstStart		= true;
	public static boolean bCheckSettings	= true;
	public static boolean bCheckGroups		= true;
	/**
	 * Mirrors the "DND" preference: getDND refreshes it on every read and setDND updates it when
	 * the stored value changes.
	 */
	public static boolean bDND				= false;
	/**
	 * Written by setDIVpref from the divert destination: false only for the literal "disabled".
	 */
	public static boolean bFWD				= false;
	/**
	 * Running counter for DBG_LOG lines; it is incremented before each write, so the first line
	 * written in a process is numbered 1.
	 */
	public static int iLog				= 0;

	public static int iPingedReason			= 0;

	public static ArrayList<RecentCall> missedCalls		= null;
	public static ArrayList<RecentCall> incomingCalls	= null;
	public static ArrayList<RecentCall> outgoingCalls	= null;
	public static String calledNumber 					= null;
	public static String calledName						= null;

	/**
	 * Cache file names, all resolved under getFilesDir(); the delete_*_cache methods remove them
	 * by these names.
	 */
	public static String contactsFile					= "contacts.txt";
	public static String contactsRev					= "1";
	public static String recentsFile					= "recents.txt";
	public static String recentsRev						= "1";
	public static String msnsFile						= "msns.txt";
	public static String msnsRev						= "3";
	public static String chatsFile						= "chats.txt";
	public static String chatsRev						= "7";
	public static String membersFile					= "members.txt";
	public static String membersRev						= "7";
	public static String favsFile						= "favs.txt";
	public static String favsRev						= "2";

	public static final String TYPE_UNUSED				= "0";
	public static final String TYPE_LOCKED				= "1";
	public static final String TYPE_SELF				= "2";
	public static final String TYPE_EXTN				= "3";
	public static final String TYPE_GROUP				= "4";
	public static final String TYPE_SKILL				= "5";				
	public static final String TYPE_ADDRESS				= "6";	

	/**
	 * Values of callState, mapped from the telephony EXTRA_STATE strings in
	 * HandlePhoneStateBroadcast.
	 */
	public static final int GSM_IDLE		= 0;
	public static final int GSM_OFF_HOOK	= 1;
	public static final int GSM_RINGING		= 2;

	public static final int cUNREGISTERED			= 0;
	public static final int cREGISTERED_WAITING		= 1;
	public static final int cPAID_WAITING			= 2;
	public static final int cLOGGEDIN				= 3;
	public static final int cPERMISSION				= 4;
	public static final int cREGISTERED				= 5;

	/**
	 * Notification IDs; NOTIFICATION_INCOMFIRE_ID is both the extra value MyBroadcastReceiver
	 * checks on intents without an action and the ID it cancels for ACTION_IGNORE.
	 */
	public static final int NOTIFICATION_REG_IDQ		= 11;
	public static final int NOTIFICATION_MC_ID			= 12;
	public static final int NOTIFICATION_VM_ID			= 13;
	public static final int NOTIFICATION_WAIT_ID		= 14;
	public static final int NOTIFICATION_INCOMFIRE_ID	= 15;
	public static final int NOTIFICATION_RESTART_ID		= 16;
	public static final int NOTIFICATION_CHAT_ID		= 17;
	public static final int NOTIFICATION_CID			= 18;
	public static final int NOTIFICATION_RID			= 19;
	/**
	 * Same string as TelephonyManager.ACTION_PHONE_STATE_CHANGED; MyBroadcastReceiver compares
	 * incoming actions against it.
	 */
	private static final String PHONE_STATE_INTENT		= "android.intent.action.PHONE_STATE";

	/**
	 * Zero means normal operation. A value n from 1 to 13 makes onCreate copy entry n-1 of the
	 * three parallel arrays below into the stored server address, registration name and pin. It
	 * also makes DBG_LOG write to debugapp.log instead of softapp.log. Any other nonzero value
	 * would index past the arrays.
	 */
	public static int registration_debug = 0;
	/**
	 * Parallel to registration_name and registration_pin: the three arrays must keep the same
	 * length and order, because one index selects from all three.
	 */
	public static String[] registration_ip = {"sip1.example", "sip1.example", "sip1.example",
			"192.168.1.77", "sip1.example", "sip2.example", "sip3.example",
			"sip4.example", "sip5.example", "sip6.example", "sip7.example", "sip1.example",
			"sip8.example"};
	public static String[] registration_name = {"REG_NAME_01", "REG_NAME_02", "REG_NAME_03", "REG_NAME_04", "REG_NAME_05",
			"REG_NAME_06", "REG_NAME_07", "REG_NAME_08", "REG_NAME_09", "REG_NAME_10", "REG_NAME_11", "REG_NAME_12",
			"REG_NAME_13"};
	public static String[] registration_pin = {"PIN_PLACEHOLDER", "PIN_PLACEHOLDER", "PIN_PLACEHOLDER", "PIN_PLACEHOLDER", "PIN_PLACEHOLDER",
			"PIN_PLACEHOLDER", "PIN_PLACEHOLDER", "PIN_PLACEHOLDER", "PIN_PLACEHOLDER",
			"PIN_PLACEHOLDER", "PIN_PLACEHOLDER", "PIN_PLACEHOLDER", "PIN_PLACEHOLDER"};

	/**
	 * Assigned in onCreate and required by getDistributorString and the area and country code
	 * getters, so those fail if called before onCreate.
	 */
	private Resources res;

	/**
	 * Held only in memory and null until setAppVersion is called.
	 */
	private String appVersion  = null;
	public static int simState=TelephonyManager.SIM_STATE_READY;
	public static int callState=GSM_IDLE;

	/**
	 * Set by an ACL connect or an SCO connected event and cleared only by an ACL disconnect.
	 */
	public static  boolean bBlueAclConnected = false;

	/**
	 * Raised already on SCO connecting and on ACL connect; the SCO disconnect branch reads it
	 * before clearing it.
	 */
	public static  boolean bBlueScoConnected = false;

	public static  boolean bBlueActive = false;

	/**
	 * Loaded from the "BlueEnabled01" preference by getStartupPref; it gates the stream restart
	 * when SCO audio connects.
	 */
	public static  boolean bBlueEnabled = false;

	/**
	 * Loaded from "ScreenEnabled03", default true, by getStartupPref.
	 */
	public static  boolean bScreenBlanker = true;
	
	public static  boolean bChatSupport = false;
	public static  boolean bSystemDetailsSupport = false;
	public static  boolean bContactPicSupport = false;
	public static  boolean bMSNSupport = false;

	
	/**
	 * Logging switches loaded from the "blog*_01" preferences by getStartupPref and written back
	 * by setLoggingPref; they stay false until getStartupPref runs in onCreate.
	 */
	public static  boolean bLog = false;
	public static  boolean bLog1 = false;
	public static  boolean bLog2 = false;
	public static  boolean bLog3 = false;
	public static  boolean bLog4 = false;
	public static  boolean bLog5 = false;
	public static  boolean bLog8 = false;

	/**
	 * Overwritten with bLog by getStartupPref, so the true here holds only until onCreate reaches
	 * that call.
	 */
	public static  boolean bRtpLog = true;
	public static  boolean bRtpLog1 = false;
	public static  boolean bRtpLog2 = false;
	public static 	int iRtpLogCnt = 0;
		
	
	public static  boolean bPingDisplay = false;

	public SharedPreferences prefs;

	/**
	 * Set at the start of onCreate; getAppContext returns null before that, and the static
	 * receiver and DBG_LOG depend on it being set.
	 */
	private static SoftPhoneApplication appContext = null;
	/**
	 * Registered by setAppDialog and setAppActivity; every receiver path checks them for null
	 * before use, so either may be absent at any moment.
	 */
	public static SoftphoneDialog softphoneAppDialog = null;
	private static SoftPhoneActivity softphoneAppActivity = null;

	public static PowerManager powerPM=null;
	/**
	 * Created once per process; the static guard in onCreate stops a second lock being created.
	 */
	public static PowerManager.WakeLock powerWl=null;
	public static TelephonyManager telephonyManager=null;

	/**
	 * This class only reads myRestrictionsMgr and reporter. While either is null, the restrictions
	 * receiver skips the matching step.
	 */
	public static RestrictionsManager myRestrictionsMgr = null;
	static String prov_domain = null;
	static KeyedAppStatesReporter reporter = null;
	
	/**
	 * sTitle is filled from the app name resource in onCreate; the other identity strings are not
	 * assigned in this class.
	 */
	public	static 				String sTitle                   =null;
	public	static 				String sMyName                   =null;
	public	static 				String sMyExtn                   =null;
	public	static 				String spgidx                   =null;
	public	static 				String pbxidx                   =null;
	public	static 				String sChatIdx                   =null;
	public	static 				int    iMyNewVM                 = 0;
	/**
	 * Opened lazily by DBG_LOG and kept open for the life of the process, so each log line reuses
	 * one writer in append mode.
	 */
	public static 				File   lfpApp 					= null;
	public static 				BufferedWriter recvlogfileApp	= null;
	
	/**
	 * Reacts to every connectivity broadcast without reading the intent. It only raises
	 * SoftphoneDialog.bNetworkChange, leaving the dialog to act on it.
	 */
	private BroadcastReceiver		mIRNetwork = new BroadcastReceiver ()
	{
		@Override
		public void onReceive (Context context, Intent intent)
			{
			SoftphoneDialog.bNetworkChange = true;
			}
	};

	/**
	 * Runs once per process before any activity or service. The order matters: appContext first,
	 * so getAppContext works during the rest of setup; prefs before getStartupPref; the resource
	 * URIs before getRingTone, whose default is ringUriPath.
	 */
	@Override
	public void onCreate() {

		super.onCreate();
		
		// The log flags still hold their static defaults here, because getStartupPref has not yet
		// loaded them from preferences.
		if (bLog || bLog3) Log.e(TAG,"SoftApp OnCreate partner_commercial");

		appContext=this;

		FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);

		powerPM = (PowerManager) this.getSystemService(POWER_SERVICE);
		if (powerWl == null)
			{
			// A partial wake lock keeps the CPU running with the screen off; the 120000 ms
			// argument releases it on its own after two minutes.
			powerWl           = powerPM.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "amiba:power" );
			powerWl.acquire(120000);
			}

		res       = this.getResources();
		sTitle= res.getString(R.string.mds_app_name);
		
		prefs=PreferenceManager.getDefaultSharedPreferences(this);
		// The settings screens' defaults are stored before the listener, so opening them writes nothing
		PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
		prefs.registerOnSharedPreferenceChangeListener(this);

		bChatEnable=true;

		// get notified when incoming call is active or not
		IntentFilter filter=new IntentFilter();
		// One MyBroadcastReceiver instance serves phone state, SCO audio state and Bluetooth ACL
		// events; its onReceive dispatches on the action string.
		BroadcastReceiver br = new MyBroadcastReceiver();
		filter.addAction(PHONE_STATE_INTENT);
		registerReceiver(br, filter);
		filter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
		registerReceiver(br, filter);

		filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
		registerReceiver(br, filter);
		filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
		registerReceiver(br, filter);
		filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
		registerReceiver(br, filter);
		
		IntentFilter networkInfo = new IntentFilter();
		networkInfo.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(mIRNetwork, networkInfo);
		
		IntentFilter restrictionsFilter = new IntentFilter(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED);
		// Responds to managed-configuration changes by reading the "prov_name_server" restriction
		// into prov_domain. When a reporter exists, it sends back one info-level keyed state that
		// carries that value.
		registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (myRestrictionsMgr != null) {
					Bundle appRestrictions = myRestrictionsMgr.getApplicationRestrictions();
					prov_domain = appRestrictions.getString("prov_name_server");
					if (reporter != null) {
						Collection<KeyedAppState> states = new HashSet<>();
						states.add(KeyedAppState.builder()
								.setKey("prov_name_server")
								.setSeverity(KeyedAppState.SEVERITY_INFO)
								.setMessage("Prov Name Set Correctly")
								.setData(prov_domain)
								.build());
						reporter.setStates(states);
					}
				}
			}
		}, restrictionsFilter);

		// Must follow the prefs assignment, since it reads the log, screen and Bluetooth switches
		// from it.
		getStartupPref();

		if (telephonyManager == null)
			{
			telephonyManager=(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			}
		
		// Builds android.resource URIs for the packaged ringing and chat tones. Both are used as
		// channel sounds, and ringUriPath is the default of getRingTone.
		ringUriPath = "android.resource://"+getPackageName()+"/"+R.raw.andphone;
		notifUriPath = "android.resource://"+getPackageName()+"/"+R.raw.fire;
		// The channel generation number; reset_Ringtones builds every per-generation channel ID
		// from it.
		ringNotifNum = prefs.getInt("notifnum", 0);
		int lastVersion = prefs.getInt("lastver", 0);
		
		String sRingUri = getRingTone();
		
		// A stored tone that points into a packaged resource but no longer equals ringUriPath is
		// reset to ringUriPath. A tone chosen from outside the package (no "android.resource" in
		// the string) is kept.
		if (sRingUri.contains("android.resource") 
		&& !Uri.parse(sRingUri).equals(Uri.parse(ringUriPath)))
			{
			setRingTone(ringUriPath);
			if (bLog) Log.e(TAG,"Startup Ringtone fail "+sRingUri+" - "+ringUriPath);
			DBG_LOG("Startup Ringtone fail "+sRingUri+" - "+ringUriPath);
			}

		// On a first install lastVersion is 0, so this runs then too. Saving the new version code
		// afterwards limits the channel rebuild to once per installed version.
		if (lastVersion != BuildConfig.VERSION_CODE)
			{
			if (bLog) Log.e(TAG,"VERSION UPDATE "+lastVersion+" "+BuildConfig.VERSION_CODE);
			DBG_LOG("VERSION UPDATE "+lastVersion+" "+BuildConfig.VERSION_CODE);
			reset_Ringtones();
			SharedPreferences.Editor edit=prefs.edit();
			edit.putInt("lastver", BuildConfig.VERSION_CODE);
			edit.apply();
			}

		// Every process start discards all work this app has queued with WorkManager.
		WorkManager.getInstance(this).cancelAllWork();

		bIsEncrypt = appContext.getEncrypt();
		
		// Build.VERSION.SDK_INT > 28 means API 29 or later.
		if (Build.VERSION.SDK_INT > 28)
			if (powerPM != null)
				if (!powerPM.isIgnoringBatteryOptimizations(this.getPackageName()))
					bPauseConnection = true;

		// Applies the debug registration entry selected by registration_debug; index
		// registration_debug-1 maps, for example, 4 to the fourth entry of each array.
		if (registration_debug != 0)
			{
			if (bLog) Log.e(TAG,registration_ip[registration_debug-1]);
			// Caches are deleted when the stored registration name differs from the debug entry,
			// so data cached for another account is not shown.
			if (!this.getAppContext().getRegName().equals(registration_name[registration_debug-1]))
				delete_cache();
			this.getAppContext().setIpAddr1(registration_ip[registration_debug-1]);		
			this.getAppContext().setRegName(registration_name[registration_debug-1]);
			this.getAppContext().setRegPin(registration_pin[registration_debug-1]);
			
			// Only debug entry 4 gets a non-empty pbxname2; every other entry clears it.
			if (registration_debug == 4)
				this.getAppContext().setPbxName2("patch");
			else
				this.getAppContext().setPbxName2("");
			}

		Time now  = new Time(Time.getCurrentTimezone());
		now.setToNow();
		// "%c" formats the current local date and time in the locale's default form for the
		// start-up log line.
		String s_now = now.format("%c");

		if (bLog || bLog3) Log.e(TAG,"OnCreateApp "+s_now);
		DBG_LOG("OnCreateApp "+s_now);

	}	
	/**
	 * Converts a telephony EXTRA_STATE string into callState; an unknown or missing state leaves
	 * callState unchanged. On IDLE it also checks for a softphone call in ST_ALERTING_RINGING. If
	 * one exists and the activity and dialog are registered, it clears the queued mark of the
	 * current app, calls StartStopRing(true), shows the calling_active layout and flags a display
	 * update.
	 */
	protected static void HandlePhoneStateBroadcast(Context context, Intent intent)
		{
		String stateStr = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
		if (bLog) Log.e(TAG,"GSM call state "+stateStr);
		if (softphoneAppDialog != null) softphoneAppDialog.DBG_LOG("GSM call state "+stateStr);
		
		if(TelephonyManager.EXTRA_STATE_RINGING.equals(stateStr))
			callState=GSM_RINGING;
		else if(TelephonyManager.EXTRA_STATE_IDLE.equals(stateStr))
			{
			callState=GSM_IDLE;
			if (SoftPhoneActivity.apps != null && softphoneAppDialog != null)
				{
				if (softphoneAppActivity != null)
					{
					// Runs only when the GSM call has just gone idle while a softphone call is
					// still alerting.
					if (SoftPhoneActivity.apps.GetAnyStates(-1,AppStates.ST_ALERTING_RINGING, true))
						{
						SoftPhoneActivity.apps.SetQueued(SoftphoneDialog.iCurrentApp, false);
						softphoneAppDialog.StartStopRing(true);
						softphoneAppActivity.changeDisplay(R.layout.calling_active);
						SoftPhoneActivity.apps.SetDisplayUpdate(SoftphoneDialog.iCurrentApp,true);
						}

					} 
					else Log.e(TAG,"softphoneAppActivity is NULL");
				}
				else if (SoftPhoneActivity.apps == null) 
					Log.e(TAG,"apps is NULL");
				else if (softphoneAppDialog == null) 
					Log.e(TAG,"softphoneAppDialog is NULL");
				
			}
		else if(TelephonyManager.EXTRA_STATE_OFFHOOK.equals(stateStr))
			callState=GSM_OFF_HOOK;

		}


	/**
	 * Returns true only when the legacy per-type query finds a Wi-Fi network that is connected; a
	 * missing NetworkInfo counts as down.
	 */
	public boolean IsWifiUp()
		{
		boolean bWiFi = false;
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		
		NetworkInfo networKInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		
		if (networKInfo != null && networKInfo.isConnected())
			bWiFi = true;
			
		return bWiFi;
		}
	
	public static int gsmCallState(){
		return callState;
		}

	public static int gsmSimState(){
		return simState;
		}

	/**
	 * Looks up a string resource named "mds_" plus key; for example, "app_name" resolves to
	 * mds_app_name. getIdentifier returns 0 when no such resource exists, and the method then
	 * returns an empty string.
	 */
	public String  getDistributorString(String key)
	{
		int id=res.getIdentifier("mds_"+key,"string",getPackageName());
		if(id!=0)
			return res.getString(id);
		return "";
	}

	/**
	 * Processing order: one-shot suppress flags first, then two groups of keys that need no
	 * action, then keys that raise dialog flags and return. dna_time is clamped and falls through.
	 * Finally, if the activity is registered, the key is routed to it by prefix.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
		if (bLog) Log.e(TAG,"onSharedPreferenceChanged "+key);

		// Example: setCLI(false, true) raises bSuppressCLISettings and writes "CLI". This callback
		// then sees "CLI", lowers the flag and returns, so SoftphoneDialog.bSetCLI is not raised
		// for that write.
		if (SoftPhoneActivity.bSuppressCLISettings && key.compareTo("CLI")==0)
			{
			SoftPhoneActivity.bSuppressCLISettings=false;
			return;
			}
		if (SoftPhoneActivity.bSuppressDNDSettings && key.compareTo("DND")==0)
			{
			SoftPhoneActivity.bSuppressDNDSettings=false;
			return;
			}
		if (SoftPhoneActivity.bSuppressDIVSettings && key.compareTo("div_setting")==0)
			{
			SoftPhoneActivity.bSuppressDIVSettings=false;
			return;
			}
		if (SoftPhoneActivity.bSuppressDIVDestSettings && key.compareTo("div_dest")==0)
			{
			SoftPhoneActivity.bSuppressDIVDestSettings=false;
			return;
			}
		if (SoftPhoneActivity.bSuppressDNATimeSettings && key.compareTo("dna_time")==0)
			{
			SoftPhoneActivity.bSuppressDNATimeSettings=false;
			return;
			}
		if (SoftPhoneActivity.bSuppressDNASettings && key.compareTo("dna_setting")==0)
			{
			SoftPhoneActivity.bSuppressDNASettings=false;
			return;
			}
		if (SoftPhoneActivity.bSuppressDNADestSettings && key.compareTo("dna_dest")==0)
			{
			SoftPhoneActivity.bSuppressDNADestSettings=false;
			return;
			}
					
		if (SoftPhoneActivity.bSuppressDOBSettings && key.compareTo("dob_setting")==0)
			{
			SoftPhoneActivity.bSuppressDOBSettings=false;
			return;
			}
		if (SoftPhoneActivity.bSuppressDOBDestSettings && key.compareTo("dob_dest")==0)
			{
			SoftPhoneActivity.bSuppressDOBDestSettings=false;
			return;
			}
					
		if (SoftPhoneActivity.bSuppressNSSettings && key.compareTo("ns_setting")==0)
			{
			SoftPhoneActivity.bSuppressNSSettings=false;
			return;
			}
		
		// Registration credentials, server addresses and URLs change with no side effect here; the
		// setters above write them freely.
		if (key.compareTo("regpin") == 0	
		||	key.compareTo("setupurl") == 0 
		||	key.compareTo("baseurl") == 0 
		||	key.compareTo("settingsurl") == 0 
		|| 	key.compareTo("sessionurl") == 0 
		|| 	key.compareTo("userurl") == 0 
		|| 	key.compareTo("ipaddrs1") == 0
		|| 	key.compareTo("ipaddrs2") == 0
		|| 	key.compareTo("regname")  == 0
		|| 	key.compareTo("regname2") == 0
		|| 	key.compareTo("regpin")   == 0
		|| 	key.compareTo("pbxname2") == 0
		)
			return;
		else
		if (key.compareTo("blog_01")           == 0	
		|| 	key.compareTo("blog1_01")          == 0
		|| 	key.compareTo("blog2_01")          == 0
		|| 	key.compareTo("blog3_01")          == 0
		|| 	key.compareTo("blog4_01")          == 0
		|| 	key.compareTo("blog5_01")          == 0
		|| 	key.compareTo("blog8_01")          == 0
		|| 	key.compareTo("blog9_01")          == 0
		|| 	key.compareTo("resCount")          == 0
		|| 	key.compareTo("jitterMin")          == 0
		|| 	key.compareTo("jitterMinWiFi")          == 0
		|| 	key.compareTo("iecholevel")          == 0
		|| 	key.compareTo("Encrypt")          == 0
		|| 	key.compareTo("SwapMode")          == 0
		|| 	key.compareTo("lChatTime")         == 0
		|| 	key.compareTo("notifnum")          == 0
		|| 	key.compareTo("lastver")          == 0
		|| 	key.compareTo("mds_registration_id")          == 0
		|| 	key.compareTo("ringTonePref")      == 0
		|| 	key.compareTo("ScreenEnabled03")   == 0
		|| 	key.compareTo("BlueEnabled01")   == 0
		|| 	key.compareTo("aecId01")           == 0
		|| 	key.compareTo("aecspkrId01")       == 0
		|| 	key.compareTo("aeclevelId01")      == 0
		|| 	key.compareTo("adv_setting")      == 0
		|| 	key.compareTo("agcId02")           == 0
		|| 	key.compareTo("lineaccess")        == 0
		|| 	key.compareTo("implicit")   == 0
		|| 	key.compareTo("xtraCliId")   == 0
		|| 	key.compareTo("batt2chk")   == 0
		|| 	key.compareTo("batt3chk")   == 0
		|| 	key.compareTo("chatsupport")   == 0
		|| 	key.compareTo("selectmsn")   == 0
		|| 	key.compareTo("primarypage")   == 0
		)
			return;
		else if (key.compareTo("CLI")==0)
			{
			// Only raises a flag; the dialog acts on bSetCLI itself.
			SoftphoneDialog.bSetCLI = true;
			return;
			}
		else if (key.compareTo("stickymsn")==0)
			{
			// Changing the sticky option reloads the outgoing number chosen through CliMenu
			// straight into the dialog.
			SoftphoneDialog.SelectedUsersMSNPhoneNumber = CliMenu.LoadOutgoingCLI(this.getAppContext());
			return;
			}
		else if (key.compareTo("DND")==0)
			{
			SoftphoneDialog.bSetDND = true;
			return;
			}
		else if (key.compareTo("ns_setting")==0)
			{
			// bSetNS is raised only when the dialog holds at least one NSIdx entry; otherwise the
			// change is dropped.
			if (SoftphoneDialog.NSIdx.size() != 0)
				SoftphoneDialog.bSetNS = true;
			return;
			}
		
		else if (key.compareTo("dna_time")==0)
			{
			// Keeps dna_time a number from 5 to 180. Example: "200" parses to 200, so "180" is
			// written. That write calls back here with 180, which is in range, so no further write
			// follows. A non-number such as "abc" leaves iVal at 30 and writes "30". The clamp
			// writes use flag false, so those callbacks are not suppressed.
			String sIdx = getDNATime();
			int iVal = 30;
			
			try
				{iVal = Integer.parseInt(sIdx);}
			catch (Exception e)
				{setDNATime("30", false);}
			
			if (iVal < 5)
				setDNATime("5", false);
			else if (iVal > 180)
				setDNATime("180", false);
			}
		
		// For the div_, dna_ and dob_ families, only destination keys (and time for dna_) reach
		// the activity; div_setting, dna_setting and dob_setting change nothing here. Any other
		// key not starting with "default" triggers genSettings.
		if (softphoneAppActivity != null)
			{
			if (key.startsWith("div_"))
				{
				if (key.startsWith("div_d")) // Only on Dest
					{
		    		SoftphoneDialog.bSetDivSettings = true;
					
					softphoneAppActivity.divSettings();
					}
				}
			else if (key.startsWith("dna_"))
				{
				if (key.startsWith("dna_d") || key.startsWith("dna_t")) // Only on Dest or Time
					{
		    		SoftphoneDialog.bSetDnaSettings = true;
					
					softphoneAppActivity.dnaSettings();
					}
				}
			else if (key.startsWith("dob_"))
				{
				if (key.startsWith("dob_d")) // Only on Dest
					{
		    		SoftphoneDialog.bSetDobSettings = true;
					
					softphoneAppActivity.dobSettings();
					}
				}
			else if (!key.startsWith("default"))
				softphoneAppActivity.genSettings();
			}
		}

	public SharedPreferences getPrefs() {
		return prefs;
	}
	/**
	 * Returns the instance stored by onCreate; callers must not use it before the Application has
	 * been created.
	 */
	public static SoftPhoneApplication getAppContext() {
		return appContext;
	}



	/**
	 * These registration setters are used by the debug path in onCreate. Their keys are in the
	 * ignore list, so they cause no listener action.
	 */
	public void	setIpAddr1(String ipaddr1) {
		SharedPreferences.Editor edit=prefs.edit();
		edit.putString("ipaddrs1",ipaddr1);
		edit.apply();
	}
	public void	setIpAddr2(String ipaddr2) {
		SharedPreferences.Editor edit=prefs.edit();
		edit.putString("ipaddrs2",ipaddr2);
		edit.apply();
	}
	public void	setRegName(String regname) {
		SharedPreferences.Editor edit=prefs.edit();
		edit.putString("regname",regname);
		edit.apply();
	}
	public void	setRegName2(String regname2) {
		SharedPreferences.Editor edit=prefs.edit();
		edit.putString("regname2",regname2);
		edit.apply();
	}
	public void	setRegPin(String regpin) {
		SharedPreferences.Editor edit=prefs.edit();
		edit.putString("regpin",regpin);
		edit.apply();
	}
	public void	setPbxName2(String pbxname2) {
		SharedPreferences.Editor edit=prefs.edit();
		edit.putString("pbxname2",pbxname2);
		edit.apply();
	}

	/**
	 * The url must not be null, since its length is read. An empty url removes the key, so the
	 * getter falls back to its built-in default; the four URL setters below follow the same
	 * pattern.
	 */
	public void	setSetupUrl(String url) {
		SharedPreferences.Editor edit=prefs.edit();
		if (url.length() == 0)
			edit.remove("setupurl");
		else
			edit.putString("setupurl",url);
		edit.apply();
	}
	public String 	getSetupUrl() {
		return prefs.getString("setupurl", "https://config.example");
	}
	public void	setBaseUrl(String url) {
		SharedPreferences.Editor edit=prefs.edit();
		if (url.length() == 0)
			edit.remove("baseurl");
		else
			edit.putString("baseurl",url);
		edit.apply();
	}
	public String 	getBaseUrl() {
		return prefs.getString("baseurl", "https://provider.example");
	}
	public void	setSettingsUrl(String url) {
		SharedPreferences.Editor edit=prefs.edit();
		if (url.length() == 0)
			edit.remove("settingsurl");
		else
			edit.putString("settingsurl",url);
		edit.apply();
	}
	public String 	getSettingsUrl() {
		return prefs.getString("settingsurl", "https://provider.example/test/gate");
	}
	public void	setAuthSessionUrl(String url) {
		SharedPreferences.Editor edit=prefs.edit();
		if (url.length() == 0)
			edit.remove("sessionurl");
		else
			edit.putString("sessionurl",url);
		edit.apply();
	}
	public String 	getAuthSessionUrl() {
		return prefs.getString("sessionurl", "https://provider.example/test/v1/auth/key");
	}
	public void	setAuthUserUrl(String url) {
		SharedPreferences.Editor edit=prefs.edit();
		if (url.length() == 0)
			edit.remove("userurl");
		else
			edit.putString("userurl",url);
		edit.apply();
	}
	public String 	getAuthUserUrl() {
		return prefs.getString("userurl", "https://provider.example/test/v1/auth/supply");
	}

	/**
	 * All registration getters return an empty string when the key has never been written.
	 */
	public String 	getIpAddr1() {
		return prefs.getString("ipaddrs1", "");
	}
	public String 	getIpAddr2() {
		return prefs.getString("ipaddrs2", "");
	}
	public String 	getRegName() {
		return prefs.getString("regname", "");
	}
	public String 	getRegName2() {
		return prefs.getString("regname2", "");
	}
	public String 	getRegPin() {
		return prefs.getString("regpin", "");
	}
	public String 	getPbxName2() {
		return prefs.getString("pbxname2", "");
	}
	
	public String 	getRingDest2() {
		return prefs.getString("ringdest2", "");
	}

	/**
	 * Copies the logging switches, screen blanker and Bluetooth preference into the static flags.
	 * bRtpLog simply follows bLog. It is called from onCreate after prefs is ready.
	 */
	public void getStartupPref()
		{
		bLog   = prefs.getBoolean("blog_01",    false);
		bLog1  = prefs.getBoolean("blog1_01",   false);
		bLog2  = prefs.getBoolean("blog2_01",   false);
		bLog3  = prefs.getBoolean("blog3_01",   false);
		bLog4  = prefs.getBoolean("blog4_01",   false);
		bLog5  = prefs.getBoolean("blog5_01",   false);
		bLog8  = prefs.getBoolean("blog8_01",   false);
		
		bRtpLog = bLog;
		
		bScreenBlanker = getScreenEnabled();

		bBlueEnabled = getBlueEnabled();
		}
	

	/**
	 * Always false while SoftPhoneActivity.bSamsung is false, whatever is stored. Otherwise the
	 * stored value applies, with a default of true.
	 */
	public boolean 	getBattRamChk() 
		{
		if (!SoftPhoneActivity.bSamsung)
			return false;
		
		return prefs.getBoolean("batt2chk", true);
		}
	
	public void 		setBattRamChk(boolean on) {
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean("batt2chk", on);
		edit.apply();
	}
	
	public boolean 	getBattIgnoreChk() 
		{
		return prefs.getBoolean("batt3chk", false);
		}
	
	public void 		setBattIgnoreChk(boolean on) {
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean("batt3chk", on);
		edit.apply();
	}
	
	public boolean 	getChatSupport() 
		{
		return prefs.getBoolean("chatsupport", false);
		}
	
	public void 		setChatSupport(boolean on) {
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean("chatsupport", on);
		edit.apply();
	}
	
	/**
	 * Defaults to page 2 when nothing has been stored.
	 */
	public int 	getPrimaryPage() 
		{
		return prefs.getInt("primarypage", 2);
		}
	
	public void 		setPrimaryPage(int page) 
		{
		SharedPreferences.Editor edit = prefs.edit();
		edit.putInt("primarypage", page);
		edit.apply();
		}
	
	public boolean 	getSelectMSN() 
		{
		return prefs.getBoolean("selectmsn", true);
		}

	public boolean 	getStickyMSN() 
		{
		return prefs.getBoolean("stickymsn", false);
		}

	/**
	 * Passing null turns off every activity-dependent branch in the receivers and in the
	 * preference listener.
	 */
	public static void setAppActivity(SoftPhoneActivity activity) {
		if (bLog || bLog3) Log.e(TAG,"setAppActivity "+activity);
		softphoneAppActivity=activity;
	}
	/**
	 * Besides storing the dialog, this completes an ignore request that found no dialog earlier.
	 * The flag is cleared first, so the player is stopped at most once. The player is stopped,
	 * released and nulled while holding mediasem, matching the receiver paths that touch the same
	 * player. If the acquire is interrupted, the player is left untouched and the failure is
	 * logged.
	 */
	public void setAppDialog(SoftphoneDialog dialog) {
		if (bLog || bLog3) Log.e(TAG,"setAppDialog "+dialog);
		softphoneAppDialog=dialog;
		if (bRingFail)
			{
			bRingFail = false; 
			if (bLog) Log.e(TAG,"vRingFail");
			softphoneAppDialog.DBG_LOG("vRingFail");
			
			if(softphoneAppDialog.mediaPlayer!=null)
				try {
					softphoneAppDialog.mediasem.acquire();
					softphoneAppDialog.mediaPlayer.stop();
					softphoneAppDialog.mediaPlayer.release();
					softphoneAppDialog.mediaPlayer=null;
					softphoneAppDialog.mediasem.release();
				} catch (InterruptedException e) {
					if (bLog || bLog3) Log.e(TAG,"setDialog exception");
					softphoneAppDialog.DBG_LOG("setDialog exception");
				}
			}
	}
	public  SoftphoneDialog getAppDialog() {
		if (bLog || bLog3) Log.e(TAG,"getAppDialog "+softphoneAppDialog);
		return softphoneAppDialog;
	}
	public String getAppVersion() {
		return appVersion;
	}
	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}

	/**
	 * Prefers the value the dialog received at run time and falls back to the resource default
	 * only while SoftphoneDialog.sInternational is null. The three code getters below work the
	 * same way.
	 */
	public String getInternationalCode() {
		String intCode = SoftphoneDialog.sInternational;
		if (intCode == null)
			return res.getString(R.string.mds_international_access_code);
		else
			return intCode;
	}

	public String getNationalCode() {
		String natCode = SoftphoneDialog.sNational;
		if (natCode == null)
			return res.getString(R.string.mds_national_access_code);
		else
			return natCode;
	}

	public String getCountryCode() {
		String countryCode = SoftphoneDialog.sCountry;
		if (countryCode == null)
			return res.getString(R.string.mds_country_code);
		else
			return countryCode;
	}

	public String getAreaCode() {
		String areaCode = SoftphoneDialog.sArea;
		if (areaCode == null)
			return res.getString(R.string.mds_area_code);
		else
			return areaCode;
	}

	public void setLineAccessCode(String codeStr) {
		SharedPreferences.Editor edit=prefs.edit();
		edit.putString("lineaccess",codeStr);
		edit.apply();
	}
	/**
	 * Uses the resource value as the default until "lineaccess" has been written.
	 */
	public String getLineAccessCode() {
		return prefs.getString("lineaccess",res.getString(R.string.mds_line_access_code));
	}
	public void setImplicitDial(boolean cBoolean) {
		SharedPreferences.Editor edit=prefs.edit();
		edit.putBoolean("implicit",cBoolean);
		edit.apply();
	}
	public boolean getImplicitDial() {
		return prefs.getBoolean("implicit",false);
	}
	
	/**
	 * Writes div_setting and div_dest separately, and only when each differs from the stored
	 * value. A SharedPreferences listener hears only keys whose value really changed, so raising
	 * the suppress flag without a write would leave it set and swallow a later genuine change.
	 * With flag false, the listener reacts normally.
	 */
	public void setDIVpref(String div_set,String div_dest, boolean flag)
		{
		if (bLog2 || bLog4) Log.e(TAG,"setDIV "+div_set+" "+div_dest+" " +SoftphoneDialog.sGroupModeNumber);
		
		SharedPreferences.Editor edit=prefs.edit();
		
		if (!getDIVSetting().equals(div_set))
			{
			SoftPhoneActivity.bSuppressDIVSettings = flag;
			edit.putString("div_setting",div_set);
			edit.apply();
			}
		if (!getDIVDest().equals(div_dest))
			{
			SoftPhoneActivity.bSuppressDIVDestSettings = flag;
			edit.putString("div_dest",div_dest);
			edit.apply();
			}
		// bFWD is recomputed from div_dest even when nothing was written, but only outside group
		// mode or in dual-line group mode. "disabled" clears it and any other destination sets it.
		if (SoftphoneDialog.sGroupModeNumber == null
		||  SoftphoneDialog.bDublineGroupMode)
			{
			if (div_dest.equals("disabled"))
	    		bFWD = false;
			else
	    		bFWD = true;
			}
		}
	public String getDIVSetting() {
		return prefs.getString("div_setting","0");
		}
	public String getDIVDest() {
		return prefs.getString("div_dest","disabled");
		}
	
	/**
	 * Same change-only write and suppress-flag rule as setDIVpref, for the DNA setting and
	 * destination, without touching bFWD.
	 */
	public void setDNApref(String dna_set,String dna_dest, boolean flag)
		{
		if (bLog2 || bLog4) Log.e(TAG,"setDNApref "+dna_set+" "+dna_dest+" " +SoftphoneDialog.sGroupModeNumber);
		SharedPreferences.Editor edit=prefs.edit();
		if (!getDNASetting().equals(dna_set))
			{
			SoftPhoneActivity.bSuppressDNASettings = flag;
			edit.putString("dna_setting",dna_set);
			edit.apply();
			}
		if (!getDNADest().equals(dna_dest))
			{
			SoftPhoneActivity.bSuppressDNADestSettings = flag;
			edit.putString("dna_dest",dna_dest);
			edit.apply();
			}
		}
	/**
	 * Writes only a changed value; a write with flag false runs the 5 to 180 clamp in
	 * onSharedPreferenceChanged.
	 */
	public void setDNATime(String dna_time, boolean flag)
		{
		if (bLog2 || bLog4) Log.e(TAG,"setDNATime "+dna_time+" " +SoftphoneDialog.sGroupModeNumber);
		if (!getDNATime().equals(dna_time))
			{
			SoftPhoneActivity.bSuppressDNATimeSettings = flag;
			SharedPreferences.Editor edit=prefs.edit();
			edit.putString("dna_time",dna_time);
			edit.apply();
			}
		}
	public String getDNASetting() 
		{
		return prefs.getString("dna_setting","0");
		}
	/**
	 * The default here is "Disabled", and callers comparing destinations must match that exact
	 * string.
	 */
	public String getDNADest() 
		{
		return prefs.getString("dna_dest","Disabled");
		}
	public String getDNATime() 
		{
		return prefs.getString("dna_time","30");
		}

	public void setDOBpref(String dob_set,String dob_dest, boolean flag)
		{
		if (bLog2 || bLog4) Log.e(TAG,"setDOBpref "+dob_set+" "+dob_dest+" "+SoftphoneDialog.sGroupModeNumber);
		SharedPreferences.Editor edit=prefs.edit();
		if (!getDOBSetting().equals(dob_set))
			{
			SoftPhoneActivity.bSuppressDOBSettings = flag;
			edit.putString("dob_setting",dob_set);
			edit.apply();
			}
		if (!getDOBDest().equals(dob_dest))
			{
			SoftPhoneActivity.bSuppressDOBDestSettings = flag;
			edit.putString("dob_dest",dob_dest);
			edit.apply();
			}
		}
	public String getDOBSetting() {
		return prefs.getString("dob_setting","0");
		}
	public String getDOBDest() 
		{
		return prefs.getString("dob_dest","Disabled");
		}

	/**
	 * The default comes from the xtraCli_default boolean resource rather than a literal.
	 */
	public boolean getXtraCli() 
		{
		return prefs.getBoolean("xtraCliId", getResources().getBoolean(R.bool.xtraCli_default));
		}

	/**
	 * Change-only write with its own suppress flag; the stored default is "-1".
	 */
	public void setNS(String ns,  boolean flag) 
		{
		if (bLog2 || bLog4) Log.e(TAG,"setNS "+ns);
		if (!getNS().equals(ns))
			{
			SoftPhoneActivity.bSuppressNSSettings = flag;
			SharedPreferences.Editor edit=prefs.edit();
			edit.putString("ns_setting",ns);
			edit.apply();
			}
		}
	public String getNS() 
		{
		return prefs.getString("ns_setting","-1");
		}
	
	
	
	/**
	 * Saves the current static log switches back to their "blog*_01" keys; those keys are in the
	 * ignore list, so saving causes no listener action.
	 */
	public void setLoggingPref() 
		{
		SharedPreferences.Editor edit=prefs.edit();
		edit.putBoolean("blog_01",       bLog);
		edit.putBoolean("blog1_01",      bLog1);
		edit.putBoolean("blog2_01",      bLog2);
		edit.putBoolean("blog3_01",      bLog3);
		edit.putBoolean("blog4_01",      bLog4);
		edit.putBoolean("blog5_01",      bLog5);
		edit.putBoolean("blog8_01",      bLog8);
		edit.apply();
		}
	
	/**
	 * Change-only write; the flag decides whether the listener skips raising
	 * SoftphoneDialog.bSetCLI.
	 */
	public void setCLI(boolean on,   boolean flag) 
		{
		if (getCLI() != on)
			{
			SoftPhoneActivity.bSuppressCLISettings = flag;
			SharedPreferences.Editor edit=prefs.edit();
			edit.putBoolean("CLI",   on);
			edit.apply();
			}
		}
	public boolean getCLI() {
		return prefs.getBoolean("CLI",   true);
	}

	/**
	 * bDND follows the new value only when the stored value differs; an equal value leaves both
	 * untouched.
	 */
	public void setDND(boolean on,   boolean flag) {

		if (getDND() != on)
			{
			bDND = on;
			SoftPhoneActivity.bSuppressDNDSettings = flag;
			SharedPreferences.Editor edit=prefs.edit();
			edit.putBoolean("DND",   on);
			edit.apply();
			}
	}
	/**
	 * Reading also refreshes the static bDND as a side effect.
	 */
	public boolean getDND() 
		{
		bDND = prefs.getBoolean("DND",   false);
		return bDND;
		}

	public void setRingTone(String ringTone) {
		SharedPreferences.Editor edit=prefs.edit();
		edit.putString("ringTonePref", ringTone);
		edit.apply();
	}
	/**
	 * The default is ringUriPath, which stays null until onCreate assigns it.
	 */
	public String getRingTone() {
		return prefs.getString("ringTonePref",ringUriPath);
	}
	/**
	 * Stores the generation number only; the static ringNotifNum that reset_Ringtones uses is not
	 * changed here.
	 */
	public void setRingNotifNum(int num) 
		{
		SharedPreferences.Editor edit=prefs.edit();
		edit.putInt("notifnum", num);
		edit.apply();
		}
	public void setResCounter(int num) 
		{
		SharedPreferences.Editor edit=prefs.edit();
		edit.putInt("resCount", num);
		edit.apply();
		}
	public int getResCounter() 
		{
		return prefs.getInt("resCount", 0);
		}
	
	public void setJitterMin(int min) 
		{
		SharedPreferences.Editor edit=prefs.edit();
		edit.putInt("jitterMin", min);
		edit.apply();
		}
	

	
	public void setEncrypt(boolean on) 
		{
		SharedPreferences.Editor edit=prefs.edit();
		edit.putBoolean("Encrypt", on);
		edit.apply();
		}
	public boolean getEncrypt()
		{
		return prefs.getBoolean("Encrypt", true);
		}
	
	public void setSwapMode(int mode) 
		{
		SharedPreferences.Editor edit=prefs.edit();
		edit.putInt("SwapMode", mode);
		edit.apply();
		}
	public int getSwapMode()
		{
		return prefs.getInt("SwapMode", 0);
		}
	

	public void setScreenEnabled(boolean on) 
		{
		SharedPreferences.Editor edit=prefs.edit();
		edit.putBoolean("ScreenEnabled03",  on);
		edit.apply();
		}
	public boolean getScreenEnabled()
		{
		return prefs.getBoolean("ScreenEnabled03", true);
		}

	public void setBlueEnabled(boolean on) 
		{
		SharedPreferences.Editor edit=prefs.edit();
		edit.putBoolean("BlueEnabled01",  on);
		edit.apply();
		}
	public boolean getBlueEnabled()
		{
		return prefs.getBoolean("BlueEnabled01", true);
		}
	

	/**
	 * Guards that make each show and hide call act once; show returns early while shown and hide
	 * returns early while hidden.
	 */
	static boolean		showingCallNotif 	= false;
	static boolean		showingRingNotif 	= false;

	/**
	 * Starts the ActiveCallService component by class name, passing the distributor app name as
	 * title and the given text as content. An IllegalStateException from startService is logged
	 * and not rethrown.
	 */
	public void showCallNotification(String contentText) 
		{
		if (showingCallNotif) return;
		String  contentTitle=getAppContext().getDistributorString("app_name");
		try {
			Intent i = new Intent();
			i.setClassName(getPackageName(), "com.elronix.softphonelib.ActiveCallService");
			i.putExtra("contentTitle", (CharSequence) contentTitle);
			i.putExtra("contentText", contentText);
			startService(i);
		}
		catch(IllegalStateException e)
		{
		     if (bLog) Log.e(TAG,"showNotif fail "+e);
		}
		showingCallNotif = true;
	}

    public void hideCallNotification() {

		if (!showingCallNotif) return;
		   try {
			Intent i = new Intent();
			i.setClassName(getPackageName(), "com.elronix.softphonelib.ActiveCallService");
			stopService(i);
		}
		catch(IllegalStateException e)
		{
		     if (bLog) Log.e(TAG,"hideNotif fail "+e);
		}
		showingCallNotif = false;
    }

	/**
	 * Same pattern as showCallNotification, but for RingingCallService, guarded by
	 * showingRingNotif.
	 */
	public void showRingNotification(String contentText) 
		{
		if (showingRingNotif) return;

		String  contentTitle=getAppContext().getDistributorString("app_name");
		   try {
		   
			Intent i = new Intent();
			i.setClassName(getPackageName(), "com.elronix.softphonelib.RingingCallService");
			i.putExtra("contentTitle", (CharSequence) contentTitle);
			i.putExtra("contentText", contentText);
			startService(i);
		}
		catch(IllegalStateException e)
		{
		     if (bLog) Log.e(TAG,"showNotif fail "+e);
		}
		showingRingNotif = true;
		}

    public void hideRingNotification() {
		if (!showingRingNotif) return;
		   try {
			Intent i = new Intent();
			i.setClassName(getPackageName(), "com.elronix.softphonelib.RingingCallService");
			stopService(i);
		}
		catch(IllegalStateException e)
		{
		     if (bLog) Log.e(TAG,"hideNotif fail "+e);
		}
		showingRingNotif = false;
    }

    /**
     * startPhoneService returns false only when startService throws IllegalStateException.
     * startServ then stays false, so a later call tries again. stopPhoneService does nothing
     * unless a start succeeded.
     */
    static boolean startServ = false;
    public boolean startPhoneService () {
    	if (!startServ) {
	    	try {
				if (bLog || bLog3) Log.e(TAG,"startPhoneService");
	    		Intent i = new Intent();
	    		i.setClassName(getPackageName(), "com.elronix.softphonelib.SoftPhoneService");
	    		startService(i);
	    	}
	    	catch(IllegalStateException e) {
	    	     if (bLog) Log.e(TAG,"Service Start Fail "+e);
	    		return false;
	    	}
	    	startServ = true;
    	}
    	return true;
    }
    public void stopPhoneService () {
    	if (startServ) {
    		startServ = false;
			if (bLog || bLog3) Log.e(TAG,"stopPhoneService");
    		Intent i = new Intent();
    		i.setClassName(getPackageName(), "com.elronix.softphonelib.SoftPhoneService");
    		stopService(i);
    	}
    }

    /**
     * Routes by action. An intent without an action must carry extras, or requireNonNull throws;
     * its NOTIFICATION_INCOMFIRE_ID extra must equal 15 to stop ringing. Phone state goes to
     * HandlePhoneStateBroadcast. SCO and ACL events update the Bluetooth flags and may restart the
     * audio stream. ACTION_IGNORE cancels the incoming-call notification and stops ringing the
     * same way.
     */
    public static class MyBroadcastReceiver extends BroadcastReceiver
	    {
	    @Override
	    public void onReceive(Context context, Intent intent)
			{
	    	String action = intent.getAction();
	    	
			if (action == null)
				{
				int msgId = Objects.requireNonNull(intent.getExtras()).getInt("NOTIFICATION_INCOMFIRE_ID");
				if (msgId == NOTIFICATION_INCOMFIRE_ID)
					{
					if (bLog) Log.e(TAG,"MyBroadcastReceiver NOTIFICATION_INCOMFIRE_ID");
					// Stops the player under mediasem and cancels vibration. If no dialog is
					// registered, it sets bRingFail so setAppDialog can stop the player later. The
					// ring notification is hidden in both cases.
					if (bRinging)
						{
						if(softphoneAppDialog != null)
							{
							if(softphoneAppDialog.mediaPlayer!=null)
								{
						    	try {
						    		softphoneAppDialog.mediasem.acquire();
									softphoneAppDialog.mediaPlayer.stop();
									softphoneAppDialog.mediaPlayer.release();	
									softphoneAppDialog.mediaPlayer = null;
									softphoneAppDialog.mediasem.release();
									} 
								catch (InterruptedException e) { if (bLog) Log.e(TAG,"broadcast exception");}
								}
							
							if (SoftphoneDialog.vibrateManager != null)
								{
								SoftphoneDialog.vibrateManager.cancel();
								}
							bRinging = false;
							}
						else
							{
							if (bLog) Log.e(TAG,"softphoneAppDialog is NULL");
							bRingFail = true;
							}
						getAppContext().hideRingNotification();
						bNotifIncomfire = false;
						}
					}
				else
					{
					if (bLog) Log.e(TAG,"MyBroadcastReceiver unknownID "+msgId);
					}
				}
			else
				{
				if (action.compareTo(PHONE_STATE_INTENT) == 0)
					{
					if (bLog) Log.e(TAG,"MyBroadcastReceiver PHONE_STATE_INTENT");
					HandlePhoneStateBroadcast(context,intent);
					}
				else if (action.compareTo(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED) == 0)
					{
					// A missing state extra gives -1, which falls to the default branch and is
					// only logged.
					int headsetState = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
					
					switch(headsetState)
						{
						case AudioManager.SCO_AUDIO_STATE_CONNECTING: 
							if (bLog) Log.e(TAG,"SCO_AUDIO_STATE_CONNECTING");
							bBlueScoConnected = true;
							break;
						case AudioManager.SCO_AUDIO_STATE_CONNECTED: 
							if (bLog) Log.e(TAG,"SCO_AUDIO_STATE_CONNECTED - Acl "+bBlueAclConnected+ "  Act "+bBlueActive+ "  Allow96 "+SoftphoneDialog.bAllow96);
							
							bBlueAclConnected = true;
							bBlueScoConnected = true;
							
							// The stream is restarted only when Bluetooth audio is enabled in
							// settings, not already active, allowed by SoftphoneDialog.bAllow96,
							// and the activity is registered.
							if (bBlueEnabled && !bBlueActive && SoftphoneDialog.bAllow96)
								if (softphoneAppActivity != null)
									softphoneAppActivity.restartStream();
							
							break;
						case AudioManager.SCO_AUDIO_STATE_DISCONNECTED:
							if (bLog) Log.e(TAG,"SCO_AUDIO_STATE_DISCONNECTED - Acl "+bBlueAclConnected+ "  Act "+bBlueActive+ "  Allow96 "+SoftphoneDialog.bAllow96);
							
							// The stream is restarted only if Bluetooth audio was active with SCO
							// up. bBlueScoConnected is cleared on both paths.
							if (softphoneAppActivity != null && bBlueActive && bBlueScoConnected && SoftphoneDialog.bAllow96)
								{
								bBlueScoConnected = false;
								softphoneAppActivity.restartStream();
								}
							else
								bBlueScoConnected = false;
							
							break;
						default: if (bLog) Log.e(TAG,"Unhandled Audio SCO State = "+headsetState); break;
						}
					}
				else if (action.compareTo(BluetoothDevice.ACTION_ACL_CONNECTED) == 0)
					{
					// An ACL connect also marks SCO as connected, before any SCO event arrives.
					bBlueAclConnected = true;
					bBlueScoConnected = true;
					if (bLog) Log.e(TAG,"ACL_CONNECTED - Acl "+bBlueAclConnected+ "  Act "+bBlueActive);
					}
				else if (action.compareTo(BluetoothDevice.ACTION_ACL_DISCONNECTED) == 0)
					{
					bBlueAclConnected = false;
					if (bLog) Log.e(TAG,"ACL_DISCONNECTED - Acl "+bBlueAclConnected+ "  Act "+bBlueActive);
					}
					
				else if (action.compareTo(Intent.ACTION_BOOT_COMPLETED) == 0)
					{ 
					if (bLog) Log.e(TAG,"BOOT_COMPLETED");
					}

				else if (action.compareTo("ACTION_IGNORE") == 0)
					{
					if (bLog5) Log.e("FIRE","CANCEL notif7");
			    	// Cancels the incoming-call notification by ID before stopping the ringing, so
			    	// it goes away even when nothing is ringing.
			    	NotificationManager nm = (NotificationManager) getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
					if (nm != null)
						nm.cancel(NOTIFICATION_INCOMFIRE_ID);
					
					if (bRinging)
						{
						if(softphoneAppDialog != null)
							{
							if(softphoneAppDialog.mediaPlayer!=null)
								{
						    	try {
						    		softphoneAppDialog.mediasem.acquire();
									softphoneAppDialog.mediaPlayer.stop();
									softphoneAppDialog.mediaPlayer.release();	
									softphoneAppDialog.mediaPlayer = null;
									softphoneAppDialog.mediasem.release();
									} 
								catch (InterruptedException e) 
									{
									if (bLog) Log.e(TAG,"ignored exception");
									}
								}
							if (SoftphoneDialog.vibrateManager != null)
								{
								SoftphoneDialog.vibrateManager.cancel();
								}
							bRinging = false;
							}
						else
							{
							if (bLog) Log.e(TAG,"softphoneAppDialog is NULL");
							bRingFail = true;
							}
						getAppContext().hideRingNotification();
						bNotifIncomfire = false;
						}
					}
				else 
					if (bLog) Log.e(TAG,"Unhandled MyBroadcastReceiver "+action);
				}
	    }
	    }


	/**
	 * Built in onCreate from the package name and raw resources; they serve as the default and
	 * packaged channel sounds.
	 */
	public static String ringUriPath = null;
	public static String notifUriPath = null;
	public static int ringNotifNum = 0;

	/**
	 * A null line is ignored. The file is chosen on the first call, by whether registration_debug
	 * is set, and then kept for the process. The writer is opened in append mode, and each line is
	 * written as counter, colon, text and newline, then flushed. Example: the third call in a
	 * process writes "3: " before its text. If opening fails, the writer stays null and the next
	 * call tries again.
	 */
	public void DBG_LOG( String line)
		{
		if (line == null) return;
		
		if (lfpApp == null)
			{
			if (registration_debug != 0)
				lfpApp = new File(getAppContext().getFilesDir(), "debugapp.log");
			else
				lfpApp = new File(getAppContext().getFilesDir(), "softapp.log");
			}

		if (lfpApp == null) 
			{
			if (bLog) Log.e(TAG,"softact.log failed failed");
			return;
			}
		
		if (recvlogfileApp == null) try 
			{
			recvlogfileApp = new BufferedWriter(new FileWriter(lfpApp, true));
			} 
		catch (IOException e) 
			{
			e.printStackTrace();
			return;
			}

		
		if (recvlogfileApp != null)
			{
			try 
				{++iLog; recvlogfileApp.write((iLog)+": "+line+"\n");
				recvlogfileApp.flush();
				}
			catch (IOException e) {e.printStackTrace();}
			}
		}


	/**
	 * Clears every cache file and the matching in-memory lists, plus the outgoing number that
	 * CliMenu stores.
	 */
	public void delete_cache() 
		{
		delete_contacts_cache();
		delete_recents_cache();
		delete_msns_cache();
		delete_chat_cache();
		delete_favs_cache();
		CliMenu.delete_outgoingcli(SoftPhoneApplication.getAppContext());
		}

	/**
	 * Deletes the file and empties the dialog's five contact lists. Any exception is swallowed, so
	 * delete_cache moves on to the next cache.
	 */
	public void delete_contacts_cache() 
		{
		try {
			File cacheFile = new File(getFilesDir(), contactsFile);
			cacheFile.delete();

			SoftphoneDialog.fInternalContactIdx.clear();
			SoftphoneDialog.fInternalContactNames.clear();
			SoftphoneDialog.fInternalContactExtns.clear();
			SoftphoneDialog.fInternalContactType.clear();
			SoftphoneDialog.fInternalContactPics.clear();
			
			}
		catch (Exception e) {} 
		}

	public void delete_recents_cache() 
		{
		try {
			File cacheFile = new File(getFilesDir(), recentsFile);
			cacheFile.delete();
			}
		catch (Exception e) {}
		}

	public void delete_msns_cache() 
		{
		try {
			File cacheFile = new File(getFilesDir(), msnsFile);
			cacheFile.delete();
			}
		catch (Exception e) {}
		}

	/**
	 * Two separate try blocks, so the members file is still deleted when removing the chats file
	 * throws. Clearing fChatConvs shares the second block.
	 */
	public void delete_chat_cache() 
		{
		try {
			File cacheFile = new File(getAppContext().getFilesDir(), chatsFile);
			cacheFile.delete();
			} 
		catch (Exception e) {}

		try {
			File cacheFile = new File(getAppContext().getFilesDir(), membersFile);
			cacheFile.delete();
			fChatConvs.clear();
			} 
		catch (Exception e) {}
		}


	/**
	 * Also empties the dialog's favourites list; failures are swallowed.
	 */
	public void delete_favs_cache ()
		{
		try {
			File cacheFile = new File(getFilesDir(), favsFile);
			cacheFile.delete();
			SoftphoneDialog.internalContactFavs.clear();
			}
		catch (Exception e) {}
		}


	/**
	 * On API 26 and later, a channel's sound and vibration cannot be changed after it is created.
	 * So this deletes the eight tone channels of the current generation and moves to the next
	 * number. Example: with ringNotifNum 3, NOTIF_3ds through NOTIF_3nv are deleted, 4 is stored,
	 * and NOTIF_4ds onward are created. The fixed-ID channels at the end are created once and
	 * never deleted here.
	 */
	public void reset_Ringtones ()
		{
		if (android.os.Build.VERSION.SDK_INT < 26) return;
			
		NotificationManager notifMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationChannel notifChan;

		if (notifMgr.getNotificationChannel("NOTIF_" + ringNotifNum + "ds") != null)
			{
			notifMgr.deleteNotificationChannel("NOTIF_" + ringNotifNum + "ds");
			if (bLog) Log.e(TAG,"DELETE NOTIF_" + ringNotifNum + "ds");			
			DBG_LOG("DELETE NOTIF_" + ringNotifNum + "ds");			
			}
		if (notifMgr.getNotificationChannel("NOTIF_" + ringNotifNum + "dsv") != null)
			{
			notifMgr.deleteNotificationChannel("NOTIF_" + ringNotifNum + "dsv");
			if (bLog) Log.e(TAG,"DELETE NOTIF_" + ringNotifNum + "dsv");
			DBG_LOG("DELETE NOTIF_" + ringNotifNum + "dsv");
			}
		if (notifMgr.getNotificationChannel("NOTIF_" + ringNotifNum + "d") != null)
			{
			notifMgr.deleteNotificationChannel("NOTIF_" + ringNotifNum + "d");
			if (bLog) Log.e(TAG,"DELETE NOTIF_" + ringNotifNum + "d");
			DBG_LOG("DELETE NOTIF_" + ringNotifNum + "d");
			}
		if (notifMgr.getNotificationChannel("NOTIF_" + ringNotifNum + "dv") != null)
			{
			notifMgr.deleteNotificationChannel("NOTIF_" + ringNotifNum + "dv");
			if (bLog) Log.e(TAG,"DELETE NOTIF_" + ringNotifNum + "dv");
			DBG_LOG("DELETE NOTIF_" + ringNotifNum + "dv");
			}
		if (notifMgr.getNotificationChannel("NOTIF_" + ringNotifNum + "x") != null)
			{
			notifMgr.deleteNotificationChannel("NOTIF_" + ringNotifNum + "x");
			if (bLog) Log.e(TAG,"DELETE NOTIF_" + ringNotifNum + "x");
			DBG_LOG("DELETE NOTIF_" + ringNotifNum + "x");
			}
		if (notifMgr.getNotificationChannel("NOTIF_" + ringNotifNum + "xv") != null)
			{
			notifMgr.deleteNotificationChannel("NOTIF_" + ringNotifNum + "xv");
			if (bLog) Log.e(TAG,"DELETE NOTIF_" + ringNotifNum + "xv");
			DBG_LOG("DELETE NOTIF_" + ringNotifNum + "xv");
			}
		if (notifMgr.getNotificationChannel("NOTIF_" + ringNotifNum + "n") != null)
			{
			notifMgr.deleteNotificationChannel("NOTIF_" + ringNotifNum + "n");
			if (bLog) Log.e(TAG,"DELETE NOTIF_" + ringNotifNum + "n");
			DBG_LOG("DELETE NOTIF_" + ringNotifNum + "n");
			}
		if (notifMgr.getNotificationChannel("NOTIF_" + ringNotifNum + "nv") != null)
			{
			notifMgr.deleteNotificationChannel("NOTIF_" + ringNotifNum + "nv");
			if (bLog) Log.e(TAG,"DELETE NOTIF_" + ringNotifNum + "nv");
			DBG_LOG("DELETE NOTIF_" + ringNotifNum + "nv");
			}

		// The incremented number is saved right away, so onCreate loads the new generation after a
		// restart.
		++ringNotifNum;

		SharedPreferences.Editor edit=prefs.edit();
		edit.putInt("notifnum", ringNotifNum);
		edit.apply();

		// These attributes mark the sound as a ringtone; only the four incoming-call channels use
		// them, while the chat and selected-tone channels pass null.
		AudioAttributes audioAttributes = new AudioAttributes.Builder()
				.setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
				.build();

		if (notifMgr.getNotificationChannel("NOTIF_" + ringNotifNum + "ds") == null)
			{
			notifChan = new NotificationChannel("NOTIF_" + ringNotifNum + "ds", "Incoming Call Silent", NotificationManager.IMPORTANCE_HIGH);
			notifChan.setDescription("Notification to indicate ringing call no volume");
			notifChan.setSound(null, audioAttributes);
			notifChan.enableVibration(false);
			notifChan.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
			notifMgr.createNotificationChannel(notifChan);
			if (bLog) Log.e(TAG,"NOTIF_" + ringNotifNum + "ds create");			
			DBG_LOG("NOTIF_" + ringNotifNum + "ds create");			
			}
		if (notifMgr.getNotificationChannel("NOTIF_" + ringNotifNum + "dsv") == null)
			{
			notifChan = new NotificationChannel("NOTIF_" + ringNotifNum + "dsv", "Incoming Call Silent with Vibrate", NotificationManager.IMPORTANCE_HIGH);
			notifChan.setDescription("Notification to indicate ringing call no volume with vibrate");
			notifChan.setSound(null, audioAttributes);
			notifChan.enableVibration(true);
			// Vibration pattern: wait 0 ms, vibrate 800 ms, then pause 4200 ms.
			notifChan.setVibrationPattern(new long[]{0, 800, 4200});
			notifChan.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
			notifMgr.createNotificationChannel(notifChan);
			if (bLog) Log.e(TAG,"NOTIF_" + ringNotifNum + "dsv create");
			DBG_LOG("NOTIF_" + ringNotifNum + "dsv create");
			}
		if (notifMgr.getNotificationChannel("NOTIF_" + ringNotifNum + "d") == null)
			{
			notifChan = new NotificationChannel("NOTIF_" + ringNotifNum + "d", "Incoming Call Default Tone", NotificationManager.IMPORTANCE_HIGH);
			notifChan.setDescription("Notification to indicate ringing call default tone");
			notifChan.setSound(Uri.parse(ringUriPath), audioAttributes);
			notifChan.enableVibration(false);
			notifChan.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
			notifMgr.createNotificationChannel(notifChan);
			if (bLog) Log.e(TAG,"NOTIF_" + ringNotifNum + "d create");
			DBG_LOG("NOTIF_" + ringNotifNum + "d create");
			}
		if (notifMgr.getNotificationChannel("NOTIF_" + ringNotifNum + "dv") == null)
			{
			notifChan = new NotificationChannel("NOTIF_" + ringNotifNum + "dv", "Incoming Call Default Tone with Vibrate", NotificationManager.IMPORTANCE_HIGH);
			notifChan.setDescription("Notification to indicate ringing call default tone with vibrate");
			notifChan.setSound(Uri.parse(ringUriPath), audioAttributes);
			notifChan.enableVibration(true);
			notifChan.setVibrationPattern(new long[]{0, 800, 4200});
			notifChan.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
			notifMgr.createNotificationChannel(notifChan);
			if (bLog) Log.e(TAG,"NOTIF_" + ringNotifNum + "dv create");
			DBG_LOG("NOTIF_" + ringNotifNum + "dv create");
			}
	
		// The chat channels play the packaged notification tone from notifUriPath.
		if (notifMgr.getNotificationChannel("NOTIF_" + ringNotifNum + "n") == null)
			{
			notifChan = new NotificationChannel("NOTIF_" + ringNotifNum + "n", "Chat Default Tone", NotificationManager.IMPORTANCE_HIGH);
			notifChan.setDescription("Notification to indicate chat default tone");
			notifChan.setSound(Uri.parse(notifUriPath), null);
			notifChan.enableVibration(false);
			notifChan.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
			notifMgr.createNotificationChannel(notifChan);
			if (bLog) Log.e(TAG,"NOTIF_" + ringNotifNum + "n create");			
			DBG_LOG("NOTIF_" + ringNotifNum + "n create");				
			}
		if (notifMgr.getNotificationChannel("NOTIF_" + ringNotifNum + "nv") == null)
			{
			notifChan = new NotificationChannel("NOTIF_" + ringNotifNum + "nv", "Chat Default Tone with Vibrate", NotificationManager.IMPORTANCE_HIGH);
			notifChan.setDescription("Notification to indicate chat default tone with vibrate");
			notifChan.setSound(Uri.parse(notifUriPath), null);
			notifChan.enableVibration(true);
			notifChan.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
			notifMgr.createNotificationChannel(notifChan);
			if (bLog) Log.e(TAG,"NOTIF_" + ringNotifNum + "nv create");	
			DBG_LOG("NOTIF_" + ringNotifNum + "nv create");				
			}

		// A selected-tone channel is created only when the stored tone is non-empty,
		// RingtoneManager resolves it, and it differs from the packaged tone. Otherwise, no x or
		// xv channel exists for this generation.
		if (notifMgr.getNotificationChannel("NOTIF_" + ringNotifNum + "x") == null)
			{
			Uri uri = null;
			Ringtone rt = null;
			String sRingUri = getAppContext().getRingTone();
			if(sRingUri.length() > 0)
				{
				uri = Uri.parse(sRingUri);
				rt = RingtoneManager.getRingtone(getAppContext(), uri);
				}
			
			if (uri != null 
			&&	rt != null
			&&  !sRingUri.equals(ringUriPath))
				{
				notifChan = new NotificationChannel("NOTIF_" + ringNotifNum + "x", "Incoming Call Selected Tone", NotificationManager.IMPORTANCE_HIGH);
				notifChan.setDescription("Notification to indicate ringing call selected tone");
				notifChan.setSound(uri, null);
				notifChan.enableVibration(false);
				notifChan.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
				notifMgr.createNotificationChannel(notifChan);
				if (bLog) Log.e(TAG,"NOTIF_" + ringNotifNum + "x create");				
				DBG_LOG("NOTIF_" + ringNotifNum + "x create");					
				}
			}
		
		if (notifMgr.getNotificationChannel("NOTIF_" + ringNotifNum + "xv") == null)
			{
			Uri uri = null;
			Ringtone rt = null;
			String sRingUri = getAppContext().getRingTone();
			if(sRingUri.length() > 0)
				{
				uri = Uri.parse(sRingUri);
				rt = RingtoneManager.getRingtone(getAppContext(), uri);
				}
			
			if (uri != null 
				&&	rt != null
				&&  !sRingUri.equals(ringUriPath))
				{
				notifChan = new NotificationChannel("NOTIF_" + ringNotifNum + "xv", "Incoming Call Selected Tone with Vibrate", NotificationManager.IMPORTANCE_HIGH);
				notifChan.setDescription("Notification to indicate ringing call selected tone with vibrate");
				notifChan.setSound(uri, null);
				notifChan.enableVibration(true);
				notifChan.setVibrationPattern(new long[]{0, 800, 4200});
				notifChan.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
				notifMgr.createNotificationChannel(notifChan);
				if (bLog) Log.e(TAG,"NOTIF_" + ringNotifNum + "xv create");
				DBG_LOG("NOTIF_" + ringNotifNum + "xv create");		
				}
			}

		// The fixed-ID channels are created only if absent, so version updates keep any changes
		// the user made to them.
		if (notifMgr.getNotificationChannel("NOTIFICATION_REG_IDQ") == null)
			{
			notifChan = new NotificationChannel("NOTIFICATION_REG_IDQ", "Registration Notification", NotificationManager.IMPORTANCE_DEFAULT);
			notifChan.setDescription("Notification to indicate a problem connecting/registering the app");
			notifMgr.createNotificationChannel(notifChan);
			if (bLog) Log.e(TAG,"NOTIFICATION_REG_IDQ create");			
			DBG_LOG("NOTIFICATION_REG_IDQ create");			
			}
		if (notifMgr.getNotificationChannel("NOTIFICATION_ONE_ID") == null)
			{
			notifChan = new NotificationChannel("NOTIFICATION_ONE_ID", "Single Notification", NotificationManager.IMPORTANCE_DEFAULT);
			notifChan.setDescription("Notification to indicate a single missed call or voicemail");
			notifChan.enableLights(true);
			notifChan.enableVibration(false);
			notifChan.setLightColor(Color.CYAN);
			notifChan.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
			notifMgr.createNotificationChannel(notifChan);
			if (bLog) Log.e(TAG,"NOTIFICATION_ONE_ID create");			
			DBG_LOG("NOTIFICATION_ONE_ID create");			
			}
		if (notifMgr.getNotificationChannel("NOTIFICATION_MANY_ID") == null)
			{
			notifChan = new NotificationChannel("NOTIFICATION_MANY_ID", "Many Notification", NotificationManager.IMPORTANCE_DEFAULT);
			notifChan.setDescription("Notification to indicate more than one missed call or voicemail");
			notifChan.setSound(null, null);
			notifChan.enableLights(true);
			notifChan.enableVibration(false);
			notifChan.setLightColor(Color.MAGENTA);
			notifChan.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
			notifMgr.createNotificationChannel(notifChan);
			if (bLog) Log.e(TAG,"NOTIFICATION_MANY_ID create");			
			DBG_LOG("NOTIFICATION_MANY_ID create");			
			}			
		if (notifMgr.getNotificationChannel("NOTIFICATION_WAITING_ID") == null)
			{
			notifChan = new NotificationChannel("NOTIFICATION_WAITING_ID", "Call Waiting Notification", NotificationManager.IMPORTANCE_HIGH);
			notifChan.setDescription("Notification to indicate ringing call is waiting");
			notifChan.setSound(null, null);
			notifChan.enableVibration(true);
			// Call-waiting vibration: two 400 ms pulses 200 ms apart, then 4000 ms of silence.
			notifChan.setVibrationPattern(new long[]{0, 400, 200, 400, 4000});
			notifChan.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
			notifMgr.createNotificationChannel(notifChan);
			if (bLog) Log.e(TAG,"NOTIFICATION_WAITING_ID create");			
			DBG_LOG("NOTIFICATION_WAITING_ID create");			
			}
		if (notifMgr.getNotificationChannel("NOTIFICATION_ONCALL_ID") == null)
			{
			// Low importance, so the ongoing-call channel shows without sound or a heads-up alert.
			notifChan = new NotificationChannel("NOTIFICATION_ONCALL_ID", "On-call Notification", NotificationManager.IMPORTANCE_LOW);
			notifChan.setDescription("Notification to indicate active call");
			notifChan.setSound(null, null);
			notifChan.enableVibration(false);
			notifChan.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
			notifMgr.createNotificationChannel(notifChan);
			if (bLog) Log.e(TAG,"NOTIFICATION_ONCALL_ID create");			
			DBG_LOG("NOTIFICATION_ONCALL_ID create");			
			}
		if (notifMgr.getNotificationChannel("NOTIFICATION_RINGINGCALL_ID") == null)
			{
			notifChan = new NotificationChannel("NOTIFICATION_RINGINGCALL_ID", "Ringing-call Notification", NotificationManager.IMPORTANCE_LOW);
			notifChan.setDescription("Notification to indicate active incoming call");
			notifChan.setSound(null, null);
			notifChan.enableVibration(false);
			notifChan.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
			notifMgr.createNotificationChannel(notifChan);
			if (bLog) Log.e(TAG,"NOTIFICATION_RINGINGCALL_ID create");			
			DBG_LOG("NOTIFICATION_RINGINGCALL_ID create");			
			}
		}
	
	}
