package com.elronix.softphonelib;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.SensorEventListener;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.format.Time;
import android.util.Log;
import android.view.GestureDetector;
import android.view.View;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import dialog.SoftphoneDialog;

public class SoftPhoneActivity extends AppCompatActivity implements GestureDetector.OnGestureListener, SensorEventListener, View.OnClickListener, View.OnLongClickListener, SwipeRefreshLayout.OnRefreshListener {

    public static int iLastDisplay = -1;
    public static String sessionUrl = null;
    private Context context;
    static SoftphoneApi softphoneApiDialog;
    public static AppStates apps = null;
    public static String sDialStr = null;
    public static PowerManager.WakeLock wakeWl = null;
    public static PowerManager.WakeLock wake2Wl = null;
    private final String[] wakeString;
    public static int wakeWlType = 0;
    public static int wakeWlCount = 5;

    static PowerManager pm = null;

    public class SoftphoneApi {
        void doCommand(int cmd) {
            context.getPackageManager();
            if (SoftPhoneApplication.bLog2) Log.e("SoftPhoneActivity", "doCommand " + cmd);

            byte[] data = new byte[2];
            data[0] = 'c';
            data[1] = (byte) cmd;
            sendApiCommand(data);
        }
    }

    static boolean bSetMainViewPager = true;
    static boolean bSetMainViewTabs = true;
    static boolean bSetPairViewElements = true;
    public static boolean bStartupRecents = false;
    public static int iStartupVoicemail = 0;

