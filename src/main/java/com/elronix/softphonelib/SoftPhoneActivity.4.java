package com.elronix.softphonelib;
import android.content.Context;
import android.hardware.SensorEventListener;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import dialog.SoftphoneDialog;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.TimerTask;

/**
 * Activity that turns key presses into two-byte commands passed to sendApiCommand. Most of its
 * state is static and shared by every instance.
 */
public class SoftPhoneActivity extends AppCompatActivity implements GestureDetector.OnGestureListener, SensorEventListener,
        View.OnClickListener, View.OnLongClickListener,
        SwipeRefreshLayout.OnRefreshListener {

    public static Handler mHandler = null;
    public static TimerTask timerTask11 = null;

    public static int iPagerPrimaryPosition = 0;
    static ViewPagerAdapter vAdapter = null;

    public static String sFavouriteLookupKey = null;
    public static String sRecentLookupKey = null;
    public static String sContactLookupKey = null;
    public static String sUsersLookupKey = null;

    public static boolean bNormalExit = false;
    private static boolean bAccountSettingActive = false;
    private static boolean bRefreshPosition = true;

    public static TimerTask timerTask20 = null;
    private static TimerTask timerTask2 = null;
    private static TimerTask timerTask6 = null;
    public static int iLastDisplay = -1;
    public static String linestr2a = "...";
    public static String linestr2b = "";
    public static int iConnectionState = 0;

    public static AppStates apps = null;
    public static BufferedWriter recvlogfileAct = null;
    public static File lfpAct = null;

    public static SoftPhoneActivity softphoneActivity = null;

    private static WebView myWebView = null;


    /**
     * softphone api
     */
    static SoftphoneApi softphoneApiDialog;
    private Context context;
    long lTime0;

    /**
     * Wraps an action code as a two-byte command message, with 'c' followed by the code.
     */
    public class SoftphoneApi {
        void doCommand(int iaction) {
            context.getPackageManager();
            if (SoftPhoneApplication.bLog2)
                Log.e("SoftPhoneActivity", "doCommand " + iaction);

            // put the command into the queue
            byte[] qq = new byte[2];
            qq[0] = 'c';                            // c is command
            // The action code is narrowed to one byte, so only its low 8 bits are sent. Codes
            // above 127 arrive as negative byte values, and codes above 255 wrap around.
            qq[1] = (byte) iaction;
            sendApiCommand(qq);
        }
    }


    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean bProcessed = false;

        ProgressBar refreshProgressBar = null;

        switch (keyCode) {
            case KeyEvent.KEYCODE_1:
                bProcessed = true;
                softphoneApiDialog.doCommand(1);
                break;
            case KeyEvent.KEYCODE_2:
                bProcessed = true;
                softphoneApiDialog.doCommand(2);
                break;
            case KeyEvent.KEYCODE_3:
                bProcessed = true;
                softphoneApiDialog.doCommand(3);
                break;
            case KeyEvent.KEYCODE_4:
                bProcessed = true;
                softphoneApiDialog.doCommand(4);
                break;
            case KeyEvent.KEYCODE_5:
                bProcessed = true;
                softphoneApiDialog.doCommand(5);
                break;
            case KeyEvent.KEYCODE_6:
                bProcessed = true;
                softphoneApiDialog.doCommand(6);
                break;
            case KeyEvent.KEYCODE_7:
                bProcessed = true;
                softphoneApiDialog.doCommand(7);
                break;
            case KeyEvent.KEYCODE_8:
                bProcessed = true;
                softphoneApiDialog.doCommand(8);
                break;
            case KeyEvent.KEYCODE_9:
                bProcessed = true;
                softphoneApiDialog.doCommand(9);
                break;
            case KeyEvent.KEYCODE_0:
                bProcessed = true;
                // The digit 0 maps to command 10 so that 1 to 9 keep their own values. Star and
                // pound follow as 11 and 12.
                softphoneApiDialog.doCommand(10);
                break;
            case KeyEvent.KEYCODE_STAR:
                bProcessed = true;
                softphoneApiDialog.doCommand(11);
                break;
            case KeyEvent.KEYCODE_POUND:
                bProcessed = true;
                softphoneApiDialog.doCommand(12);
                break;

            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_DEL:
                // Consuming these keys keeps the default handler from acting on them.
                bProcessed = true;                          // consumed without a command
                break;
            case KeyEvent.KEYCODE_DPAD_UP:
                bProcessed = true;
                softphoneApiDialog.doCommand(14);            // call disconnect
                break;

            case KeyEvent.KEYCODE_DPAD_DOWN:
                bProcessed = true;
                softphoneApiDialog.doCommand(17);            // answer
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                bProcessed = true;
                break;

            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_POWER:
                // Outside ringing these keys stay unconsumed, so the system volume and power
                // handling still applies.
                if (SoftPhoneApplication.bRinging) {
                    bProcessed = true;                      // only consumed while ringing
                    if (SoftPhoneApplication.softphoneAppDialog.mediaPlayer != null) {
                        try {
                            // The semaphore is held across stop, release and clearing the field so
                            // the player is not used while it is being torn down. If acquire is
                            // interrupted, the player is left running, but vibration is still
                            // cancelled below.
                            SoftPhoneApplication.softphoneAppDialog.mediasem.acquire();
                            SoftPhoneApplication.softphoneAppDialog.mediaPlayer.stop();                // stop ringing if up or down is pressed during ringing
                            SoftPhoneApplication.softphoneAppDialog.mediaPlayer.release();
                            SoftPhoneApplication.softphoneAppDialog.mediaPlayer = null;
                            SoftPhoneApplication.softphoneAppDialog.mediasem.release();
                        } catch (InterruptedException e) {
                            if (SoftPhoneApplication.bLog)
                                Log.e("SoftPhoneActivity", "Key2 exception");
                        }
                    }
                    if (SoftphoneDialog.vibrateManager != null)
                        SoftphoneDialog.vibrateManager.cancel();
                }
                break;

            case KeyEvent.KEYCODE_HEADSETHOOK: {
                // Elapsed time since lTime0, converted from nanoseconds to milliseconds. For
                // example, 300,000,000 ns gives 300 ms, which is over 225 and is sent as a long
                // press (1).
                int timediff = (int) ((System.nanoTime() - lTime0) / 1000000);
                byte[] qq = new byte[2];
                // Hook messages use 'b' as the type byte. The second byte is 1 for a long press
                // and 0 for a short one.
                qq[0] = 'b';
                if (timediff > 225)                         // long press
                    qq[1] = (byte) 1;
                else
                    qq[1] = (byte) 0;
                sendApiCommand(qq);
                bProcessed = true;
            }
            break;
            case KeyEvent.KEYCODE_BACK:                    //back key
                bProcessed = true;

                // On the keypad, stats and waiting screens, back resets the display and tells the
                // current page's fragment to return. The adapter is then notified to rebuild its
                // pages.
                if (iLastDisplay == R.layout.phone_keypada || iLastDisplay == R.layout.call_stats
                        || iLastDisplay == R.layout.calling_waiting) {
                    changeDisplay(-1);

                    if (iPagerPrimaryPosition == 0) {
                        if (SoftPhoneApplication.bChatSupport) {
                            ChatListFragment.bReturn = true;
                            if (vAdapter != null)
                                vAdapter.notifyDataSetChanged();        // back off all programmatically created screens
                        } else {
                            sFavouriteLookupKey = null;
                            FavouriteListFragment.bReturn = true;
                            if (vAdapter != null)
                                vAdapter.notifyDataSetChanged();        // back off all programmatically created screens
                        }
                    } else if (iPagerPrimaryPosition == 1) {
                        sRecentLookupKey = null;
                        RecentListFragment.bReturn = true;
                        if (vAdapter != null)
                            vAdapter.notifyDataSetChanged();        // back off all programmatically created screens
                    } else if (iPagerPrimaryPosition == 2) {
                        bRefreshPosition = true;
                        sContactLookupKey = null;
                        ContactListFragment.bReturn = true;
                        if (vAdapter != null)
                            vAdapter.notifyDataSetChanged();        // back off all programmatically created screens
                    } else if (iPagerPrimaryPosition == 3) {
                        sUsersLookupKey = null;
                        bRefreshPosition = true;
                        UsersListFragment.bReturn = true;
                        if (vAdapter != null)
                            vAdapter.notifyDataSetChanged();        // back off all programmatically created screens
                    }
                } else if (iPagerPrimaryPosition == 0 && sFavouriteLookupKey != null) {
                    if (!SoftPhoneApplication.bChatSupport) {
                        // return without key code being sent
                        sFavouriteLookupKey = null;
                        FavouriteListFragment.bReturn = true;
                        if (vAdapter != null)
                            vAdapter.notifyDataSetChanged();        // back off all programmatically created screens
                    }
                } else if (iPagerPrimaryPosition == 1 && sRecentLookupKey != null) {
                    // return without key code being sent
                    sRecentLookupKey = null;
                    RecentListFragment.bReturn = true;
                    if (vAdapter != null)
                        vAdapter.notifyDataSetChanged();        // back off all programmatically created screens
                } else if (iPagerPrimaryPosition == 2 && sContactLookupKey != null) {
                    // return without key code being sent
                    sContactLookupKey = null;
                    bRefreshPosition = true;
                    ContactListFragment.bReturn = true;
                    if (vAdapter != null)
                        vAdapter.notifyDataSetChanged();        // back off all programmatically created screens
                } else if (iPagerPrimaryPosition == 3 && sUsersLookupKey != null) {
                    // return without key code being sent
                    sUsersLookupKey = null;
                    bRefreshPosition = true;
                    UsersListFragment.bReturn = true;
                    if (vAdapter != null)
                        vAdapter.notifyDataSetChanged();        // back off all programmatically created screens
                } else if (iLastDisplay == R.layout.dialpada) {
                    changeDisplay(R.layout.call_active);
                } else if (!bAccountSettingActive) {
                    if (iLastDisplay == R.layout.calling_waiting) {
                        changeDisplay(-1);
                        if (softphoneApiDialog != null)
                            softphoneApiDialog.doCommand(18);
                    }
                    // While a connection exists the task is only moved to the background.
                    // Otherwise exit is deferred by 500 ms through timerTask2.
                    if (iConnectionState != 0)
                        moveTaskToBack(true);
                    else        // just exit activity
                    {
                        bNormalExit = true;
                        // removeCallbacks comes before postDelayed so that repeated back presses
                        // keep a single pending exit task instead of queuing several.
                        if ((mHandler != null) && (timerTask2 != null)) {
                            mHandler.removeCallbacks(timerTask2);
                            mHandler.postDelayed(timerTask2, 500);                // wait one half second
                        }
                    }
                }

                // This runs after the branch chain above, not instead of it. The web view steps
                // back through its history first, and account settings close only when there is
                // nothing left to go back to.
                if (bAccountSettingActive) {
                    if (myWebView != null) {
                        if (myWebView.canGoBack())
                            myWebView.goBack();
                        else {
                            bAccountSettingActive = false;
                            changeDisplay(-1);
                        }
                    } else {
                        bAccountSettingActive = false;
                        changeDisplay(-1);
                    }
                }


                // The settings and voicemail checks run on every back press, whatever branch was
                // taken above.
                if (SoftphoneDialog.bInSettings)
                {
                    if (SoftPhoneApplication.bLog)
                        Log.e("SoftPhoneActivity", "back from settings");

                    SoftphoneDialog.bInSettings = false;

                    if (iLastDisplay == R.layout.calling_waiting)
                        changeDisplay(-1);

                    // Only pager positions 0 to 3 have a progress bar. Any other position leaves
                    // it null, and hiding is skipped.
                    switch (iPagerPrimaryPosition) {
                        case 0:
                            refreshProgressBar = softphoneActivity.findViewById(R.id.progressBar0);
                            break;
                        case 1:
                            refreshProgressBar = softphoneActivity.findViewById(R.id.progressBar1);
                            break;
                        case 2:
                            refreshProgressBar = softphoneActivity.findViewById(R.id.progressBar2);
                            break;
                        case 3:
                            refreshProgressBar = softphoneActivity.findViewById(R.id.progressBar3);
                            break;
                    }

                    if (refreshProgressBar != null) {
                        refreshProgressBar.setVisibility(View.GONE);
                    }
                    if ((mHandler != null) && (timerTask11 != null))
                        mHandler.removeCallbacks(timerTask11);
                }

                if (SoftphoneDialog.bVoicemailRequest) {
                    if (SoftPhoneApplication.bLog)
                        Log.e("SoftPhoneActivity", "return from VM request");
                    SoftphoneDialog.bVoicemailRequest = false;

                    if (iLastDisplay == R.layout.calling_waiting)
                        changeDisplay(-1);
                }
                break;
        }

        // Returning true marks the key as consumed. Unconsumed keys fall through to the default
        // activity handling.
        if (bProcessed)
            return (true);

        return super.onKeyUp(keyCode, event);
    }

    /**
     * dialplan sends the proposed outgoing dial string to the display module
     */
    public boolean giveDisplay(String str2, int whichlinestr) {
        if (whichlinestr == 2)// front panel info
        {
            int state=0;

            if (apps != null) {
                state = apps.GetState(SoftphoneDialog.iCurrentApp);                    // determine current Dialog state
                // In state 6 the dial pad text is frozen, so the update is refused.
                if (state == 6) {
                    return false;    // don't allow dial pad changes
                }
            }

            if (timerTask20 == null)                        // don't allow programmatic changes
            {
                String linestr2 = str2.trim();

                if (SoftPhoneApplication.getAppContext().getXtraCli() && (iLastDisplay == R.layout.calling_active)) {
                    // With extra CLI on the calling screen, state 7 text longer than one character
                    // goes only to linestr2b. It leaves linestr2a unchanged and sends no command.
                    if ((state == 7) && (linestr2.length() > 1)) {        // extra caller info

                        linestr2b = linestr2;

                        if (SoftPhoneApplication.bLog)
                            Log.e("SoftPhoneActivity", "xCLG update " + linestr2b);
                        DBG_LOG("xCLG update " + linestr2b);
                        return true;
                    }
                }

                if (!str2.contentEquals(linestr2a))                // don't allow change of line2 if no actual change
                {
                    boolean timerexists = linestr2a.contains(":");

                    linestr2a = linestr2;

                    // Text containing ':' is treated as a call timer. It is stored in linestr2a
                    // but never sent with command 107, and the method still returns true.
                    if (linestr2.contains(":"))// don't want to display the call timer
                    {
                        if (SoftPhoneApplication.bScreenBlanker && (!SoftphoneDialog.bVoicemailCall))                    // reset the screen timer (we got a call timer ":" update)
                        {
                            if (timerTask6 != null) {
                                // Only the first call timer update re-arms the screen blanker.
                                // Later ticks arrive every second and must not keep pushing it
                                // back. The delay is 10 s on the active call screen and 20 s
                                // otherwise.
                                if (!timerexists) {                //is first time that we have had a "call timer"
                                    mHandler.removeCallbacks(timerTask6);
                                    timerTask6 = new TimerTask6();

                                    if (iLastDisplay == R.layout.call_active)
                                        mHandler.postDelayed(timerTask6, 10000);    // 10 seconds
                                    else
                                        mHandler.postDelayed(timerTask6, 20000);    // 20 seconds
                                }
                            }
                        }
                        return true;
                    }
                    if (SoftPhoneApplication.bLog)
                        Log.e("SoftPhoneActivity", "CLG update " + linestr2a);

                    DBG_LOG("CLG update " + linestr2a);

                    softphoneApiDialog.doCommand(107);

                    return true;
                }
            }
        }
        return false;
    }


    public void DBG_LOG(String str) {
        if (str == null)
            return;
        // The log file name is chosen once, from registration_debug at the first call. Later
        // changes to that flag do not switch files, because lfpAct is static.
        if (lfpAct == null) {
            if (SoftPhoneApplication.registration_debug != 0)
                lfpAct = new File(context.getFilesDir(), "debugact.log");
            else
                lfpAct = new File(context.getFilesDir(), "softact.log");
        }
        if (recvlogfileAct == null)    // first time open file
        {
            try {
                // The file is opened in append mode, so earlier runs' entries are kept. If opening
                // fails, the writer stays null and the open is retried on the next call.
                recvlogfileAct = new BufferedWriter(new FileWriter(lfpAct, true));
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
        }

        try {
            // The shared counter is incremented before the write, so a failed write still uses up
            // a number.
            SoftPhoneApplication.iLog++;
            recvlogfileAct.write(SoftPhoneApplication.iLog + ": " + str + "\n");
            // Flushing every line puts each entry in the file at once instead of leaving it in the
            // buffer.
            recvlogfileAct.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
