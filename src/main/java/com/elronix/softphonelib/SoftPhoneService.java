/*
 * Runs as a started Android service that links the app's shared SoftphoneDialog to the system
 * audio and notification services. onCreate fetches or creates the dialog held by the application,
 * hands this service to it, and on API 23+ registers a device callback that rescans audio devices
 * and may restart the audio stream. The first onStartCommand runs the dialog's autoConnect exactly
 * once. The public change* methods pass counts or an error type to private display* methods; each
 * keeps its own builder and last-posted count, reposts only when the count changes and cancels on
 * zero. Scanned device ids are stored in static fields of SoftphoneDialog.
 */
package com.elronix.softphonelib;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import dialog.SoftphoneDialog;

/**
 * Used only as a started service: onBind returns null, and START_NOT_STICKY means the system does
 * not recreate it after killing it.
 */
public class SoftPhoneService extends Service
{
    private static final String TAG = "SoftPhoneService";

    private AudioManager            mAudioManagerS = null;
    /**
     * Kept so onDestroy can unregister the same callback; stays null below API 23, which makes
     * onDestroy skip unregistering.
     */
    private AudioDeviceCallback     mAudioDeviceCallbackS = null;

    private NotificationManager	mNotificationManagerS 	= null;
    /**
     * Each builder lives from the first nonzero count until the matching cancel; the content
     * intent is attached only when a builder is first created.
     */
    private NotificationCompat.Builder      mVMBuilder = null;
    private NotificationCompat.Builder      mMCBuilder = null;
    private NotificationCompat.Builder      mLEDBuilder = null;
    private NotificationCompat.Builder      mChatBuilder = null;

    /**
     * Last counts actually posted; a call with the same count posts nothing, and a cancel resets
     * the count to 0.
     */
    private long VMVoiceMails = 0;
    private long MCMissedCalls = 0;
    private long ChatMessages = 0;

    /**
     * Non-null while a network or registration error notification is posted; while set,
     * displayNotification ignores types 1 and 2.
     */
    private Notification connectedNotification = null;

    SoftphoneDialog softphoneDialog = null;

    /**
     * Makes autoConnect run only on the first onStartCommand of this instance; onDestroy clears
     * it.
     */
    private boolean bServiceStarted = false;


    /**
     * Declared native, so calling it before its native library is loaded throws
     * UnsatisfiedLinkError.
     */
    native public int pauseStreams();


