package com.elronix.softphonelib;

import android.Manifest;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.text.format.Time;
import android.util.Log;
import android.view.GestureDetector;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView.ScaleType;
import android.widget.Toast;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricPrompt;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.enterprise.feedback.KeyedAppStatesReporter;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.google.i18n.phonenumbers.AsYouTypeFormatter;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TimerTask;
import java.util.concurrent.Executor;

public class SoftPhoneActivity extends AppCompatActivity implements GestureDetector.OnGestureListener, SensorEventListener,
        View.OnClickListener, View.OnLongClickListener, SwipeRefreshLayout.OnRefreshListener  {

    private Context context;
    private SoftPhoneApplication app;

    /**
     * Timer tasks are static so that the handler and later instances reach the same task objects
     * when removing or reposting them.
     */
    private static TimerTask timerTask2 = null;

    public static TimerTask timerTask1 = null;
    public static TimerTask timerTask4 = null;
    public static TimerTask timerTask8 = null;
    private static TimerTask timerTask9 = null;
    public static TimerTask timerTask11 = null;
    public static TimerTask timerTask12 = null;

    private static TimerTask timerTask7 = null;

    /**
     * Default version code, used when the package manager returns no package info.
     */
    private static int vcode = 3333;

    public static int iConnectionState = 0;
    public static AppStates apps = null;

    public static int memoryClass = 0;
    /**
     * Memory class threshold in megabytes; only devices above it get the full waiting layout.
     */
    public static int memoryGifLimit = 148;

    public static SoftPhoneActivity softphoneActivity = null;

    public AsYouTypeFormatter aytf = null;

    public static PowerManager.WakeLock wakeWl = null;
    public static PowerManager.WakeLock wake2Wl = null;
    public static int wakeWlType = 0;
    static PowerManager pm = null;

    static SoftphoneApi softphoneApiDialog = null;

    public static boolean bUnlocked = false;

    private Executor executor;
    private BiometricPrompt biometricPrompt;

    public class SoftphoneApi {

        /**
         * Sends a two-byte command: the first byte is always 99 and the second is the command
         * narrowed to a byte. Values above 127 wrap, so 200 is sent as -56.
         */
        void doCommand(int command) {

            PackageManager pman = context.getPackageManager();

            if (SoftPhoneApplication.bLog2) Log.e("SoftPhoneActivity", "doCommand " + command);

            byte sBuff[] = new byte[2];
            sBuff[0] = (byte) 99;
            sBuff[1] = (byte) command;
            sendApiCommand(sBuff);
        }
    }

    /**
     * Starts the phone service and binds the dialog to the current activity, then reschedules
     * itself every 500 ms until the service call succeeds and both the dialog and the activity are
     * present. It reads only static fields, so it does not hold a reference to any activity
     * instance.
     */
    private static class TimerTask9 extends TimerTask {
        public void run() {

            // The dialog is bound before the service is started so that a service which starts
            // immediately already finds the activity.
            if (SoftPhoneApplication.softphoneAppDialog != null && softphoneActivity != null) {
                SoftPhoneApplication.softphoneAppDialog.setDialogActivity(softphoneActivity);
            }

            boolean bService = SoftPhoneApplication.getAppContext().startPhoneService();

            if (!bService || SoftPhoneApplication.softphoneAppDialog == null || softphoneActivity == null) {
                if (mHandler != null && timerTask9 != null) {
                    // Removing before posting keeps at most one pending copy of this task on the
                    // handler.
                    mHandler.removeCallbacks(timerTask9);
                    mHandler.postDelayed(timerTask9, 500);
                }
            }
        }
    }

    /**
     * Posted on mHandler, which is created on the main thread, so the layout change runs there.
     */
    private class TimerTask7 extends TimerTask {
        public void run() {
            changeDisplay(R.layout.exiting);
        }
    }

    /**
     * Forces timerChangeDisplay onto the UI thread whichever thread runs the task.
     */
    private class TimerTask4 extends TimerTask {
        public void run() {
            SoftPhoneActivity.this.runOnUiThread(() -> timerChangeDisplay());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        if (SoftPhoneApplication.bLog) Log.e("SoftPhoneActivity", "onCreate");

        // The application context is kept so that later uses do not hold on to this activity.
        context = getApplicationContext();

        pm = (PowerManager) context.getSystemService(POWER_SERVICE);

        SoftPhoneApplication.myRestrictionsMgr = (RestrictionsManager) getSystemService(Context.RESTRICTIONS_SERVICE);
        SoftPhoneApplication.reporter = KeyedAppStatesReporter.create(context);

        // These lists are static and outlive the activity, so they are only created when missing;
        // recreating the activity must not drop their contents.
        if (recentLoadedCalls == null) {
            recentLoadedCalls = new ArrayList<RecentCall>();
        }

        if (recentActivityCalls == null) {
            recentActivityCalls = new ArrayList<RecentCall>();
        }

        if (grpdevices == null) {
            grpdevices = new ArrayList<grpDevices>();
        }

        if (grpmembers == null) {
            grpmembers = new ArrayList<grpMembers>();
        }

        if (apps == null) {
            apps = new AppStates();
        }

        if (SoftPhoneApplication.missedCalls == null) {
            SoftPhoneApplication.missedCalls = new ArrayList<>();
        }

        if (SoftPhoneApplication.outgoingCalls == null) {
            SoftPhoneApplication.outgoingCalls = new ArrayList<>();
        }

        if (SoftPhoneApplication.incomingCalls == null) {
            SoftPhoneApplication.incomingCalls = new ArrayList<>();
        }

        if (SoftPhoneApplication.chatMsgs == null) {
            SoftPhoneApplication.chatMsgs = new ArrayList<>();
        }

        if (SoftPhoneApplication.newChatMsgs == null) {
            SoftPhoneApplication.newChatMsgs = new ArrayList<>();
        }

        if (SoftPhoneApplication.chatConvs == null) {
            SoftPhoneApplication.chatConvs = new ArrayList<>();
        }

        if (SoftPhoneApplication.fChatConvs == null) {
            SoftPhoneApplication.fChatConvs = new ArrayList<>();
        }

        Intent intent = getIntent();
        // The launch intent goes through the same path as later intents, before any layout is
        // chosen.
        onNewIntent(intent);

        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.setStatusBarColor(getResources().getColor(R.color.color_primary_dark));

        // FLAG_TURN_SCREEN_ON is added only above API 23 (M).
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }

        ActivityManager activityManager = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);
        memoryClass = activityManager.getMemoryClass();

        DBG_LOG("memoryClass: " + memoryClass + "M");
        if (SoftPhoneApplication.bLog) Log.e("onCreate", "memoryClass: " + memoryClass + "M");

        app = (SoftPhoneApplication) SoftPhoneApplication.getAppContext();

        // The static reference always points to the newest instance; timer tasks and the dialog
        // reach the activity through it.
        softphoneActivity = SoftPhoneActivity.this;
        SoftPhoneApplication.setAppActivity(softphoneActivity);

        if (iInstances > 0) {
            if (SoftPhoneApplication.bLog) Log.e("SoftPhoneActivity", "iInstances " + iInstances);
            DBG_LOG("iInstances " + iInstances);
        }

        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        mProximity = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

        // The activity is locked to portrait before the display height is read, so the stored
        // height matches that orientation.
        softphoneActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        displayHeight = getSystemService(WindowManager.class).getDefaultDisplay().getHeight();

        if (Build.MANUFACTURER.equals("samsung")) {
            if (SoftPhoneApplication.bLog) Log.e("SoftPhoneActivity", "Samsung Device");

            DBG_LOG("Samsung Device");

            bSamsung = true;
        }

        // A non-empty first IP address means the device is provisioned, and the state becomes 4.
        // When it is empty, the keyguard is broken and every wake lock still held is released.
        String ipAddr1 = SoftPhoneApplication.getAppContext().getIpAddr1();
        if (ipAddr1 != null && ipAddr1.length() != 0) {
            iConnectionState = 4;
        }
        else {
            breakKeyguard(0);

            if (SoftPhoneApplication.powerWl != null) {
                // Releasing a reference-counted wake lock that is no longer held throws a
                // RuntimeException, so each release is wrapped and the field is cleared either
                // way.
                try {
                    SoftPhoneApplication.powerWl.release();
                } catch (Throwable th) {
                    if (SoftPhoneApplication.bLog) Log.e("SoftPhoneActivity", "Release powerup wakelock exception");
                    DBG_LOG("Release powerup wakelock exception");
                }
                SoftPhoneApplication.powerWl = null;
                if (SoftPhoneApplication.bLog) Log.e("SoftPhoneActivity", Build.MANUFACTURER + " (" + Build.MODEL + ")");
                if (SoftPhoneApplication.bLog) Log.e("SoftPhoneActivity", "Release powerWl timer 3");
                DBG_LOG(Build.MANUFACTURER + " (" + Build.MODEL + ")");
                DBG_LOG("Release powerWl timer 3");
            }

            if (wakeWl != null) {
                try {
                    wakeWl.release();
                } catch (Throwable th) {
                    if (SoftPhoneApplication.bLog) Log.e("SoftPhoneActivity", "Release wakeWl wakelock exception");
                    DBG_LOG("Release wakeWl wakelock exception");
                }
                wakeWl = null;
                if (SoftPhoneApplication.bLog) Log.e("SoftPhoneActivity", "Release wakeWl timer 3");
                DBG_LOG("Release wakeWl timer 3");
            }

            if (wake2Wl != null) {
                try {
                    wake2Wl.release();
                } catch (Throwable th) {
                    if (SoftPhoneApplication.bLog) Log.e("SoftPhoneActivity", "Release wake2Wl wakelock exception");
                    DBG_LOG("Release wake2Wl wakelock exception");
                }
                wake2Wl = null;
                if (SoftPhoneApplication.bLog) Log.e("SoftPhoneActivity", "Release wake2Wl timer 3");
                DBG_LOG("Release wake2Wl timer 3");
            }
        }

        // Only one permission is requested per pass, in the order contacts, microphone, phone
        // state, notifications. The state moves to 5 only when all of them are already granted, so
        // a denied permission leaves the state at 4.
        if (iConnectionState == 4) {
            if (ContextCompat.checkSelfPermission(SoftPhoneActivity.this,
                    Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(SoftPhoneActivity.this,
                        new String[]{Manifest.permission.READ_CONTACTS},
                        1005);

            } else if (ContextCompat.checkSelfPermission(SoftPhoneActivity.this,
                    Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(SoftPhoneActivity.this,
                        new String[]{Manifest.permission.RECORD_AUDIO},
                        1006);

            } else if (ContextCompat.checkSelfPermission(SoftPhoneActivity.this,
                    Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(SoftPhoneActivity.this,
                        new String[]{Manifest.permission.READ_PHONE_STATE},
                        1007);

            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                    ContextCompat.checkSelfPermission(SoftPhoneActivity.this,
                            Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(SoftPhoneActivity.this,
                        new String[]{Manifest.permission.POST_NOTIFICATIONS},
                        1008);

            } else {
                iConnectionState = 5;

                if (SoftPhoneApplication.telephonyManager != null) {
                    // Maps the platform call state to the app's codes: 0 idle, 1 off-hook, 2
                    // ringing. Any value not listed is treated as idle.
                    switch (SoftPhoneApplication.telephonyManager.getCallState()) {
                        case TelephonyManager.CALL_STATE_IDLE:
                            SoftPhoneApplication.callState = 0;
                            break;
                        case TelephonyManager.CALL_STATE_OFFHOOK:
                            SoftPhoneApplication.callState = 1;
                            break;
                        case TelephonyManager.CALL_STATE_RINGING:
                            SoftPhoneApplication.callState = 2;
                            break;
                        default:
                            SoftPhoneApplication.callState = 0;
                            break;
                    }

                    SoftPhoneApplication.simState = SoftPhoneApplication.telephonyManager.getSimState();
                }
            }
        }

        if (iConnectionState == 5) {
            if (iLastView != R.layout.white_main_keypad) {
                softphoneActivity.setContentView(R.layout.white_main_keypad);
                iLastView = R.layout.white_main_keypad;
            }
        }
        else if (iConnectionState == 4) {
            // Above 148 MB of memory class the full waiting layout is used; at or below it the
            // low-memory variant. For example, 192 selects calling_waiting and 128 selects
            // calling_waiting_lowmem. iLastView records calling_waiting for both, so the two
            // variants are never told apart when a later call compares against it.
            if (iLastView != R.layout.calling_waiting) {
                if (memoryClass > memoryGifLimit)
                    softphoneActivity.setContentView(R.layout.calling_waiting);
                else
                    softphoneActivity.setContentView(R.layout.calling_waiting_lowmem);
                iLastView = R.layout.calling_waiting;
            }
            // iLastDisplay is set even when the view was already showing, so it always reflects
            // the waiting screen in state 4.
            iLastDisplay = R.layout.calling_waiting;
        }

        // %c formats the current time in the locale's full date and time form; it is used only for
        // the log.
        Time date = new Time(Time.getCurrentTimezone());
        date.setToNow();
        String dateTime = date.format("%c");

        DBG_LOG("onCreate Act  " + dateTime);
        if (SoftPhoneApplication.bLog) Log.e("SoftPhoneActivity", "onCreate Act  " + dateTime);

        DBG_LOG("android " + Build.VERSION.RELEASE);
        DBG_LOG("android sdk " + Build.VERSION.SDK_INT);
        DBG_LOG("brand " + Build.MANUFACTURER);
        DBG_LOG("model " + Build.MODEL);
        DBG_LOG("dev " + Build.DEVICE);

        PackageManager pman = context.getPackageManager();
        PackageInfo pInfo;
        try {
            // If the package info cannot be read, vcode keeps its default of 3333.
            pInfo = pman.getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);
            if (pInfo != null) {
                vcode = pInfo.versionCode;
            }

            DBG_LOG("softphone version " + vcode + " vname " + pInfo.versionName);
            if (SoftPhoneApplication.bLog) Log.e("SoftPhoneActivity", "softphone version " + vcode + " vname " + pInfo.versionName);

            app.setAppVersion(pInfo.versionName);

        } catch (PackageManager.NameNotFoundException e) {
            DBG_LOG("softphone NameNotFoundException");
        }

        if (! bWebView) {
            if (iConnectionState == 3) {
                iConnectionState = 4;
            }
        }

        boolean bChatSupport = SoftPhoneApplication.getAppContext().getChatSupport();
        SoftPhoneApplication.bChatSupport = bChatSupport;

        if (SoftPhoneApplication.bLog) Log.e("SoftPhoneActivity", "ChatSupport " + bChatSupport);
        DBG_LOG("ChatSupport " + bChatSupport);

        // The saved primary page is restored only when startup goes neither to recents nor to a
        // chat, so that those startup targets keep their own page.
        if (! bStartupRecents && SoftPhoneApplication.iStartupChat == 0) {
            iPagerPrimaryPosition = SoftPhoneApplication.getAppContext().getPrimaryPage();
        }

        // Connection states 2 and 4 leave the layout as it is, 0 shows provisioning with its
        // pairing elements, and every other state builds the main view.
        if (! bWebView) {
            if (iConnectionState == 2 || iConnectionState == 4) {
            } else if (iConnectionState == 0) {
                if (iLastView != R.layout.provisioning) {
                    softphoneActivity.setContentView(R.layout.provisioning);
                    iLastView = R.layout.provisioning;
                }
                setPairViewElements();
            } else {
                setMainViewElements(false);

                if (iConnectionState == 5) {
                    // In state 5 the waiting screen replaces the keypad when wake lock type 2 is
                    // active or a number is waiting to be dialled.
                    if (wakeWlType == 2 || sDialStr != null) {
                        if (iLastView != R.layout.calling_waiting) {
                            if (memoryClass > memoryGifLimit)
                                softphoneActivity.setContentView(R.layout.calling_waiting);
                            else
                                softphoneActivity.setContentView(R.layout.calling_waiting_lowmem);
                            iLastView = R.layout.calling_waiting;
                        }
                        iLastDisplay = R.layout.calling_waiting;
                    }
                }
            }
        }

        // Created before the early return so that every instance has a gesture detector, not only
        // the first.
        gestureDetector = new GestureDetector(this);

        // A second or later instance stops here; it still gets its layout, view elements and
        // gesture detector from the steps above, but reuses the static handler, timer tasks and
        // database left by the first one.
        if (iInstances > 0) {
            DBG_LOG("iInstances " + iInstances);
            return;
        }

        softphoneApiDialog = new SoftphoneApi();

        if (SoftPhoneApplication.bLog) Log.e("SoftPhoneActivity", "softphoneApiDialog init");
        DBG_LOG("softphoneApiDialog init");

        // True when the service is already running on the first instance, or when registration
        // debugging is on. That path releases the power-up wake lock and schedules the exiting
        // layout. Otherwise the activity stays, may show over the lock screen and starts the
        // service.
        boolean bCallingActivity = false;

        if (iInstances == 0 && isMyServiceRunning(SoftPhoneService.class))
            bCallingActivity = true;

        if (SoftPhoneApplication.registration_debug != 0)
            bCallingActivity = true;

        if (bCallingActivity == false)
        {
            // Only an activity launched while the power-up wake lock is held is shown over a
            // locked keyguard; the wake lock itself is left held on this path.
            if (SoftPhoneApplication.powerWl != null) {
                Window win = getWindow();

                KeyguardManager myKM = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
                if (myKM.isKeyguardLocked()) {
                    win.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
                    win.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
                }
            }
        }
        else {
            if (SoftPhoneApplication.powerWl != null) {
                try {
                    SoftPhoneApplication.powerWl.release();
                } catch (Throwable th) {
                    if (SoftPhoneApplication.bLog) Log.e("SoftPhoneActivity", "Release powerup wakelock exception Act");
                    DBG_LOG("Release powerup wakelock exception Act");
                }
                SoftPhoneApplication.powerWl = null;
                if (SoftPhoneApplication.bLog) Log.e("SoftPhoneActivity", Build.MANUFACTURER + " (" + Build.MODEL + ")");
                if (SoftPhoneApplication.bLog) Log.e("SoftPhoneActivity", "Release powerWl Act");
                DBG_LOG(Build.MANUFACTURER + " (" + Build.MODEL + ")");
                DBG_LOG("Release powerWl Act");
            }

            timerTask7 = new TimerTask7();
        }

        bLoudspeaker = false;
        mHandler = new Handler();
        timerTask1 = new TimerTask1();
        timerTask2 = new TimerTask2();
        timerTask4 = new TimerTask4();
        timerTask8 = new TimerTask8();
        timerTask9 = new TimerTask9();
        timerTask11 = new TimerTask11();
        timerTask12 = new TimerTask12();
        // iInstances is static, so once it is above zero every later onCreate in the process
        // returns at the early exit above, before the handler, the timer tasks, the command
        // buffer, the database and the biometric prompt are set up again.
        iInstances++;

        commandBuffer = new CommandBuffer();

        if (SoftPhoneApplication.softphoneAppDialog != null) {
            if (SoftPhoneApplication.bLog) Log.e("SoftPhoneActivity", "SET dialog in onCreate Act");
            DBG_LOG("SET dialog in onCreate Act");
            SoftPhoneApplication.softphoneAppDialog.setDialogActivity(softphoneActivity);
        }
        else {
            if (SoftPhoneApplication.bLog) Log.e("SoftPhoneActivity", "dialog null in onCreate Act");
            DBG_LOG("dialog null in onCreate Act");
        }

        // On the exiting path, TimerTask7 swaps to the exiting layout after 500 ms and TimerTask2
        // runs after 8 s. On the other path only TimerTask9 is scheduled, to start the service.
        if (bCallingActivity) {
            // Each post is preceded by a remove so that a repeated onCreate cannot queue duplicate
            // runs of the same task.
            if (mHandler != null && timerTask2 != null) {
                mHandler.removeCallbacks(timerTask2);
                mHandler.postDelayed(timerTask2, 8000);
            }

            if (mHandler != null && timerTask7 != null) {
                mHandler.removeCallbacks(timerTask7);
                mHandler.postDelayed(timerTask7, 500);
            }
        }
        else {
            if (mHandler != null && timerTask9 != null) {
                mHandler.removeCallbacks(timerTask9);
                mHandler.postDelayed(timerTask9, 500);
            }
        }

        // The placeholder avatars are static and built once per process with the application
        // context, so they can outlive this activity. The loop covers indices 0 to rivNum
        // inclusive, seven images for rivNum = 6; index 6 and any higher index fall to the default
        // case, which builds rivBlank6 again.
        if (rivBlank0 == null) {
            for (int i=0;i <= rivNum; i++) {
                switch (i) {
                    case 0:
                        Drawable d0 = ResourcesCompat.getDrawable(getResources(), R.drawable.profile0, null);
                        rivBlank0 = new RoundedImageView(SoftPhoneApplication.getAppContext());
                        rivBlank0.setScaleType(ScaleType.CENTER_CROP);
                        rivBlank0.setCornerRadius(10);
                        rivBlank0.setBorderWidth(0.0F);
                        rivBlank0.setBorderColor(Color.DKGRAY);
                        rivBlank0.mutateBackground(true);
                        rivBlank0.setImageDrawable(d0);
                        rivBlank0.setOval(true);

                        Drawable dg0 = ResourcesCompat.getDrawable(getResources(), R.drawable.profile0g, null);
                        rivBlank0g = new RoundedImageView(SoftPhoneApplication.getAppContext());
                        rivBlank0g.setScaleType(ScaleType.CENTER_CROP);
                        rivBlank0g.setCornerRadius(10);
                        rivBlank0g.setBorderWidth(0.0F);
                        rivBlank0g.setBorderColor(Color.DKGRAY);
                        rivBlank0g.mutateBackground(true);
                        rivBlank0g.setImageDrawable(dg0);
                        rivBlank0g.setOval(true);
                        break;
                    case 1:
                        Drawable d1 = ResourcesCompat.getDrawable(getResources(), R.drawable.profile1, null);
                        rivBlank1 = new RoundedImageView(SoftPhoneApplication.getAppContext());
                        rivBlank1.setScaleType(ScaleType.CENTER_CROP);
                        rivBlank1.setCornerRadius(10);
                        rivBlank1.setBorderWidth(0.0F);
                        rivBlank1.setBorderColor(Color.DKGRAY);
                        rivBlank1.mutateBackground(true);
                        rivBlank1.setImageDrawable(d1);
                        rivBlank1.setOval(true);

                        Drawable dg1 = ResourcesCompat.getDrawable(getResources(), R.drawable.profile1g, null);
                        rivBlank1g = new RoundedImageView(SoftPhoneApplication.getAppContext());
                        rivBlank1g.setScaleType(ScaleType.CENTER_CROP);
                        rivBlank1g.setCornerRadius(10);
                        rivBlank1g.setBorderWidth(0.0F);
                        rivBlank1g.setBorderColor(Color.DKGRAY);
                        rivBlank1g.mutateBackground(true);
                        rivBlank1g.setImageDrawable(dg1);
                        rivBlank1g.setOval(true);
                        break;
                    case 2:
                        Drawable d2 = ResourcesCompat.getDrawable(getResources(), R.drawable.profile2, null);
                        rivBlank2 = new RoundedImageView(SoftPhoneApplication.getAppContext());
                        rivBlank2.setScaleType(ScaleType.CENTER_CROP);
                        rivBlank2.setCornerRadius(10);
                        rivBlank2.setBorderWidth(0.0F);
                        rivBlank2.setBorderColor(Color.DKGRAY);
                        rivBlank2.mutateBackground(true);
                        rivBlank2.setImageDrawable(d2);
                        rivBlank2.setOval(true);

                        Drawable dg2 = ResourcesCompat.getDrawable(getResources(), R.drawable.profile2g, null);
                        rivBlank2g = new RoundedImageView(SoftPhoneApplication.getAppContext());
                        rivBlank2g.setScaleType(ScaleType.CENTER_CROP);
                        rivBlank2g.setCornerRadius(10);
                        rivBlank2g.setBorderWidth(0.0F);
                        rivBlank2g.setBorderColor(Color.DKGRAY);
                        rivBlank2g.mutateBackground(true);
                        rivBlank2g.setImageDrawable(dg2);
                        rivBlank2g.setOval(true);
                        break;
                    case 3:
                        Drawable d3 = ResourcesCompat.getDrawable(getResources(), R.drawable.profile3, null);
                        rivBlank3 = new RoundedImageView(SoftPhoneApplication.getAppContext());
                        rivBlank3.setScaleType(ScaleType.CENTER_CROP);
                        rivBlank3.setCornerRadius(10);
                        rivBlank3.setBorderWidth(0.0F);
                        rivBlank3.setBorderColor(Color.DKGRAY);
                        rivBlank3.mutateBackground(true);
                        rivBlank3.setImageDrawable(d3);
                        rivBlank3.setOval(true);

                        Drawable dg3 = ResourcesCompat.getDrawable(getResources(), R.drawable.profile3g, null);
                        rivBlank3g = new RoundedImageView(SoftPhoneApplication.getAppContext());
                        rivBlank3g.setScaleType(ScaleType.CENTER_CROP);
                        rivBlank3g.setCornerRadius(10);
                        rivBlank3g.setBorderWidth(0.0F);
                        rivBlank3g.setBorderColor(Color.DKGRAY);
                        rivBlank3g.mutateBackground(true);
                        rivBlank3g.setImageDrawable(dg3);
                        rivBlank3g.setOval(true);
                        break;
                    case 4:
                        Drawable d4 = ResourcesCompat.getDrawable(getResources(), R.drawable.profile4, null);
                        rivBlank4 = new RoundedImageView(SoftPhoneApplication.getAppContext());
                        rivBlank4.setScaleType(ScaleType.CENTER_CROP);
                        rivBlank4.setCornerRadius(10);
                        rivBlank4.setBorderWidth(0.0F);
                        rivBlank4.setBorderColor(Color.DKGRAY);
                        rivBlank4.mutateBackground(true);
                        rivBlank4.setImageDrawable(d4);
                        rivBlank4.setOval(true);

                        Drawable dg4 = ResourcesCompat.getDrawable(getResources(), R.drawable.profile4g, null);
                        rivBlank4g = new RoundedImageView(SoftPhoneApplication.getAppContext());
                        rivBlank4g.setScaleType(ScaleType.CENTER_CROP);
                        rivBlank4g.setCornerRadius(10);
                        rivBlank4g.setBorderWidth(0.0F);
                        rivBlank4g.setBorderColor(Color.DKGRAY);
                        rivBlank4g.mutateBackground(true);
                        rivBlank4g.setImageDrawable(dg4);
                        rivBlank4g.setOval(true);
                        break;
                    case 5:
                        Drawable d5 = ResourcesCompat.getDrawable(getResources(), R.drawable.profile5, null);
                        rivBlank5 = new RoundedImageView(SoftPhoneApplication.getAppContext());
                        rivBlank5.setScaleType(ScaleType.CENTER_CROP);
                        rivBlank5.setCornerRadius(10);
                        rivBlank5.setBorderWidth(0.0F);
                        rivBlank5.setBorderColor(Color.DKGRAY);
                        rivBlank5.mutateBackground(true);
                        rivBlank5.setImageDrawable(d5);
                        rivBlank5.setOval(true);

                        Drawable dg5 = ResourcesCompat.getDrawable(getResources(), R.drawable.profile5g, null);
                        rivBlank5g = new RoundedImageView(SoftPhoneApplication.getAppContext());
                        rivBlank5g.setScaleType(ScaleType.CENTER_CROP);
                        rivBlank5g.setCornerRadius(10);
                        rivBlank5g.setBorderWidth(0.0F);
                        rivBlank5g.setBorderColor(Color.DKGRAY);
                        rivBlank5g.mutateBackground(true);
                        rivBlank5g.setImageDrawable(dg5);
                        rivBlank5g.setOval(true);
                        break;
                    default:
                        Drawable d6 = ResourcesCompat.getDrawable(getResources(), R.drawable.profile6, null);
                        rivBlank6 = new RoundedImageView(SoftPhoneApplication.getAppContext());
                        rivBlank6.setScaleType(ScaleType.CENTER_CROP);
                        rivBlank6.setCornerRadius(10);
                        rivBlank6.setBorderWidth(0.0F);
                        rivBlank6.setBorderColor(Color.DKGRAY);
                        rivBlank6.mutateBackground(true);
                        rivBlank6.setImageDrawable(d6);
                        rivBlank6.setOval(true);

                        Drawable dg6 = ResourcesCompat.getDrawable(getResources(), R.drawable.profile6g, null);
                        rivBlank6g = new RoundedImageView(SoftPhoneApplication.getAppContext());
                        rivBlank6g.setScaleType(ScaleType.CENTER_CROP);
                        rivBlank6g.setCornerRadius(10);
                        rivBlank6g.setBorderWidth(0.0F);
                        rivBlank6g.setBorderColor(Color.DKGRAY);
                        rivBlank6g.mutateBackground(true);
                        rivBlank6g.setImageDrawable(dg6);
                        rivBlank6g.setOval(true);
                        break;
                }
            }

            Drawable r = ResourcesCompat.getDrawable(getResources(), R.drawable.round, null);
            rivRound = new RoundedImageView(SoftPhoneApplication.getAppContext());
            rivRound.setScaleType(ScaleType.CENTER_CROP);
            rivRound.setCornerRadius(10);
            rivRound.setBorderWidth(0.0F);
            rivRound.setBorderColor(Color.DKGRAY);
            rivRound.mutateBackground(true);
            rivRound.setImageDrawable(r);
            rivRound.setOval(true);

            Drawable s = ResourcesCompat.getDrawable(getResources(), R.drawable.profiles, null);
            rivBlankS = new RoundedImageView(SoftPhoneApplication.getAppContext());
            rivBlankS.setScaleType(ScaleType.CENTER_CROP);
            rivBlankS.setCornerRadius(10);
            rivBlankS.setBorderWidth(0.0F);
            rivBlankS.setBorderColor(Color.DKGRAY);
            rivBlankS.mutateBackground(true);
            rivBlankS.setImageDrawable(s);
            rivBlankS.setOval(true);

            Drawable sg = ResourcesCompat.getDrawable(getResources(), R.drawable.profilesg, null);
            rivBlankSg = new RoundedImageView(SoftPhoneApplication.getAppContext());
            rivBlankSg.setScaleType(ScaleType.CENTER_CROP);
            rivBlankSg.setCornerRadius(10);
            rivBlankSg.setBorderWidth(0.0F);
            rivBlankSg.setBorderColor(Color.DKGRAY);
            rivBlankSg.mutateBackground(true);
            rivBlankSg.setImageDrawable(sg);
            rivBlankSg.setOval(true);
        }

        dbHelper = new SpeedDialHelper(this.context);
        database = dbHelper.getWritableDatabase();

        if (! bWebView) {
            if (iConnectionState == 2 || iConnectionState == 4) {
            }
            else {
                // The listener is only attached when the main layout is present; state 2 and 4
                // layouts are skipped.
                final View mainLayout = findViewById(R.id.mainLayout);

                if (mainLayout != null) {
                    mainLayout.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
                        Rect r = new Rect();
                        mainLayout.getWindowVisibleDisplayFrame(r);
                        int screenHeight = mainLayout.getRootView().getHeight();

                        // The soft keyboard counts as open when the hidden part of the window is
                        // more than 15% of the root height. For example, a root of 2000 px with a
                        // visible bottom of 1400 px hides 600 px, which is more than 300 px.
                        int keypadHeight = screenHeight - r.bottom;

                        bKeyboardOpened = keypadHeight > screenHeight * 0.15;
                    });
                }
            }
        }

        // The formatter follows the country of the default locale. If creating it fails, aytf
        // stays null and callers must allow for that.
        if (this.aytf == null) {
            try {
                PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                this.aytf = phoneUtil.getAsYouTypeFormatter(Locale.getDefault().getCountry());
            } catch (Throwable th) {
                if (SoftPhoneApplication.bLog) Log.e("SoftPhoneActivity", "ayft fail");
                DBG_LOG("ayft fail");
            }
        }

        // Callbacks run on the main executor, so the toasts and the bUnlocked update happen on the
        // UI thread.
        executor = ContextCompat.getMainExecutor(this);

        biometricPrompt = new BiometricPrompt(SoftPhoneActivity.this,
                executor, new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);
                Toast.makeText(getApplicationContext(),
                        getResources().getString(R.string.authenErr) + ": " + errString, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onAuthenticationSucceeded(
                    @NonNull BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);
                Toast.makeText(getApplicationContext(),
                        getResources().getString(R.string.authenSuccess), Toast.LENGTH_SHORT).show();

                // Only a successful authentication sets the static unlock flag; errors and failed
                // attempts show a toast and leave it unchanged.
                bUnlocked = true;
            }

            @Override
            public void onAuthenticationFailed() {
                super.onAuthenticationFailed();
                Toast.makeText(getApplicationContext(),
                        getResources().getString(R.string.authenFail), Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static ArrayList<RecentCall> recentActivityCalls = null;
    public static ArrayList<grpDevices> grpdevices = null;
    public static ArrayList<grpMembers> grpmembers = null;
    public static ArrayList<RecentCall> recentLoadedCalls = null;

    public static int displayHeight = 0;

    public static Handler mHandler;
    public static CommandBuffer commandBuffer;

    /**
     * -1 means no display or layout has been recorded yet; the layout checks compare against these
     * to avoid setting the same content view twice.
     */
    public static int iLastDisplay = -1;
    public static int iLastView = -1;
    private SensorManager mSensorManager;
    private Sensor mProximity;
    public static boolean bSamsung = false;

    public static int iPagerPrimaryPosition = 0;

    private static SQLiteDatabase database;

    public static boolean bStartupRecents = false;

    public static String sDialStr = null;

    public static boolean bLoudspeaker = false;

    private static boolean bKeyboardOpened;

    /**
     * Number of instances that have reached full initialization in this process.
     */
    private static int iInstances = 0;
    private static boolean bWebView = false;

    /**
     * Highest avatar index built in onCreate; indices 0 to rivNum are created.
     */
    public static int rivNum = 6;
    public static RoundedImageView rivBlank0;
    public static RoundedImageView rivBlank1;
    public static RoundedImageView rivBlank2;
    public static RoundedImageView rivBlank3;
    public static RoundedImageView rivBlank4;
    public static RoundedImageView rivBlank5;
    public static RoundedImageView rivBlank6;
    public static RoundedImageView rivBlank0g;
    public static RoundedImageView rivBlank1g;
    public static RoundedImageView rivBlank2g;
    public static RoundedImageView rivBlank3g;
    public static RoundedImageView rivBlank4g;
    public static RoundedImageView rivBlank5g;
    public static RoundedImageView rivBlank6g;

    public static RoundedImageView rivRound;
    public static RoundedImageView rivBlankS;
    public static RoundedImageView rivBlankSg;

    private static SpeedDialHelper dbHelper;

    private static GestureDetector gestureDetector;

}
