package com.elronix.softphonelib;

import android.Manifest;
import android.content.pm.PackageManager;
import android.hardware.SensorEventListener;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.View;
import android.widget.Button;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import dialog.SoftphoneDialog;
import java.util.TimerTask;

public class SoftPhoneActivity extends AppCompatActivity
       implements
        GestureDetector.OnGestureListener,
        SensorEventListener,
        View.OnClickListener,
        View.OnLongClickListener,
        SwipeRefreshLayout.OnRefreshListener {

    // Current State
    public static int iConnectionState = 0;
    /**
     * The permission handler uses this static instance to find views and to act as their click
     * listener, so it must be set before any result arrives.
     */
    public static SoftPhoneActivity softphoneActivity = null;
    public static int iPagerPrimaryPosition;
    /**
     * This holds the layout resource id of the current content view, with -1 before any is set.
     * Comparing against it keeps the same layout from being inflated again.
     */
    public static int iLastView = -1;
    public static Handler mHandler;
    private static TimerTask timerTask2;

    /**
     * Pull-to-refresh only raises flags for other code to act on; the spinner is cleared on a
     * fixed 2000 ms delay, not when the data actually arrives.
     */
    @Override
    public void onRefresh() {
        // Page 1 refreshes missed calls and page 0 refreshes chats, but page 0 does so only when
        // chat support is on. Any other page leaves the spinner running.
        if (iPagerPrimaryPosition == 1) { // missed calls page
            // indicate we need to refresh the data
            SoftPhoneApplication.bCheckMissedCalls = true;
            // Stop Refresh Animation
            new Handler().postDelayed(() -> {
                // The lookup can return null when the current content view has no such layout, so
                // the null check guards the posted callback.
                SwipeRefreshLayout pullmissedcalls = findViewById(R.id.swiperefresh);
                if (pullmissedcalls != null)
                    pullmissedcalls.setRefreshing(false);
            }, 2000);
        } else if (iPagerPrimaryPosition == 0 && SoftPhoneApplication.bChatSupport) { // refresh Conversation Dialogs
            // Resetting the member counter to 0 together with both load flags makes the chat list
            // reload from scratch.
            SoftphoneDialog.bLoadChatCount = true;
            SoftphoneDialog.bLoadChat = true;
            SoftphoneDialog.iLoadChatMembers = 0;
            // Stop Refresh Animation
            new Handler().postDelayed(() -> {
                SwipeRefreshLayout pullchats = findViewById(R.id.swiperefresh2);
                if (pullchats != null)
                    pullchats.setRefreshing(false);
            }, 2000);
        }
    }


    /**
     * Permissions are requested in a fixed chain: contacts, then audio, then phone state, then
     * notifications on API 33+. Codes 100x mark a first request and 200x mark the repeat after a
     * denial without rationale.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (SoftPhoneApplication.bLog) {
            switch (requestCode) {
                case 1005:
                    DBG_LOG("perm CONTACTS_REQ1");
                    Log.e("SoftPhoneActivity","perm CONTACTS_REQ1");
                    break;
                case 1006:
                    DBG_LOG("perm AUDIO_REQ1");
                    Log.e("SoftPhoneActivity","perm AUDIO_REQ1");
                    break;
                case 1007:
                    DBG_LOG("perm PHONE_REQ1");
                    Log.e("SoftPhoneActivity","perm PHONE_REQ1");
                    break;
                case 1008: //Android 13
                    DBG_LOG("perm NOTIFY_REQ1");
                    Log.e("SoftPhoneActivity","perm NOTIFY_REQ1");
                    break;
                case 2005:
                    DBG_LOG("perm CONTACTS_REQ2");
                    Log.e("SoftPhoneActivity","perm CONTACTS_REQ2");
                    break;
                case 2006:
                    DBG_LOG("perm AUDIO_REQ2");
                    Log.e("SoftPhoneActivity","perm AUDIO_REQ2");
                    break;
                case 2007:
                    DBG_LOG("perm PHONE_REQ2");
                    Log.e("SoftPhoneActivity","perm PHONE_REQ2");
                    break;
                case 2008:
                    DBG_LOG("perm NOTIFY_REQ2");
                    Log.e("SoftPhoneActivity","perm NOTIFY_REQ2");
                    break;
                default:
                    DBG_LOG("perm Unknown "+requestCode);
                    Log.e("SoftPhoneActivity","perm Unknown "+requestCode);
                    break;
            }
        }
        // Every grant checks the rest of the chain in the same order, so the keypad appears only
        // once all of them are held, whichever step granted last.
        switch (requestCode) {
            case 1005:
            case 2005:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The chain continues with the first permission still missing, not strictly
                    // the next one, so steps already granted are skipped.
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, 1006);
                    } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, 1007);
                    } else if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                        // POST_NOTIFICATIONS is requested only on API 33 and up, so on older
                        // devices the chain ends after phone state.
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1008);
                    } else {
                        // State 5 is set only on the path where every permission in the chain is
                        // held.
                        iConnectionState = 5;
                        if (iLastView != R.layout.white_main_keypad) {
                            setContentView(R.layout.white_main_keypad);
                            iLastView = R.layout.white_main_keypad;
                        }
                        setMainViewElements(false);
                    }
                    return;
                } else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    // now, you have two options
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CONTACTS)) {
                        //denied
                        if (iLastView != R.layout.permissions) {
                            setContentView(R.layout.permissions);
                            iLastView = R.layout.permissions;
                        }
                        // This relies on the permissions layout just set containing exitButton.
                        Button exit = softphoneActivity.findViewById(R.id.exitButton);
                        exit.setOnClickListener(softphoneActivity);
                        // Removing the callback before posting keeps only one pending run of
                        // timerTask2; the posting is skipped if either the handler or the task is
                        // null.
                        if (mHandler != null && timerTask2 != null) {
                            mHandler.removeCallbacks(timerTask2);
                            mHandler.postDelayed(timerTask2, 30000);
                        }
                        return;
                    }
                    //set to never ask again
                    if (requestCode == 1005) {
                        // A denial with no rationale on the first request is asked once more under
                        // the 200x code. If that is denied too, the code drops through to the
                        // settings screen.
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS}, 2005);
                        return;
                    }
                }
                // Reaching this break means a 200x denial, or an empty grantResults from a
                // cancelled request. Both end on the settings screen below.
                break;
            case 1006:
            case 2006:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                      if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, 1007);
                    } else if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                      ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1008);
                    } else {
                        iConnectionState = 5;
                        if (iLastView != R.layout.white_main_keypad) {
                            setContentView(R.layout.white_main_keypad);
                            iLastView = R.layout.white_main_keypad;
                        }
                        setMainViewElements(false);
                    }
                    return;
                } else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    // now, you have two options
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO)) {
                        //denied
                        if (iLastView != R.layout.permissions) {
                            setContentView(R.layout.permissions);
                            iLastView = R.layout.permissions;
                        }
                        Button exit = softphoneActivity.findViewById(R.id.exitButton);
                        exit.setOnClickListener(softphoneActivity);
                        if (mHandler != null && timerTask2 != null) {
                            mHandler.removeCallbacks(timerTask2);
                            mHandler.postDelayed(timerTask2, 30000);
                        }
                        return;
                    }
                    //set to never ask again
                    if (requestCode == 1006) {
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, 2006);
                        return;
                    }
                }
                break;
            case 1007:
            case 2007:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1008);
                    } else {
                        iConnectionState = 5;
                        if (iLastView != R.layout.white_main_keypad) {
                            setContentView(R.layout.white_main_keypad);
                            iLastView = R.layout.white_main_keypad;
                        }
                        setMainViewElements(false);
                    }
                    return;
                } else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    // now, you have two options
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE)) {

                        //denied
                        if (iLastView != R.layout.permissions) {
                            setContentView(R.layout.permissions);
                            iLastView = R.layout.permissions;
                        }
                        Button exit = softphoneActivity.findViewById(R.id.exitButton);
                        exit.setOnClickListener(softphoneActivity);
                        if (mHandler != null && timerTask2 != null) {
                            mHandler.removeCallbacks(timerTask2);
                            mHandler.postDelayed(timerTask2, 30000);
                        }
                        return;
                    }
                    //set to never ask again
                    if (requestCode == 1007) {
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, 2007);
                        return;
                    }
                }
                break;
            case 1008:
            case 2008:
                // Notifications are the last link, so a grant here goes straight to the keypad.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        iConnectionState = 5;
                        if (iLastView != R.layout.white_main_keypad) {
                            setContentView(R.layout.white_main_keypad);
                            iLastView = R.layout.white_main_keypad;
                        }
                        setMainViewElements(false);
                        return;
                } else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    // now, you have two options
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.POST_NOTIFICATIONS)) {

                        //denied
                        if (iLastView != R.layout.permissions) {
                            setContentView(R.layout.permissions);
                            iLastView = R.layout.permissions;
                        }
                        Button exit = softphoneActivity.findViewById(R.id.exitButton);
                        exit.setOnClickListener(softphoneActivity);
                        if (mHandler != null && timerTask2 != null) {
                            mHandler.removeCallbacks(timerTask2);
                            mHandler.postDelayed(timerTask2, 30000);
                        }
                        return;
                    }
                    //set to never ask again
                    if (requestCode == 1008) {
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 2008);
                        return;
                    }
                }
                break;
            // An unknown request code skips the screens and reruns timerTask2 after only 500 ms.
            default:
                if (SoftPhoneApplication.bLog) Log.e("SoftPhoneActivity","Invalid Permission Code in onRequestPermissionsResult");
                DBG_LOG("Invalid Permission Code in onRequestPermissionsResult");
                if (mHandler != null && timerTask2 != null) {
                    mHandler.removeCallbacks(timerTask2);
                    mHandler.postDelayed(timerTask2, 500);
                }
                return;
        }
        // permission refused for good: send the user to the settings
        if (iLastView != R.layout.permissions2) {
            // Here the permission can no longer be requested from the app, so this layout offers a
            // button for the settings screen.
            setContentView(R.layout.permissions2);
            iLastView = R.layout.permissions2;
        }
        // The variable is named exit, but it holds the settings button of permissions2.
        Button exit = softphoneActivity.findViewById(R.id.settingsButton);
        exit.setOnClickListener(softphoneActivity);
        if (mHandler != null && timerTask2 != null) {
            mHandler.removeCallbacks(timerTask2);
            mHandler.postDelayed(timerTask2, 30000);
        }
    }
}