    @Override
    protected void onNewIntent(Intent intent) {

        super.onNewIntent(intent);

        if (intent == null) {
            return;
        }
        String uri = intent.getDataString();

        if (uri != null) {
            SoftPhoneApplication.bPingedAlive = true;

            if (uri.startsWith("dublineapp")) {
                sessionUrl = uri.replace("dublineapp:/", SoftPhoneApplication.getAppContext().getBaseUrl());
                refreshWebView();

            } else if (uri.startsWith("tel")) {
                String phone = uri.replace("tel:", "");
                sDialStr = phone;

            } else if (uri.startsWith("dubline:")) {
                String phone = uri.replace("dubline://", "");
                sDialStr = phone;
            }
        }

        Bundle extras = intent.getExtras();

        if (extras != null) {

            if (extras.containsKey("MDS_MCNotif")) {
                if (SoftPhoneApplication.bLog)
                    Log.e("SoftPhoneActivity", "Firebase MC");
                DBG_LOG("Firebase MC");

                if (apps != null) {
                    if (apps.GetAllStates(-1, 0)) {
                        bStartupRecents = true;
                    }
                } else {
                    bStartupRecents = true;
                }
            } else if (extras.containsKey("MDS_VMNotif")) {
                if (SoftPhoneApplication.bLog)
                    Log.e("SoftPhoneActivity", "Firebase VM");
                DBG_LOG("Firebase VM");

                if (apps != null) {
                    if (apps.GetAllStates(-1, 0)) {
                        SoftPhoneApplication.bCheckGroups = true;
                        iStartupVoicemail = 10;
                    }
                } else {
                    SoftPhoneApplication.bCheckGroups = true;
                    iStartupVoicemail = 10;
                }
            } else if (extras.containsKey("MDS_CHATNotif")) {
                if (SoftPhoneApplication.bLog)
                    Log.e("SoftPhoneActivity", "Firebase CHAT");
                DBG_LOG("Firebase CHAT");

                if (SoftPhoneApplication.bChatSupport) {
                    if (apps != null) {
                        if (apps.GetAllStates(-1, 0)) {
                            SoftPhoneApplication.iStartupChat = 20;
                            SoftphoneDialog.bLoadChatCount = true;
                            SoftphoneDialog.bLoadChat = true;
                        }
                    } else {
                        SoftPhoneApplication.iStartupChat = 20;
                        SoftphoneDialog.bLoadChatCount = true;
                        SoftphoneDialog.bLoadChat = true;
                    }
                }

            } else if (extras.containsKey("MDS_Firebase")) {

                String strMsg = intent.getStringExtra("MDS_Firebase");

                Time nowTime = new Time(Time.getCurrentTimezone());
                nowTime.setToNow();
                String timeString = nowTime.format("%c");

                if (SoftPhoneApplication.bLog)
                    Log.e("SoftPhoneActivity", "Firebase " + timeString + "  " + strMsg);
                DBG_LOG("Firebase " + timeString + "  " + strMsg);

                if (strMsg.contains("packet=mdspatch")) {

                    if (strMsg.contains("cause=1") || strMsg.contains("cause=5")) {
                        wakeWl_acquire(2);

                    } else if (strMsg.contains("cause=4")) {
                        wakeWl_acquire(1);

                        if (SoftPhoneApplication.bStartupAnswer || SoftPhoneApplication.bStartupDecline) {
                            if (SoftPhoneApplication.bLog)
                                Log.e("SoftPhoneActivity", "Clear startup flags from Intent");
                            DBG_LOG("Clear startup flags from Intent");
                            SoftPhoneApplication.bStartupAnswer = false;
                            SoftPhoneApplication.bStartupDecline = false;
                            changeDisplay(-1);

                        } else if (iLastDisplay == R.layout.calling_waiting) {
                            if (apps != null) {
                                if ((wakeWlType == 2) && (apps.GetState(SoftphoneDialog.iCurrentApp) == 0) && (wakeWlCount > 3)) {
                                    wakeWlCount = 3;
                                }
                                if (apps.GetState(SoftphoneDialog.iCurrentApp) == 0) {
                                    changeDisplay(-1);
                                }
                            } else {
                                if ((wakeWlType == 2) && (wakeWlCount > 3)) {
                                    wakeWlCount = 3;
                                }
                                changeDisplay(-1);
                            }
                        }

                    } else if (strMsg.contains("cause=")) {
                        wakeWl_acquire(1);
                    }
                }

            } else if (extras.containsKey("MDS_Prefs")) {

                LogoutDialog logoutDialog = new LogoutDialog();

                Bundle args = new Bundle();
                args.putString("title", getResources().getString(R.string.logout_msg));
                logoutDialog.setArguments(args);
                logoutDialog.initialise(this);
                logoutDialog.show(getFragmentManager(), "tag");

            } else if (extras.containsKey("MDS_Incom")) {

                String strMsg = intent.getStringExtra("MDS_Incom");
                if (SoftPhoneApplication.bLog) Log.e("SoftPhoneActivity", "Firebase Incom " + strMsg);
                DBG_LOG("Firebase Incom " + strMsg);

                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                if (notificationManager != null) {
                    notificationManager.cancel(14);
                }

                int iCallPosition = -1;
                if (apps != null)
                    iCallPosition = apps.GetAlerted(-1);

                if (strMsg.contains("Positive")) {
                    // Answer the call
                    softphoneApiDialog.doCommand(104);

                } else if (strMsg.contains("Negative")) {
                    // Decline the call
                    softphoneApiDialog.doCommand(105);

                } else if (strMsg.contains("Ignore")) {
                    // Become a Queued call
                    if (iCallPosition != -1) {
                        apps.SetQueued(iCallPosition, true);
                        apps.SetAlerted(iCallPosition, false);
                    }
                }

            } else if (extras.containsKey("MDS_IncomFire")) {

                String strMsg = intent.getStringExtra("MDS_IncomFire");
                if (SoftPhoneApplication.bLog) Log.e("SoftPhoneActivity", "Firebase IncomFire " + strMsg);
                DBG_LOG("Firebase IncomFire " + strMsg);

                if (strMsg.contains("Positive")) {
                    // Answer the call

                    if (!SoftPhoneApplication.bNotifComplete) {
                        SoftPhoneApplication.bStartupAnswer = true;

                        if (softphoneApiDialog != null) {
                            if ((apps != null) && (apps.GetState(SoftphoneDialog.iCurrentApp) == 7)) {
                                SoftPhoneApplication.bStartupAnswer = false;
                                softphoneApiDialog.doCommand(16);
                            }
                        }

                        changeDisplay(R.layout.calling_waiting);
                    }

                    if (SoftPhoneApplication.bNotifIncomfire) {
                        if (SoftPhoneApplication.bLog5) Log.e("FIRE", "CANCEL notif2");
                        DBG_LOG("CANCEL notif2");

                        NotificationManager notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
                        if (notificationManager != null) {
                            notificationManager.cancel(15);
                        }

                        SoftPhoneApplication.bNotifIncomfire = false;
                    }

                    SoftPhoneApplication.bNotifComplete = true;

                } else if (strMsg.contains("Negative")) {
                    // Decline the call

                    if (!SoftPhoneApplication.bNotifComplete) {
                        SoftPhoneApplication.bStartupDecline = true;

                        if (softphoneApiDialog != null) {
                            if ((apps != null) && (apps.GetState(SoftphoneDialog.iCurrentApp) == 7)) {
                                softphoneApiDialog.doCommand(18);
                                SoftPhoneApplication.bStartupDecline = false;
                            }
                        }

                        changeDisplay(R.layout.calling_waiting);
                    }

                    if (SoftPhoneApplication.bNotifIncomfire) {
                        if (SoftPhoneApplication.bLog5) Log.e("FIRE", "CANCEL notif3");
                        DBG_LOG("CANCEL notif3");

                        NotificationManager notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
                        if (notificationManager != null) {
                            notificationManager.cancel(15);
                        }

                        SoftPhoneApplication.bNotifIncomfire = false;
                    }

                    SoftPhoneApplication.bNotifComplete = true;

                } else if (strMsg.contains("Logfiles")) {

                    if (SoftPhoneApplication.bNotifIncomfire) {
                        if (SoftPhoneApplication.bLog5) Log.e("FIRE", "CANCEL notif8");
                        DBG_LOG("CANCEL notif8");

                        NotificationManager notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
                        if (notificationManager != null) {
                            notificationManager.cancel(15);
                        }

                        SoftPhoneApplication.bNotifIncomfire = false;
                    }

                    SoftPhoneApplication.bNotifComplete = true;

                    if (SoftPhoneApplication.bRinging && (softphoneApiDialog != null)) {
                        softphoneApiDialog.doCommand(119);
                        if (SoftPhoneApplication.bLog)
                            Log.e("FIRE", "bRinging SET restart ringing A");
                        DBG_LOG("bRinging SET restart ringing A");
                    }

                    Toast.makeText(this, SoftPhoneApplication.getAppContext().getString(R.string.updated), Toast.LENGTH_LONG).show();

                } else {

                    if (SoftPhoneApplication.bNotifIncomfire) {
                        if (SoftPhoneApplication.bLog5) Log.e("FIRE", "CANCEL notif6");
                        DBG_LOG("CANCEL notif6");

                        NotificationManager notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
                        if (notificationManager != null) {
                            notificationManager.cancel(15);
                        }

                        SoftPhoneApplication.bNotifIncomfire = false;
                    }

                    SoftPhoneApplication.bNotifComplete = true;

                    if (SoftPhoneApplication.bRinging && (softphoneApiDialog != null)) {
                        softphoneApiDialog.doCommand(119);
                        if (SoftPhoneApplication.bLog)
                            Log.e("FIRE", "bRinging SET restart ringing B");
                        DBG_LOG("bRinging SET restart ringing B");
                    }

                    if (!strMsg.contains("Ignore")) {

                        if (SoftPhoneApplication.gsmCallState() != 0) {
                            if (iLastDisplay == R.layout.calling_waiting) {
                                changeDisplay(-1);
                            }
                            Toast.makeText(this, SoftPhoneApplication.getAppContext().getString(R.string.waiting3), Toast.LENGTH_LONG).show();
                        }
                    }
                }

                wakeWl_acquire(2);
            }
        }
    }