    public void onCreate()
	{
        if (SoftPhoneApplication.bLog || SoftPhoneApplication.bLog3) Log.e(TAG, "SoftphoneService onCreate");

        Context  context    = getApplicationContext();
        
        // Reuses the dialog stored on the application so the service and the rest of the app share
        // one instance; a new one is created and stored only when none exists yet.
        softphoneDialog     = SoftPhoneApplication.getAppContext().getAppDialog();
        if (softphoneDialog == null)
        {
            softphoneDialog = new SoftphoneDialog(context);
            SoftPhoneApplication.getAppContext().setAppDialog(softphoneDialog);
        }

        // Gives the dialog a reference to this service; onDestroy passes null so the dialog drops
        // it.
        softphoneDialog.passServiceToSoftphone(this);

        mAudioManagerS = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        mNotificationManagerS 	= (NotificationManager) getSystemService( android.content.Context.NOTIFICATION_SERVICE );
        
        // Resets the audio mode to MODE_NORMAL each time the service is created.
        mAudioManagerS.setMode(AudioManager.MODE_NORMAL);

        // AudioDeviceCallback and AudioManager.getDevices exist only from API 23, so older devices
        // get no device monitoring.
        if (Build.VERSION.SDK_INT >= 23)
        {
            // A null handler delivers callbacks on the main looper. The stream is restarted only
            // when scanDevices reports a Bluetooth SCO id change, Bluetooth is enabled, the record
            // thread runs and bAllow96 is true; bAllow96 is cleared first, so a second change
            // cannot trigger another restart until other code sets it again.
            mAudioManagerS.registerAudioDeviceCallback(mAudioDeviceCallbackS = new AudioDeviceCallback()
            {
                @Override
                public void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices)
                {
                    if (scanDevices() == true)
                    {
                        if (SoftPhoneApplication.bBlueEnabled && softphoneDialog.bRecThreadRunning == true)
                        {
                            if(softphoneDialog.bAllow96 == true)
                            {
                                softphoneDialog.bAllow96 = false;
                                softphoneDialog.DOrestartStream();
                            }
                        }
                    }
                }

                @Override
                public void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices)
                {
                    if (scanDevices() == true)
                    {
                        // Removal is checked against bBlueActive, not bBlueEnabled, so a SCO
                        // device dropping out restarts the stream only while Bluetooth audio is in
                        // use.
                        if (SoftPhoneApplication.bBlueActive && softphoneDialog.bRecThreadRunning == true)
                        {
                            if(softphoneDialog.bAllow96 == true)
                            {
                                softphoneDialog.bAllow96 = false;
                                softphoneDialog.DOrestartStream();
                            }
                        }
                    }
                }
            }, null);
        }
	}

    //----------------------------------------------------------
    // Scan audio devices
    //----------------------------------------------------------
    public boolean scanDevices()
    {
        // Returns true only when the Bluetooth SCO output or input id differs from the stored
        // snapshot. A change to any of the eight ids rewrites the whole snapshot and sets
        // bDevDisplay. Example: stored blue ids -1/-1, a headset appears as 12/13, so
        // bBlueAclConnected becomes true and true is returned.
        boolean retval = false;
        if (SoftPhoneApplication.bLog) Log.e(TAG, "scanDevices");

        // -1 means no device of that kind was found; the snapshot in SoftphoneDialog uses the same
        // value.
        int audio1_out  = -1;
        int audio1_in   = -1;
        int audio2_out  = -1;
        int audio2_in   = -1;
        int blue_out    = -1;
        int blue_in     = -1;
        int head_out    = -1;
        int head_in     = -1;

        // Fetches the audio manager on demand in case onCreate has not set it; if it is still
        // unavailable the scan reports no change.
        if (mAudioManagerS == null) mAudioManagerS = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (mAudioManagerS == null) return retval;

        // Below API 23 every id stays -1, so a scan there records all devices as absent.
        if (Build.VERSION.SDK_INT >= 23)
        {
            AudioDeviceInfo[] adevices = mAudioManagerS.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
            for (AudioDeviceInfo dev: adevices)
            {
                // Types outside 0 to maxTypeStr-1 are only logged and never stored.
                if (dev.getType() < SoftphoneDialog.maxTypeStr && dev.getType() >= 0)
                {
                    switch (dev.getType())
                    {
                        // When several devices share a type, the last one in the array wins.
                        case AudioDeviceInfo.TYPE_BUILTIN_EARPIECE:     audio1_out = dev.getId();   break;
                        case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER:      audio2_out = dev.getId();   break;
                        case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:        blue_out = dev.getId();     break;
                        // Wired headsets and both USB types share the head slot, so the last of
                        // them listed wins.
                        case AudioDeviceInfo.TYPE_WIRED_HEADSET:
                        case AudioDeviceInfo.TYPE_USB_DEVICE:
                        case AudioDeviceInfo.TYPE_USB_HEADSET:          head_out = dev.getId();     break;
                    }
                }
                else
                {
                    if (SoftPhoneApplication.bLog) Log.e(TAG, "DevId " + dev.getId() + " Type " + dev.getType() + " unknown type");
                }
            }

            adevices = mAudioManagerS.getDevices(AudioManager.GET_DEVICES_INPUTS);

            for (AudioDeviceInfo dev: adevices)
            {
                if (dev.getType() < SoftphoneDialog.maxTypeStr && dev.getType() >= 0)
                {
                    switch (dev.getType())
                    {
                        // The first built-in mic goes to audio1_in and every later one overwrites
                        // audio2_in. Example: mics with ids 5, 7, 9 give audio1_in 5 and audio2_in
                        // 9.
                        case AudioDeviceInfo.TYPE_BUILTIN_MIC:
                            if (audio1_in == -1) audio1_in = dev.getId();
                            else audio2_in = dev.getId();
                            break;
                        case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:        blue_in = dev.getId();  break;
                        case AudioDeviceInfo.TYPE_WIRED_HEADSET:
                        case AudioDeviceInfo.TYPE_USB_DEVICE:
                        case AudioDeviceInfo.TYPE_USB_HEADSET:          head_in = dev.getId();  break;
                    }
                }
                else
                {
                    if (SoftPhoneApplication.bLog) Log.e(TAG, "DevId " + dev.getId() + " Type " + dev.getType() + " unknown type");
                }
            }
        }

        // Compared against the old snapshot, so this check must come before the snapshot is
        // overwritten below.
        if (blue_out != SoftphoneDialog.blue_out || blue_in != SoftphoneDialog.blue_in)
        {
            // Marked connected only when both a SCO output and a SCO input exist; one direction
            // alone counts as disconnected.
            if (blue_out != -1 && blue_in != -1) SoftPhoneApplication.bBlueAclConnected = true;
            else SoftPhoneApplication.bBlueAclConnected = false;

            retval = true;
            if (SoftPhoneApplication.bLog) Log.e(TAG, "BT change scan - Acl " + SoftPhoneApplication.bBlueAclConnected +
                    "  Act " + SoftPhoneApplication.bBlueActive + "  " + blue_out + "/" + blue_in);

            // Written to the dialog's log only when a dialog is present.
            if (softphoneDialog != null)
            softphoneDialog.DBG_LOG("BT change scan - Acl " + SoftPhoneApplication.bBlueAclConnected +
                    "  Act " + SoftPhoneApplication.bBlueActive + "  " + blue_out + "/" + blue_in);
        }


        // All eight fields are replaced together so the snapshot always comes from a single scan;
        // bDevDisplay is only set here, never cleared.
        if (audio1_out != SoftphoneDialog.audio1_out ||
                audio1_in != SoftphoneDialog.audio1_in ||
                audio2_out != SoftphoneDialog.audio2_out ||
                audio2_in != SoftphoneDialog.audio2_in ||
                blue_out != SoftphoneDialog.blue_out ||
                blue_in != SoftphoneDialog.blue_in ||
                head_out != SoftphoneDialog.head_out ||
                head_in != SoftphoneDialog.head_in)
        {
            SoftphoneDialog.audio1_out = audio1_out;
            SoftphoneDialog.audio1_in = audio1_in;
            SoftphoneDialog.audio2_out = audio2_out;
            SoftphoneDialog.audio2_in = audio2_in;
            SoftphoneDialog.blue_out = blue_out;
            SoftphoneDialog.blue_in = blue_in;
            SoftphoneDialog.head_out = head_out;
            SoftphoneDialog.head_in = head_in;

            SoftphoneDialog.bDevDisplay = true;
        }

        return  retval;
    }


	public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (SoftPhoneApplication.bLog || SoftPhoneApplication.bLog3) Log.e(TAG, "SoftphoneService onStart "+bServiceStarted);

        // Relies on onCreate having set softphoneDialog, which Android always runs before
        // onStartCommand.
        softphoneDialog.DBG_LOG("SoftphoneService onStart "+bServiceStarted);

        // Android calls onStartCommand on every startService; the flag keeps autoConnect from
        // running again on repeated starts.
        if (bServiceStarted == false)
        {
            bServiceStarted = true;

            softphoneDialog.autoConnect(mAudioManagerS, mNotificationManagerS);

            // Clears an error notification only if this instance has already posted one, since
            // displayNotification(0) acts only when connectedNotification is set.
            changeNotification(0);
        }

        return START_NOT_STICKY;
    }

    //---------------------------------------------------------------
    // Missed Call Notifications
    //---------------------------------------------------------------
    private void displayMissedCallNotification(int Missed)
    {
        String sText;
        String sTitle;

        // Set to 1 when the builder is created on this call; only then are the tap intent and
        // badge number attached.
        int firstTime = 0;

        Context  context    = getApplicationContext();
        if (context == null) return;

        if(mNotificationManagerS == null)
        {
            mNotificationManagerS   = (NotificationManager) getSystemService( android.content.Context.NOTIFICATION_SERVICE );
        }

        if(mNotificationManagerS == null)
            return;

        // Zero cancels the notification, drops the builder and resets the count, so the next
        // nonzero call builds from scratch with its intent.
        if (Missed != 0)
        {
            sTitle = SoftPhoneApplication.getAppContext().getDistributorString("app_name");

            if (mMCBuilder == null)
            {
                mMCBuilder     = new NotificationCompat.Builder(context);
                firstTime = 1;
            }

            // Singular text for exactly one, plural for every other nonzero value, negatives
            // included.
            if (Missed == 1)
                sText = Missed + " " + getResources().getString(R.string.missed_call);
            else sText = Missed + " " + getResources().getString(R.string.missed_calls);

            // Example: two calls with 3 post once; a later call with 4 reposts under the same id,
            // replacing the shown notification.
            if (Missed != MCMissedCalls)
            {
                mMCBuilder.setContentTitle(sTitle);
                mMCBuilder.setContentText(sText);

                mMCBuilder.setSmallIcon(R.drawable.missed_call);
                mMCBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
                mMCBuilder.setCategory(NotificationCompat.CATEGORY_MESSAGE);

                // Missed calls always use the many channel, while voice mail and chat pick their
                // channel from the count.
                mMCBuilder.setChannelId("NOTIFICATION_MANY_ID");

                if (firstTime != 0)
                {
                    Intent intent = new Intent(this, SoftPhoneActivity.class);
                    intent.putExtra("MDS_MCNotif", "MC Message");
                    // CLEAR_TOP with SINGLE_TOP reuses a running SoftPhoneActivity instead of
                    // stacking a new one; the extra tells it which notification was tapped.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    PendingIntent pendInt;

                    if (Build.VERSION.SDK_INT >= 23)
                    {
                        mMCBuilder.setNumber(Missed);
                        // Request code 12 differs from 13 and 17, so the three notification
                        // PendingIntents do not replace one another; FLAG_UPDATE_CURRENT refreshes
                        // the extras of an existing one.
                        pendInt = PendingIntent.getActivity(this, 12, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                    } else
                    {
                        pendInt = PendingIntent.getActivity(this, 12, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    }
                    mMCBuilder.setContentIntent(pendInt);
                }

                // Posting with the same id replaces the earlier missed-call notification instead
                // of adding one.
                mNotificationManagerS.notify(SoftPhoneApplication.NOTIFICATION_MC_ID, mMCBuilder.build());

                MCMissedCalls = Missed;
            }
        } else
        {
            mNotificationManagerS.cancel(SoftPhoneApplication.NOTIFICATION_MC_ID);
            mMCBuilder = null;
            MCMissedCalls = 0;
        }
    }

    //---------------------------------------------------------------
    // Voice Mail Notifications
    //---------------------------------------------------------------
    private void displayVoiceMailNotification(long NewMails)
    {
        String sText;
        String sTitle;

        int firstTime = 0;

        Context  context    = getApplicationContext();
        if (context == null) return;

        if(mNotificationManagerS == null)
        {
            mNotificationManagerS   = (NotificationManager) getSystemService( android.content.Context.NOTIFICATION_SERVICE );
        }

        if(mNotificationManagerS == null)
            return;

        // Same flow as missed calls: zero cancels and resets, and a nonzero count reposts only
        // when it changed.
        if (NewMails != 0)
        {
            sTitle = SoftPhoneApplication.getAppContext().getDistributorString("app_name");

            if (mVMBuilder == null)
            {
                mVMBuilder     = new NotificationCompat.Builder(context);
                firstTime = 1;
            }

            if (NewMails == 1)
                sText = NewMails + " " + getResources().getString(R.string.voice_mail);
            else sText = NewMails + " " + getResources().getString(R.string.voice_mails);

            if (NewMails != VMVoiceMails)
            {
                mVMBuilder.setContentTitle(sTitle);
                mVMBuilder.setContentText(sText);
                mVMBuilder.setSmallIcon(R.drawable.voice_mails);
                mVMBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
                mVMBuilder.setCategory(NotificationCompat.CATEGORY_MESSAGE);
                // Exactly one message uses the one channel; any other count uses the many channel.
                if (NewMails == 1)
                {
                    mVMBuilder.setChannelId("NOTIFICATION_ONE_ID");
                }
                else
                {
                    mVMBuilder.setChannelId("NOTIFICATION_MANY_ID");
                }

                if (firstTime != 0)
                {
                    Intent intent = new Intent(this, SoftPhoneActivity.class);
                    intent.putExtra("MDS_VMNotif", "VM Message");
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    PendingIntent pendInt;

                    if (Build.VERSION.SDK_INT >= 23)
                    {
                        mVMBuilder.setNumber((int) NewMails);
                        // Request code 13 keeps this PendingIntent apart from those for missed
                        // calls and chats.
                        pendInt = PendingIntent.getActivity(this, 13, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                    } else
                    {
                        pendInt = PendingIntent.getActivity(this, 13, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    }
                    mVMBuilder.setContentIntent(pendInt);
                }

                mNotificationManagerS.notify(SoftPhoneApplication.NOTIFICATION_VM_ID, mVMBuilder.build());

                VMVoiceMails = NewMails;
            }
        } else
        {
            // Dropping the builder forces the next nonzero count to attach a fresh tap intent.
            mNotificationManagerS.cancel(SoftPhoneApplication.NOTIFICATION_VM_ID);
            mVMBuilder = null;
            VMVoiceMails = 0;
        }
    }

    //---------------------------------------------------------------
    // Chat Messages Notification
    //---------------------------------------------------------------
    private void displayChatNotification(long NewChats)
    {
        String sText;
        String sTitle;

        int firstTime = 0;

        Context  context    = getApplicationContext();
        if (context == null) return;

        if(mNotificationManagerS == null)
        {
            mNotificationManagerS   = (NotificationManager) getSystemService( android.content.Context.NOTIFICATION_SERVICE );
        }

        if(mNotificationManagerS == null)
            return;

        // Same flow as voice mail, with request code 17 and the chat notification id.
        if(NewChats != 0)
        {
            sTitle = SoftPhoneApplication.getAppContext().getDistributorString("app_name");

            if (mChatBuilder == null)
            {
                mChatBuilder     = new NotificationCompat.Builder(context);
                firstTime = 1;
            }

            if (NewChats == 1)
                sText = NewChats + " " + getResources().getString(R.string.chat);
            else sText = NewChats + " " + getResources().getString(R.string.chats);

            if(NewChats != ChatMessages)
            {
                mChatBuilder.setContentTitle(sTitle);
                mChatBuilder.setContentText(sText);

                mChatBuilder.setSmallIcon(R.drawable.chat_notif);
                mChatBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
                mChatBuilder.setCategory(NotificationCompat.CATEGORY_MESSAGE);
                // Exactly one chat uses the one channel, any other count the many channel.
                if (NewChats == 1)
                {
                    mChatBuilder.setChannelId("NOTIFICATION_ONE_ID");
                }
                else
                {
                    mChatBuilder.setChannelId("NOTIFICATION_MANY_ID");
                }
                if(firstTime != 0)
                {
                    Intent intent = new Intent(this, SoftPhoneActivity.class);
                    intent.putExtra("MDS_CHATNotif", "CHAT Message");
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    PendingIntent pendInt;
                    if (Build.VERSION.SDK_INT >= 23) {
                        mChatBuilder.setNumber((int) NewChats);
                        pendInt = PendingIntent.getActivity(this, 17, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                    } else {
                        pendInt = PendingIntent.getActivity(this, 17, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    }
                    mChatBuilder.setContentIntent(pendInt);
                }

                mNotificationManagerS.notify(SoftPhoneApplication.NOTIFICATION_CHAT_ID, mChatBuilder.build());

                ChatMessages = NewChats;
            }
        }
        else
        {
            // Cancels the chat notification and resets state so a later nonzero count posts again
            // even if it equals the old count.
            mNotificationManagerS.cancel(SoftPhoneApplication.NOTIFICATION_CHAT_ID);
            mChatBuilder = null;
            ChatMessages = 0;
        }
    }

    /**
     * Public entry used from outside the service; zero removes the voice-mail notification, any
     * other value shows or updates it.
     */
    public void changeVoiceMailNotification(long NewMails)
    {
        displayVoiceMailNotification(NewMails);
    }

    public void changeMissedCallNotification(int Missed)
    {
        displayMissedCallNotification(Missed);
    }

    public void changeChatNotification(long NewChats)
    {
        displayChatNotification(NewChats);
    }

	public void onDestroy()
	{
        // Only the error notification is cancelled here; missed-call, voice-mail and chat
        // notifications stay posted.
        displayNotification(0);
        if (SoftPhoneApplication.bLog || SoftPhoneApplication.bLog3) Log.e(TAG, "SoftphoneService onDestroy");
        softphoneDialog.DBG_LOG("SoftphoneService onDestroy");
        // Detaches before the service is gone so the dialog holds no stale reference.
        softphoneDialog.passServiceToSoftphone(null);
        // The callback exists only on API 23+, so older devices skip unregistering.
        if (mAudioDeviceCallbackS != null) mAudioManagerS.unregisterAudioDeviceCallback(mAudioDeviceCallbackS);
        bServiceStarted = false;

        super.onDestroy();
	}

    /**
     * 0 clears the error notification, 1 shows the no-Wi-Fi error, 2 shows the not-registered
     * error; other values do nothing.
     */
    public void changeNotification(int NType)
    {
        displayNotification(NType);
    }

    //---------------------------------------------------------------
    // Network/Registration Error Notification
    //---------------------------------------------------------------
    private void displayNotification(int NType)
    {
        Context  context    = getApplicationContext();
        if (context == null) return;

        if(mNotificationManagerS == null)
        {
            mNotificationManagerS   = (NotificationManager) getSystemService( android.content.Context.NOTIFICATION_SERVICE );
        }

        if(mNotificationManagerS == null)
            return;

        if(NType != 0)
        {
            switch(NType)
            {
                case 1:
                    // While any error notification is shown, a new type is ignored. Example:
                    // calling with 1 then 2 keeps the no-Wi-Fi text until a 0 clears it.
                    if(connectedNotification == null)
                    {
                        if(mLEDBuilder == null)
                        {
                            mLEDBuilder = new NotificationCompat.Builder(context);
                        }
                        PendingIntent pendingIntent;
                        Intent intent = new Intent(context, SoftPhoneActivity.class);
                        // REORDER_TO_FRONT brings an existing SoftPhoneActivity forward instead of
                        // starting another; setClass then binds the intent to the application
                        // context with the same activity.
                        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setClass(SoftPhoneApplication.getAppContext(), SoftPhoneActivity.class);
                        if (Build.VERSION.SDK_INT >= 23)
                        {
                            // Request code 0 without FLAG_UPDATE_CURRENT, so an existing matching
                            // PendingIntent is reused unchanged.
                            pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
                        }
                        else
                        {
                            pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
                        }
                        // Auto-cancel off so tapping leaves the notification in place; it goes
                        // away only through a call with 0.
                        mLEDBuilder.setContentTitle(getResources().getString(R.string.no_wifi))
                                .setSmallIcon(R.drawable.notregistered_notify)
                                .setContentText(getResources().getString(R.string.no_wifi2))
                                .setAutoCancel(false)
                                .setContentIntent(pendingIntent)
                                .setPriority(NotificationCompat.PRIORITY_HIGH)
                                .setCategory(NotificationCompat.CATEGORY_ERROR).setChannelId("NOTIFICATION_REG_IDQ");

                        connectedNotification = mLEDBuilder.build();
                        // Types 1 and 2 share one notification id, so only one error notification
                        // can be shown at a time.
                        mNotificationManagerS.notify(SoftPhoneApplication.NOTIFICATION_REG_IDQ, connectedNotification);
                    }
                    break;

                case 2:
                    if(connectedNotification == null)
                    {
                        if(mLEDBuilder == null)
                        {
                            mLEDBuilder = new NotificationCompat.Builder(context);
                        }
                        PendingIntent pendingIntent;
                        Intent intent = new Intent(context, SoftPhoneActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setClass(SoftPhoneApplication.getAppContext(), SoftPhoneActivity.class);
                        if (Build.VERSION.SDK_INT >= 23)
                        {
                            // Same PendingIntent setup as type 1; only the title, text and icon
                            // differ.
                            pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
                        }
                        else
                        {
                            pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
                        }
                        mLEDBuilder.setContentTitle(getResources().getString(R.string.no_reg))
                                .setSmallIcon(R.drawable.notregistered_notify2)
                                .setContentText(getResources().getString(R.string.no_reg2))
                                .setAutoCancel(false)
                                .setContentIntent(pendingIntent)
                                .setPriority(NotificationCompat.PRIORITY_HIGH)
                                .setCategory(NotificationCompat.CATEGORY_ERROR).setChannelId("NOTIFICATION_REG_IDQ");

                        connectedNotification = mLEDBuilder.build();
                        mNotificationManagerS.notify(SoftPhoneApplication.NOTIFICATION_REG_IDQ, connectedNotification);
                    }
                    break;
            }
        }
        else
        {
            // Cancels only when this instance posted an error notification, then drops the builder
            // so the next error is built fresh.
            if (connectedNotification != null)
            {
                mNotificationManagerS.cancel(SoftPhoneApplication.NOTIFICATION_REG_IDQ);
                connectedNotification = null;
                mLEDBuilder = null;
            }
        }
    }


    public IBinder onBind(Intent intent)
	{
       // Binding is not supported; clients must use startService.
       return null;
	}

}
