package com.elronix.softphonelib;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.SensorEventListener;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.GestureDetector;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.Button;
import android.widget.ProgressBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import dialog.SoftphoneDialog;
import java.util.TimerTask;

public class SoftPhoneActivity extends AppCompatActivity implements GestureDetector.OnGestureListener,
                                                                    SensorEventListener, View.OnClickListener,
                                                                    View.OnLongClickListener,
                                                                    SwipeRefreshLayout.OnRefreshListener {

    public static         Handler     mHandler             = null;
    public static         int         iLastDisplay         = -1;
    public static         int         iPagerPrimaryPosition = 0;
    public static         TimerTask   timerTask1        = null;
    private static        TimerTask   timerTask5        = null;
    private static        TimerTask   timerTask6        = null;
    public static         TimerTask   timerTask11       = null;
    static ViewPagerAdapter vAdapter = null;

    public static  String      sGenerator       = null;
    /**
     * 1 means a generator was read, 4 means "app-action" was seen, and 5 means all permissions
     * were granted after that.
     */
    public static  int         iConnectionState = 0;
    public static  String      sessionUrl       = null;
    public static  AppStates   apps             = null;

    private Context                context;

    private static boolean bWebView = false;

    private SoftPhoneApplication app = null;
    /**
     * This holds the current instance for static tasks and the JavaScript interface.
     */
    public static SoftPhoneActivity softphoneActivity = null;

    public static PowerManager.WakeLock wakeWl = null;
    public static PowerManager.WakeLock wake2Wl = null;

    class MyJavaScriptInterface {
        @JavascriptInterface
        public void showHTML(String html) {
            String   str;
            String[] locations;

            // With no session URL yet, the page is read for the generator. Once the URL is set, it
            // is scanned line by line for the "app-action" marker.
            if (sessionUrl == null) {
                // Take the generator from the content of the "data" div
                int i = html.indexOf("id=\"data\">");
                if (i != -1) {
                    str = html;
                    // The marker `id="data">` is 10 characters long, so this moves i to the first
                    // character of the div's content.
                    i += 10;
                    int j = str.indexOf("</div>", i);

                    // The content must be longer than 20 characters, or no generator is taken and
                    // the state stays as it was. For example, if the marker starts at 100, the
                    // content starts at 110 and the closing div must sit past 130.
                    if ((j != -1) && (j > (i + 20))) {
                        sGenerator = html.substring(i, j);
                        iConnectionState = 1;
                    }
                }
            }
            else {
                str = html;
                locations = str.split("\\n");

                // The loop does not stop at the first match, so every line that contains
                // "app-action" repeats the whole block.
                for (int i = 0; i < locations.length; i++) {
                    if (locations[i].contains("app-action") && (app != null)) {
                        SoftPhoneApplication.bCheckGroups = true;
                        SoftPhoneApplication.bCheckSettings = true;
                        app.setIpAddr1(SoftphoneDialog.sUrl);
                        app.setRegName(SoftphoneDialog.sUser);
                        app.setRegPin(SoftphoneDialog.sPin);
                        app.setPbxName2("");
                        bWebView = false;
                        // State 4 is set before the permission checks and stays 4 while any
                        // request is outstanding. Only the branch where every permission is
                        // already granted moves it to 5.
                        iConnectionState = 4;
                        // Permissions are asked for one at a time, in a fixed order: contacts,
                        // microphone, phone state, then notifications. Each request code (1005 to
                        // 1008) is handed back with the result, which tells which permission was
                        // answered.
                        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(softphoneActivity,
                                    new String[]{Manifest.permission.READ_CONTACTS},
                                    1005);
                        }
                        else
                        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(softphoneActivity,
                                    new String[]{Manifest.permission.RECORD_AUDIO},
                                    1006);
                        }
                        else if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(softphoneActivity,
                                    new String[]{Manifest.permission.READ_PHONE_STATE},
                                    1007);
                        }
                        else
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                                && ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(softphoneActivity,
                                    new String[]{Manifest.permission.POST_NOTIFICATIONS},
                                    1008);
                        }
                        else {
                            iConnectionState = 5;
                            changeDisplay(-1);
                            // Call and SIM state are copied, and handletimein runs, only when a
                            // telephony manager exists.
                            if (SoftPhoneApplication.telephonyManager != null) {
                                // Map the telephony state: off-hook -> 1, ringing -> 2, otherwise 0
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
                                if (SoftPhoneApplication.softphoneAppDialog != null) SoftPhoneApplication.softphoneAppDialog.handletimein();
                            }
                        }
                    }
                }
            }
        }
    }

    private class SearchWatcher implements TextWatcher {

        @Override
        public void afterTextChanged(Editable mSearch) {
            String search = mSearch.toString();
            // Search text filters contacts on page 2 and users on page 3, and is ignored on every
            // other page.
            if (iPagerPrimaryPosition == 2)
            {
                updateContacts(search);
            }
            else
            if (iPagerPrimaryPosition == 3)
            {
                updateUsers(search);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
        }

        @Override
        public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
        }
    }

    private class TimerTask1 extends TimerTask {

        @Override
        public void run() {

            // run may be called off the UI thread, so views are touched only through
            // runOnUiThread.
            runOnUiThread(() -> {
                doDisplay(true);

                // The users-change flag is cleared only once the adapter exists. Until then the
                // task re-posts itself every 500 ms.
                if (SoftphoneDialog.bUsersChange) {
                    if (vAdapter != null) {
                        SoftphoneDialog.bUsersChange = false;
                        ViewPagerAdapter.bRefreshUsers = true;
                        vAdapter.notifyDataSetChanged();
                    } else if (mHandler != null && timerTask1 != null) {
                        // Removing any pending copy first keeps at most one post of this task
                        // queued.
                        mHandler.removeCallbacks(timerTask1);
                        mHandler.postDelayed(timerTask1, 500);
                    }
                }

            });
        }
    }

    private class TimerTask4 extends TimerTask {

        @Override
        public void run() {

            runOnUiThread(() -> timerChangeDisplay());
        }
    }

    private class TimerTask11 extends TimerTask {

        @Override
        public void run() {

            runOnUiThread(() -> {
                // The heartbeat count is reset to 15 and the heartbeat lock released before
                // settings are opened.
                SoftphoneDialog.iHeartBeatCount = 15;
                SoftphoneDialog.bHeartBeatLock  = false;

                if (SoftPhoneApplication.bCheckSettings || SoftPhoneApplication.bCheckGroups) {
                    // Settings or groups still being checked, try again shortly
                    if ((mHandler != null) && (timerTask11 != null)) {
                        // Removing any pending copy first keeps a single retry queued, 300 ms
                        // apart, until both checks finish.
                        mHandler.removeCallbacks(timerTask11);
                        mHandler.postDelayed(timerTask11, 300);
                    }
                } else {
                    ProgressBar progress = null;
                    // Only pager pages 0 to 3 have a progress bar. Any other page hides nothing.
                    switch (iPagerPrimaryPosition) {
                        case 0:
                            progress = softphoneActivity.findViewById(R.id.progressBar0);
                            break;
                        case 1:
                            progress = softphoneActivity.findViewById(R.id.progressBar1);
                            break;
                        case 2:
                            progress = softphoneActivity.findViewById(R.id.progressBar2);
                            break;
                        case 3:
                            progress = softphoneActivity.findViewById(R.id.progressBar3);
                            break;
                    }
                    if (progress != null) progress.setVisibility(View.GONE);
                    // A null group mode number opens the plain preferences screen, otherwise the
                    // group one. Both use request code 101.
                    if (SoftphoneDialog.sGroupModeNumber == null) {
                        Intent intent = new Intent(context, PrefActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivityForResult(intent, 101);
                    } else {
                        Intent intent = new Intent(context, GrpPrefActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivityForResult(intent, 101);
                    }
                }
            });
        }
    }

    private class TimerTask2 extends TimerTask {

        @Override
        public void run() {

            // The steps run in a fixed order: release the keyguard, release the three wake locks,
            // stop the phone service, then finish the activity.
            if (SoftPhoneApplication.bLog || SoftPhoneApplication.bLog3) Log.e("SoftPhoneActivity", "TIMER2");
            breakKeyguard(0);
            if (SoftPhoneApplication.powerWl != null) {
                // A failed release is caught so the remaining locks are still released. The
                // reference is cleared either way, so a later pass will not release it again.
                try {
                    SoftPhoneApplication.powerWl.release();
                } catch (Throwable th) {
                    if (SoftPhoneApplication.bLog) Log.e("SoftPhoneActivity", "Release powerup wakelock exception");
                    DBG_LOG("Release powerup wakelock exception");
                }
                SoftPhoneApplication.powerWl = null;
                if (SoftPhoneApplication.bLog) Log.e("SoftPhoneActivity", Build.MANUFACTURER +" (" + Build.MODEL + ")");
                if (SoftPhoneApplication.bLog) Log.e("SoftPhoneActivity", "Release powerWl timer 2");
                DBG_LOG(Build.MANUFACTURER +" (" + Build.MODEL + ")");
                DBG_LOG("Release powerWl timer 2");
            }
            if (wakeWl != null) {
                try {
                    wakeWl.release();
                } catch (Throwable th) {
                    if (SoftPhoneApplication.bLog) Log.e("SoftPhoneActivity", "Release wakelock exception");
                    DBG_LOG("Release wakelock exception");
                }
                wakeWl = null;
                if (SoftPhoneApplication.bLog) Log.e("SoftPhoneActivity", "Release wakelock timer 2");
                DBG_LOG("Release wakelock timer 2");
            }
            if (wake2Wl != null) {
                try {
                    wake2Wl.release();
                } catch (Throwable th) {
                    if (SoftPhoneApplication.bLog) Log.e("SoftPhoneActivity", "Release wakelock2 exception");
                    DBG_LOG("Release wakelock2 exception");
                }
                wake2Wl = null;
                if (SoftPhoneApplication.bLog) Log.e("SoftPhoneActivity", "Release wakelock2 timer 2");
                DBG_LOG("Release wakelock2 timer 2");
            }
            SoftPhoneApplication.getAppContext().stopPhoneService();
            finish();
        }
    }

    private class TimerTask3 extends TimerTask {

        @Override
        public void run() {
            // Any of these guards aborts the timeout with the wake locks still held: ringing, a
            // failed state check, a focused screen or an active call.
            if (SoftPhoneApplication.bRinging) {
                if (SoftPhoneApplication.bLog) Log.e("SoftPhoneActivity", "TIMER3 fail bRing");
                DBG_LOG("TIMER3 fail bRing");
                return;
            }
            if ((apps != null) && (!apps.GetAllStates(-1, 0))) {
                if (SoftPhoneApplication.bLog) Log.e("SoftPhoneActivity", "TIMER3 fail state");
                DBG_LOG("TIMER3 fail state");
                return;
            }
            if (SoftPhoneApplication.bSoftActFocus || SoftPhoneApplication.bMessagesFocus
                    || SoftPhoneApplication.bContactsFocus || SoftPhoneApplication.bDetailsFocus
                    || SoftPhoneApplication.bPrefsFocus || SoftPhoneApplication.bDivFocus
                    || SoftphoneDialog.bCallActive) {
                if (SoftPhoneApplication.bLog) Log.e("SoftPhoneActivity", "TIMER3 fail focus");
                DBG_LOG("TIMER3 fail focus");
                return;
            }
            if (SoftPhoneApplication.bLog || SoftPhoneApplication.bLog3) Log.e("SoftPhoneActivity", "TIMER3");
            DBG_LOG("TIMER3");

            // The dialog is told about the timeout before the keyguard and wake locks are
            // released.
            if (SoftPhoneApplication.softphoneAppDialog != null) SoftPhoneApplication.softphoneAppDialog.handletimeout();

            breakKeyguard(0);
            if (SoftPhoneApplication.powerWl != null) {
                try {
                    SoftPhoneApplication.powerWl.release();
                } catch (Throwable th) {
                    if (SoftPhoneApplication.bLog) Log.e("SoftPhoneActivity", "Release powerup wakelock exception");
                    DBG_LOG("Release powerup wakelock exception");
                }
                SoftPhoneApplication.powerWl = null;
                if (SoftPhoneApplication.bLog) Log.e("SoftPhoneActivity", Build.MANUFACTURER +" (" + Build.MODEL + ")");
                if (SoftPhoneApplication.bLog) Log.e("SoftPhoneActivity", "Release powerWl timer 2");
                DBG_LOG(Build.MANUFACTURER +" (" + Build.MODEL + ")");
                DBG_LOG("Release powerWl timer 2");
            }
            if (wakeWl != null) {
                try {
                    wakeWl.release();
                } catch (Throwable th) {
                    if (SoftPhoneApplication.bLog) Log.e("SoftPhoneActivity", "Release wakelock exception");
                    DBG_LOG("Release wakelock exception");
                }
                wakeWl = null;
                if (SoftPhoneApplication.bLog) Log.e("SoftPhoneActivity", "Release wakelock timer 2");
                DBG_LOG("Release wakelock timer 2");
            }
            if (wake2Wl != null) {
                try {
                    wake2Wl.release();
                } catch (Throwable th) {
                    if (SoftPhoneApplication.bLog) Log.e("SoftPhoneActivity", "Release wakelock2 exception");
                    DBG_LOG("Release wakelock2 exception");
                }
                wake2Wl = null;
                if (SoftPhoneApplication.bLog) Log.e("SoftPhoneActivity", "Release wakelock2 timer 2");
                DBG_LOG("Release wakelock2 timer 2");
            }
        }
    }

    /**
     * This class is static, so it reaches the activity only through the static softphoneActivity
     * reference, and does nothing if that is null.
     */
    private static class TimerTask5 extends TimerTask {

        @Override
        public void run() {

            if (softphoneActivity != null) {
                if (iPagerPrimaryPosition == 2)
                {
                    // A null search text is passed to refresh the list without a filter.
                    softphoneActivity.updateContacts(null);
                }
                else
                if (iPagerPrimaryPosition == 3)
                {
                    softphoneActivity.updateUsers(null);
                }
            }
            // The field is cleared once the task has run, so a new one can be scheduled.
            timerTask5 = null;
        }
    }

    private class TimerTask6 extends TimerTask {

        @Override
        public void run() {
            // The task drops its own pending post and reference first. A new instance is created
            // only when the chain continues.
            if (timerTask6 != null) {
                mHandler.removeCallbacks(timerTask6);
                timerTask6 = null;
            }
            // A voicemail call stops the chain. So does any layout other than the active or blank
            // call screens.
            if (SoftphoneDialog.bVoicemailCall) return;
            if (iLastDisplay == R.layout.call_active || iLastDisplay == R.layout.call_active_x2) {
                // Blank the call screen and keep checking every 10 seconds
                changeDisplay(R.layout.call_blank);
                // While the call screen shows, it is blanked, and a fresh task checks again 10
                // seconds later.
                timerTask6 = new TimerTask6();
                mHandler.postDelayed(timerTask6, 10000);
            }
            else
            if (iLastDisplay == R.layout.call_blank) {
                // On the blank screen, only the unblanker button is dimmed and no further check is
                // scheduled.
                if (softphoneActivity != null) {
                    softphoneActivity.runOnUiThread(() -> {
                        Button h = (Button) findViewById(R.id.unblanker);
                        if (h != null) h.setBackground(getResources().getDrawable(R.drawable.point_icon_dim));
                    });
                }
            }
        }
    }

    private class TimerTask7 extends TimerTask {

        @Override
        public void run() {
            changeDisplay(R.layout.exiting);
        }
    }
}