    public void wakeWl_acquire(final int type) {

        switch (type) {

            default:
                if (SoftPhoneApplication.bLog)
                    Log.e("SoftPhoneActivity", "wakeWl_acquire invalid value");
                DBG_LOG("wakeWl_acquire invalid value");
                break;
            case 0:
                if (SoftPhoneApplication.bLog)
                    Log.e("SoftPhoneActivity", "wakeWl_acquire noWL");
                DBG_LOG("wakeWl_acquire noWL");
                break;
            case 1:
                if (SoftPhoneApplication.bLog)
                    Log.e("SoftPhoneActivity", "wakeWl_acquire partialWL");
                DBG_LOG("wakeWl_acquire partialWL");
                break;
            case 2:
                if (SoftPhoneApplication.bLog)
                    Log.e("SoftPhoneActivity", "wakeWl_acquire full");
                DBG_LOG("wakeWl_acquire full");
                break;
            case 3:
                if (SoftPhoneApplication.bLog)
                    Log.e("SoftPhoneActivity", "wakeWl_acquire ringWL");
                DBG_LOG("wakeWl_acquire ringWL");
                break;
            case 4:
                if (SoftPhoneApplication.bLog)
                    Log.e("SoftPhoneActivity", "wakeWl_acquire callWL");
                DBG_LOG("wakeWl_acquire callWL");
                break;
        }

        PowerManager.WakeLock oldWl = null;

        if (SoftPhoneApplication.powerWl != null) {

            try {
                SoftPhoneApplication.powerWl.release();
            } catch (Throwable e) {
                if (SoftPhoneApplication.bLog)
                    Log.e("SoftPhoneActivity", "Release powerup wakelock exception");
                DBG_LOG("Release powerup wakelock exception");
            }
            SoftPhoneApplication.powerWl = null;
            if (SoftPhoneApplication.bLog || SoftPhoneApplication.bLog3) {
                Log.e("SoftPhoneActivity", Build.MANUFACTURER + " (" + Build.MODEL + ")");
                Log.e("SoftPhoneActivity", "Release powerWl");
            }
            DBG_LOG(Build.MANUFACTURER + " (" + Build.MODEL + ")");
            DBG_LOG("Release powerWl");
        }

        if ((wakeWl != null) && (wakeWlType == type)) {

            if (SoftPhoneApplication.bLog || SoftPhoneApplication.bLog3){
                Log.e("SoftPhoneActivity", "Already have wakelock " + wakeString[wakeWlType]);
            }
            DBG_LOG("Already have wakelock " + wakeString[wakeWlType]);

            switch (type) {

                default:
                    if (SoftPhoneApplication.bLog){
                        Log.e("SoftPhoneActivity", "Error: invalid wakelock type " + type);
                    }
                    break;
                case 1:
                    wakeWlCount = 6;
                    breakKeyguard(1);
                    break;
                case 2:
                    wakeWlCount = 10;
                    breakKeyguard(2);
                    break;
                case 3:
                    wakeWlCount = 0;
                    breakKeyguard(3);
                    break;
                case 4:
                    wakeWlCount = 0;
                    breakKeyguard(4);
                    break;
            }
            return;
        }

        if (wakeWl != null && wakeWlType < type && wakeWlType < 4) {

            if (SoftPhoneApplication.bLog || SoftPhoneApplication.bLog3) {
                Log.e("SoftPhoneActivity", "Release wrong wakelock " + wakeString[wakeWlType]);
            }
            DBG_LOG("Release wrong wakelock " + wakeString[wakeWlType]);

            oldWl = wakeWl;
            wakeWl = null;
        }

        if (wakeWl == null) {

            switch (type) {

                default:
                    if (SoftPhoneApplication.bLog)
                        Log.e("SoftPhoneActivity", "Error:: invalid wakelock type " + type);
                    DBG_LOG("Error:: invalid wakelock type " + type);
                    return;
                case 1:
                    breakKeyguard(1);
                    wakeWl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "amiba:part");
                    wakeWl.acquire(120000);
                    wakeWlType = 1;
                    wakeWlCount = 6;
                    break;
                case 2:
                    breakKeyguard(2);
                    wakeWl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "amiba:full");
                    wakeWl.acquire(120000);
                    wakeWlType = 2;
                    wakeWlCount = 10;
                    break;
                case 3:
                    breakKeyguard(3);
                    wakeWl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "amiba:wake1");
                    wakeWl.acquire(120000);
                    wakeWlType = 3;
                    wakeWlCount = 0;
                    break;
                case 4:
                    breakKeyguard(4);
                    if (wake2Wl == null) {
                        wake2Wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "amiba:wake2");
                        wake2Wl.acquire();
                    }
                    // 32: proximity screen-off wake lock
                    wakeWl = pm.newWakeLock(PowerManager.ON_AFTER_RELEASE | 32, "amiba:wake1");
                    wakeWl.acquire();
                    wakeWlType = 4;
                    wakeWlCount = 0;
                    break;
            }

        } else {
            if (SoftPhoneApplication.bLog)
                Log.e("SoftPhoneActivity", "Wakelock already set type " + wakeString[wakeWlType]);
            DBG_LOG("Wakelock already set type " + wakeString[wakeWlType]);
        }

        if (oldWl != null) {

            if (oldWl == wakeWl) {
                if (SoftPhoneApplication.bLog) Log.e("SoftPhoneActivity", "NO WL RELEASE");
                DBG_LOG("NO WL RELEASE");

            } else {
                try {
                    oldWl.release();
                } catch (Throwable e) {
                    if (SoftPhoneApplication.bLog)
                        Log.e("SoftPhoneActivity", "Release old wakelock exception");
                    DBG_LOG("Release old wakelock exception");
                }
            }
        }
    }
    @Override
    public void onStart() {

        super.onStart();

        Time nowTime = new Time(Time.getCurrentTimezone());
        nowTime.setToNow();
        String timeString = nowTime.format("%c");
        DBG_LOG("onStart Act " + timeString + "  " + bSetMainViewPager + bSetMainViewTabs + bSetPairViewElements);
        if (SoftPhoneApplication.bLog || SoftPhoneApplication.bLog3)
            Log.e("SoftPhoneActivity", "onStart Act " + timeString + "  " + bSetMainViewPager + bSetMainViewTabs + bSetPairViewElements);

        if (!bSetMainViewPager || !bSetMainViewTabs) {
            setMainViewElements(true);
        }
        if (!bSetPairViewElements) {
            setPairViewElements();
        }
        if (SoftPhoneApplication.softphoneAppDialog != null) {
            if (SoftPhoneApplication.bLog) Log.e("SoftPhoneActivity", "SET dialog in onStart Act");
            DBG_LOG("SET dialog in onStart Act");
            SoftPhoneApplication.softphoneAppDialog.setDialogActivity(this);
            SoftPhoneApplication.softphoneAppDialog.handleStart();
        } else {
            if (SoftPhoneApplication.bLog) Log.e("SoftPhoneActivity", "dialog null in onStart Act");
            DBG_LOG("dialog null in onStart Act");
        }
    }

    @Override
    public void onRestart() {

        super.onRestart();

        if (SoftPhoneApplication.softphoneAppDialog != null && SoftPhoneApplication.softphoneAppDialog.handletimein())
            if(SoftPhoneApplication.bChatSupport)
                SoftphoneDialog.bLoadChat = true;

        if (SoftPhoneApplication.bLog || SoftPhoneApplication.bLog3) Log.e("SoftPhoneActivity", "onRestart Act");
        DBG_LOG("onRestart Act");
        if (SoftPhoneApplication.softphoneAppDialog != null) {
            SoftPhoneApplication.softphoneAppDialog.handleRestart();
        } else {
            if (SoftPhoneApplication.bLog) Log.e("SoftPhoneActivity", "dialog null in onRestart");
            DBG_LOG("dialog null in onRestart");
        }
    }

}

/* class SoftPhoneActivity */
