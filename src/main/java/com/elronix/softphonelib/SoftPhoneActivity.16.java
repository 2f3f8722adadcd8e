package com.elronix.softphonelib;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.SensorEventListener;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.GestureDetector;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.tz.co.hosannahighertech.messagekit.sample.features.demo.styled.ActivityStyledContacts;

import dialog.SoftphoneDialog;
import java.util.ArrayList;
import java.util.TimerTask;

/**
 * Main phone screen: routes every button, long press, gesture, sensor and refresh callback. Call
 * state is held in static fields, so the timer tasks and other classes can read it without an
 * instance.
 */
public class SoftPhoneActivity extends AppCompatActivity implements GestureDetector.OnGestureListener, SensorEventListener, View.OnClickListener, View.OnLongClickListener, SwipeRefreshLayout.OnRefreshListener
{
    public static Handler mHandler;

    public static AppStates apps = null;
    public static ArrayList<RecentCall> recentActivityCalls = null;
    public static int iLastDisplay = -1;
    public static int iPagerPrimaryPosition = 0;

    public static SoftPhoneActivity softphoneActivity = null;
    static SoftphoneApi softphoneApiDialog;

    /**
     * Starting text size of the dialled number. The dynamic size below shrinks from here and is
     * never grown past it.
     */
    static Float dialledDigitOriginalSize = Float.valueOf(34);
    static Float dialledDigitDynamicSize = dialledDigitOriginalSize;

    private static TimerTask timerTask2;
    private static TimerTask timerTask6;
    public static TimerTask timerTask20 = null;
    public static TimerTask timerTask21 = null;
    
    public static boolean bLoudspeaker = false;
    
    private Context context = null;
    private BiometricPrompt biometricPrompt;
    private BiometricPrompt.PromptInfo promptInfo;

    public static boolean bUnlocked = false;

    /**
     * Dispatches all button clicks by view id. Ids with no branch are only logged.
     */
    public void onClick(View v)
    {
        // ***********************************************************
        // Buttons
        // ***********************************************************

        int id = v.getId();

        if (id == R.id.backspace)
        {
            if (SoftphoneDialog.mToneGen != null)
                SoftphoneDialog.mToneGen.startTone(90, 60);

            if (SoftPhoneApplication.bLog || SoftPhoneApplication.bLog2)
                Log.e("SoftPhoneActivity", "got backspace");
            EditText etext = (EditText)findViewById(R.id.linenum);
            if (etext != null)
            {
                // Spaces are dropped first, so a field holding only the placeholder " " counts as
                // empty.
                String str = etext.getText().toString().replaceAll("[ ]","");

                if (str.length() > 0)
                {
                    // Only dialable characters survive (0-9, *, # and +). Only then is the last
                    // one removed and the rest reformatted.
                    str = str.replaceAll("[^0-9*#+]","");

                    if (str.length() > 0)
                    {
                        str = str.substring(0, str.length() - 1);
                        str = check_formatting(str);

                        etext.setText(str);
                    }
                }

                // The rest of this branch runs only when 3 or more characters remain. It re-reads
                // the formatted text shown in the field, not the stripped digits.
                if (str != null && str.length() > 2)
                {
                    str = etext.getText().toString();
                    int etext_size = etext.getWidth();
                    float text_size = etext.getPaint().measureText(str);

                    // The text can only grow back while it is below the starting size. The loop
                    // steps up one unit at a time until the text is as wide as the field, then
                    // backs off one and caps at the original. Example: at 30 the loop tries 31,
                    // 32, 33; the text fills the field at 33, so it settles at 32. A result of 35
                    // would be capped to 34.
                    if (dialledDigitDynamicSize < dialledDigitOriginalSize)    // only attempt if smaller than starting size
                    {
                        while(text_size < etext_size)
                        {
                            dialledDigitDynamicSize += 1;
                            etext.setTextSize(dialledDigitDynamicSize);

                            text_size = etext.getPaint().measureText(str);
                        }
                        dialledDigitDynamicSize -= 1;
                        if (dialledDigitDynamicSize > dialledDigitOriginalSize)
                            dialledDigitDynamicSize = dialledDigitOriginalSize;
                        etext.setTextSize(dialledDigitDynamicSize);
                    }

                    // Looks the shown number up in the phone's contacts. Every matching row
                    // overwrites the photo, thumbnail and name of the current app entry, so the
                    // last row wins. A row with no name keeps the earlier name.
                    Cursor cursor = context.getContentResolver().query(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(str)), new String[]{ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts._ID, ContactsContract.Contacts.PHOTO_THUMBNAIL_URI, ContactsContract.Contacts.PHOTO_URI}, null, null, null);

                    try
                    {
                        if (cursor != null)
                        {
                            while (cursor.moveToNext())
                            {
                                String name = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME));
                                String photo_thumb = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts.PHOTO_THUMBNAIL_URI));
                                String photo = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts.PHOTO_URI));

                                if (apps != null)
                                {
                                    apps.SetPhoto(SoftphoneDialog.iCurrentApp, photo);
                                    apps.SetPhotoThumb(SoftphoneDialog.iCurrentApp, photo_thumb);
                                    if (name != null)
                                    {
                                        apps.SetNameAndNumber(SoftphoneDialog.iCurrentApp, str, name);
                                    }
                                }
                            }
                        }
                    }
                    finally
                    {
                        // The cursor is closed in finally so it is released even if a column
                        // lookup throws.
                        if (cursor != null)
                            cursor.close();
                    }
                }

                if (str == null)
                {
                    etext.setText(" ");
                }
            }
        }
        else if (id == R.id.digit1)
        {
            handleDigit("1");
        }
        else if (id == R.id.digit2)
        {
            handleDigit("2");
        }
        else if (id == R.id.digit3)
        {
            handleDigit("3");
        }
        else if (id == R.id.digit4)
        {
            handleDigit("4");
        }
        else if (id == R.id.digit5)
        {
            handleDigit("5");
        }
        else if (id == R.id.digit6)
        {
            handleDigit("6");
        }
        else if (id == R.id.digit7)
        {
            handleDigit("7");
        }
        else if (id == R.id.digit8)
        {
            handleDigit("8");
        }
        else if (id == R.id.digit9)
        {
            handleDigit("9");
        }
        else if (id == R.id.digit0)
        {
            handleDigit("0");
        }
        else if (id == R.id.digits)
        {
            handleDigit("*");
        }
        else if (id == R.id.digith)
        {
            handleDigit("#");
        }
        else if (id == R.id.ddigit1)
        {
            // Keypad keys during a call map to commands 1-9 for digits 1-9, then 10 for 0, 11 for
            // * and 12 for #.
            softphoneApiDialog.doCommand(1);
        }
        else if (id == R.id.ddigit2)
        {
            softphoneApiDialog.doCommand(2);
        }
        else if (id == R.id.ddigit3)
        {
            softphoneApiDialog.doCommand(3);
        }
        else if (id == R.id.ddigit4)
        {
            softphoneApiDialog.doCommand(4);
        }
        else if (id == R.id.ddigit5)
        {
            softphoneApiDialog.doCommand(5);
        }
        else if (id == R.id.ddigit6)
        {
            softphoneApiDialog.doCommand(6);
        }
        else if (id == R.id.ddigit7)
        {
            softphoneApiDialog.doCommand(7);
        }
        else if (id == R.id.ddigit8)
        {
            softphoneApiDialog.doCommand(8);
        }
        else if (id == R.id.ddigit9)
        {
            softphoneApiDialog.doCommand(9);
        }
        else if (id == R.id.ddigit0)
        {
            softphoneApiDialog.doCommand(10);
        }
        else if (id == R.id.ddigits)
        {
            softphoneApiDialog.doCommand(11);
        }
        else if (id == R.id.ddigith)
        {
            softphoneApiDialog.doCommand(12);
        }
        else if (id == R.id.makecallButton)
        {
            if (SoftPhoneApplication.bLog)
                Log.e("SoftPhoneActivity", "id.makecallButton");
            DBG_LOG("id.makecallButton");
            if (SoftphoneDialog.mToneGen != null)
                SoftphoneDialog.mToneGen.startTone(94, 60);

            EditText etext = (EditText)findViewById(R.id.linenum);
            if (etext == null)
            {
                if (SoftPhoneApplication.bLog)
                    Log.e("SoftPhoneActivity", "etext null id.makecallButton");
            }
            else
            {
                String str = etext.getText().toString().replaceAll("[ ]","");
                // Call button with an empty field does not dial. It fills the field with the
                // number of the first recent call of type 1, skipping "0000000000". A second press
                // then dials it.
                if (str.length() == 0)
                {
                    try
                    {
                        // The recents list is read under recentsem, which guards
                        // recentActivityCalls.
                        SoftphoneDialog.recentsem.acquire();

                        if (recentActivityCalls != null)
                        {
                            for (int i = 0; i < recentActivityCalls.size(); i++)
                            {
                                RecentCall rc = recentActivityCalls.get(i);
                                if (rc.getType() == 1)
                                {
                                    String number = rc.getNumber();
                                    if (!number.equals("0000000000"))
                                    {
                                        etext.setText(number);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    catch (InterruptedException e)
                    {
                        if (SoftPhoneApplication.bLog)
                            Log.e("SoftPhoneActivity", "Recent exception");
                        DBG_LOG("Recent exception");
                    }
                    SoftphoneDialog.recentsem.release();
                }
                else
                {
                    // If the call cannot be placed, the default display is shown again.
                    if (!makeCall(str))
                        changeDisplay(-1);
                }
            }
        }
        else if (id == R.id.speaker1)
        {
            if (SoftPhoneApplication.bLog)
                Log.e("SoftPhoneActivity", "speaker1 " + SoftphoneDialog.bAllow96);
            DBG_LOG("speaker1 " + SoftphoneDialog.bAllow96);
            // While bAllow96 is false the speaker button does nothing.
            if (!SoftphoneDialog.bAllow96)
            {
            }
            else
            {
                // With a Bluetooth link up, the user picks a route. The dialog index follows the
                // items order: 0 handset, 1 loudspeaker, 2 Bluetooth.
                if (SoftPhoneApplication.bBlueAclConnected)
                {
                    String items[] = {SoftPhoneApplication.getAppContext().getString(R.string.handset), SoftPhoneApplication.getAppContext().getString(R.string.lspeaker), "Bluetooth"};

                    AlertDialog.Builder builder = new AlertDialog.Builder(SoftPhoneActivity.softphoneActivity);
                    builder.setTitle(SoftPhoneApplication.getAppContext().getString(R.string.selectAudio));

                    builder.setItems(items, (dialog, item) ->
                    {
                        // The button is looked up when a route is chosen, so the icon follows the
                        // current layout.
                        Button okButton = (Button)findViewById(R.id.speaker1);

                        if (SoftPhoneApplication.bLog)
                            Log.e("SoftPhoneActivity", "onClick " + item + " " + bLoudspeaker + " " + SoftPhoneApplication.bBlueEnabled);
                        DBG_LOG("onClick " + item + " " + bLoudspeaker + " " + SoftPhoneApplication.bBlueEnabled);

                        switch (item)
                        {
                            case 0:     // handset
                            {
                                // Commands are sent only to leave a route that is active. Choosing
                                // handset when already on handset sends nothing.
                                if (bLoudspeaker)
                                    softphoneApiDialog.doCommand(95);
                                if (SoftPhoneApplication.bBlueActive)
                                    softphoneApiDialog.doCommand(121);

                                if (okButton != null)
                                {
                                    // With Bluetooth still connected, the handset choice shows the
                                    // unpressed Bluetooth icon rather than the speaker icon.
                                    if (SoftPhoneApplication.bBlueAclConnected)
                                        okButton.setBackgroundResource(R.drawable.blue_unpressed);
                                    else
                                        okButton.setBackgroundResource(R.drawable.speaker_unpressed);
                                }

                                break;
                            }

                            case 1:     // speaker on
                            {
                                if (!bLoudspeaker)
                                {
                                    softphoneApiDialog.doCommand(96);

                                    if (okButton != null)
                                    {
                                        if (SoftPhoneApplication.bBlueAclConnected)
                                            okButton.setBackgroundResource(R.drawable.speaker_pressed);
                                        else
                                            okButton.setBackgroundResource(R.drawable.speaker_pressed);
                                    }
                                }

                                break;
                            }

                            case 2:     // bluetooth
                            {
                                if (SoftPhoneApplication.bBlueAclConnected)
                                {
                                    // Command 120 is sent only when Bluetooth is not already
                                    // active, so repeating the choice is a no-op.
                                    if (!SoftPhoneApplication.bBlueActive)
                                    {
                                        softphoneApiDialog.doCommand(120);

                                        if (okButton != null)
                                            okButton.setBackgroundResource(R.drawable.blue_pressed);
                                    }
                                }
                                else
                                {
                                    if (okButton != null)
                                    {
                                        if (!bLoudspeaker)
                                            okButton.setBackgroundResource(R.drawable.speaker_unpressed);
                                        else
                                            okButton.setBackgroundResource(R.drawable.speaker_pressed);
                                    }
                                }

                                break;
                            }
                        }
                    });
                    builder.show();
                }
                else
                {
                    // Without Bluetooth the button is a plain toggle: 95 when bLoudspeaker is set,
                    // 96 otherwise. The flag itself is not changed here.
                    Button okButton = (Button)findViewById(R.id.speaker1);
                    if (bLoudspeaker)
                    {
                        softphoneApiDialog.doCommand(95);

                        if (okButton != null)
                            okButton.setBackgroundResource(R.drawable.speaker_unpressed);
                    }
                    else
                    {
                        softphoneApiDialog.doCommand(96);

                        if (okButton != null)
                            okButton.setBackgroundResource(R.drawable.speaker_pressed);
                    }
                }
            }
        }
        else if (id == R.id.mute1)
        {
            Button okButton = (Button)findViewById(R.id.mute1);
            // Mute flips bMuteN only when the button is found, so the flag and the icon stay in
            // step.
            if (!SoftphoneDialog.bMuteN)
            {
                if (okButton != null)
                {
                    okButton.setBackgroundResource(R.drawable.mute_pressed_2x);
                    SoftphoneDialog.bMuteN = true;
                }
            }
            else
            {
                if (okButton != null)
                {
                    okButton.setBackgroundResource(R.drawable.mute_act_2x);
                    SoftphoneDialog.bMuteN = false;
                }
            }
        }
        else if (id == R.id.pause)
        {
            boolean bDeviceSecured = false;
            KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);

            // Before API 22 isDeviceLocked is unavailable, so the device is treated as secured.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1)
                bDeviceSecured = keyguardManager.isDeviceLocked();
            else
                bDeviceSecured = true;

            //******************************************************************
            // Check status if device is locked and needs to be unlocked
            //******************************************************************

            if (keyguardManager.inKeyguardRestrictedInputMode() && bDeviceSecured && !bUnlocked)
            {
                // On a locked, secured device that has not been unlocked in this session, the hold
                // command is not sent. The user is asked to authenticate instead. biometricPrompt
                // must already exist before this click can arrive.
                int authenticators;

                // Android 9 additionally accepts weak biometrics. DEVICE_CREDENTIAL allows the
                // PIN, pattern or password fallback. With it allowed, the prompt must not set a
                // negative button.
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.P || Build.VERSION.SDK_INT == Build.VERSION_CODES.P)
                    authenticators = BiometricManager.Authenticators.BIOMETRIC_STRONG | BiometricManager.Authenticators.DEVICE_CREDENTIAL | BiometricManager.Authenticators.BIOMETRIC_WEAK;
                else
                    authenticators = BiometricManager.Authenticators.BIOMETRIC_STRONG | BiometricManager.Authenticators.DEVICE_CREDENTIAL;

                promptInfo = new BiometricPrompt.PromptInfo.Builder()
                        .setTitle(SoftPhoneApplication.getAppContext().getResources().getString(R.string.mds_explain))
                        .setSubtitle("")
                        .setAllowedAuthenticators(authenticators)
                        .build();

                biometricPrompt.authenticate(promptInfo);
            }
            else
            {
                Button okButton = (Button)findViewById(R.id.pause);
                if (okButton != null)
                {
                    okButton.setBackgroundResource(R.drawable.add_pressed);
                }
                softphoneApiDialog.doCommand(100);
            }
        }
        else if (id == R.id.return1)
        {
            softphoneApiDialog.doCommand(100);
        }
        else if (id == R.id.swap)
        {
            // The order is kept: 106 first, then 100 twice.
            softphoneApiDialog.doCommand(106);
            softphoneApiDialog.doCommand(100);
            softphoneApiDialog.doCommand(100);
        }
        else if (id == R.id.transfer)
        {
            softphoneApiDialog.doCommand(102);
            // Requires apps to be set. It is dereferenced without a check.
            SoftPhoneActivity.apps.SetTransferred(SoftphoneDialog.iCurrentApp, true);
        }
        else if (id == R.id.confer)
        {
            // Conference and unconference send the same command 103.
            softphoneApiDialog.doCommand(103);
        }
        else if (id == R.id.unconfer)
        {
            softphoneApiDialog.doCommand(103);
        }
        else if (id == R.id.btn_search)
        {
            openSearchBar();
        }
        else if (id == R.id.etSearch0)
        {
            openSearchBar();
        }
        else if (id == R.id.btn_back)
        {
            closeSearchBar();

            // Leaving search reloads the page under the pager with no filter: position 2 reloads
            // contacts, position 3 reloads users.
            if (SoftPhoneActivity.iPagerPrimaryPosition == 2)
                updateContacts(null);
            else if (SoftPhoneActivity.iPagerPrimaryPosition == 3)
                updateUsers(null);
        }
        else if (id == R.id.keypad1)
        {
            changeDisplay(R.layout.phone_keypada);
        }
        else if (id == R.id.keypad2)
        {
            changeDisplay(R.layout.dialpada);
        }
        else if (id == R.id.keypad3)
        {
            changeDisplay(-1);
        }
        else if (id == R.id.keypad4)
        {
            changeDisplay(R.layout.call_active);
        }
        else if (id == R.id.hangup || id == R.id.hangup1)
        {
            if (SoftPhoneApplication.bLog)
                Log.e("SoftPhoneActivity", "id.hangup1");
            DBG_LOG("id.hangup1");
            softphoneApiDialog.doCommand(18);

            // Reconnect is scheduled 3 s after hangup, and only if neither stage is pending.
            // Repeated hangup presses therefore do not stack tasks.
            if (timerTask20 == null && timerTask21 == null)
            {
                timerTask20 = new TimerTask20();

                if (mHandler != null)
                {
                    // The TimerTask is posted to the Handler as a Runnable. Removing it first
                    // prevents a second copy from being queued.
                    mHandler.removeCallbacks(timerTask20);
                    mHandler.postDelayed(timerTask20, 3000L);
                }
            }
        }
        else if (id == R.id.activateButton)
        {
            changeDisplay(-1);
            softphoneApiDialog.doCommand(15);
            //******************************************************************
            // set up to retrieve missed calls later
            //******************************************************************
            SoftPhoneApplication.bCheckMissedCalls = true;
            
            //******************************************************************
            // set up to retrieve chats load later
            //******************************************************************
            if (SoftPhoneApplication.bChatSupport == true)
            {
                SoftphoneDialog.bLoadChat = true;
            }
            //******************************************************************
            // reset voicemail loading
            //******************************************************************
            SoftphoneDialog.iLoadVM = -1;            
        }
        else if (id == R.id.exitButton)
        {
            // Exit only takes effect if timerTask2 exists, run 100 ms later.
            if (mHandler != null && timerTask2 != null)
            {
                mHandler.removeCallbacks(timerTask2);
                mHandler.postDelayed(timerTask2, 100);
            }
        }
        else if (id == R.id.settingsButton)
        {
            Intent i = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + this.getPackageName()));
            i.addCategory(Intent.CATEGORY_DEFAULT);
            // NEW_TASK is set because the intent is started through the stored context rather than
            // the activity.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);

            if (mHandler != null && timerTask2 != null)
            {
                mHandler.removeCallbacks(timerTask2);
                // Settings open first. timerTask2 then runs after 1 s.
                mHandler.postDelayed(timerTask2, 1000);
            }
        }

        else if (id == R.id.appSelectButton1)
        {
            try
            {
                Intent intent = new Intent();
                intent.setAction(android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                // Request codes 109 and 110 tell the two results apart in onActivityResult. Launch
                // failures, such as no handler or an absent package, are only logged.
                startActivityForResult(intent, 109);
            }
            catch (Exception ex)
            {
                if (SoftPhoneApplication.bLog)
                    Log.e("SoftPhoneActivity", "Exception " + ex);
            }
        }

        else if (id == R.id.appSelectButton2)
        {
            try
            {
                // The RAM check flag is cleared before the launch, so it stays cleared even if the
                // launch throws.
                SoftPhoneApplication.getAppContext().setBattRamChk(false);

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setPackage("com.samsung.android.lool");

                startActivityForResult(intent, 110);
            }
            catch (Exception ex)
            {
                if (SoftPhoneApplication.bLog)
                    Log.e("SoftPhoneActivity", "Exception " + ex);
            }
        }

        else if (id == R.id.appSelectButton3)
        {
            // Records that the battery prompt was dismissed and lets the connection resume.
            SoftPhoneApplication.getAppContext().setBattIgnoreChk(true);
            SoftPhoneApplication.bPauseConnection = false;
            changeDisplay(-1);
        }

        //******************************************************************
        // takes the chat list view to a searchable list of contacts to
        // add to chat
        //******************************************************************

        else if (id == R.id.logoXmarks3)
        {
            //******************************************************************
            // loading server chats, callid obtained and decode in progress
            //******************************************************************
            if (SoftphoneDialog.bLoadChat || SoftphoneDialog.iLoadChatMembers != -1 || SoftphoneDialog.bSendChat || SoftphoneDialog.internalContactIdx == null || SoftphoneDialog.internalContactIdx.size() <= 0)
            {
                Toast.makeText(this, getResources().getString(R.string.pleasewait), Toast.LENGTH_LONG).show();
            }
            else
            {
                Intent intent = new Intent(this, ActivityStyledContacts.class);
                startActivity(intent);
            }
        }

        //******************************************************************
        // adds or removes star from the internal contact
        //******************************************************************

        else if (id == R.id.starButton)
        {
            // -1 means no user is selected. Favourites are stored as the strings "0" and "1".
            if (UsersDetailsFragment.iSelectedIdx != -1)
            {
                // Searching from v also matches v itself when it carries this id.
                Button starBut = (Button) v.findViewById(R.id.starButton);
                if (starBut != null)
                {
                    if (SoftphoneDialog.internalContactFavs.get(UsersDetailsFragment.iSelectedIdx).equals("0"))
                    {
                        SoftphoneDialog.internalContactFavs.set(UsersDetailsFragment.iSelectedIdx, "1");
                        starBut.setBackground(getResources().getDrawable(R.drawable.starred));
                    }
                    else
                    {
                        SoftphoneDialog.internalContactFavs.set(UsersDetailsFragment.iSelectedIdx, "0");
                        starBut.setBackground(getResources().getDrawable(R.drawable.unstarred));
                    }
                    // Marks favourites as changed so the new state is picked up later.
                    SoftphoneDialog.bInternalChangeFavs = true;
                }
            }
        }

        else if (id == R.id.unblanker)
        {
            // Only acts while the blank call screen is shown. Cancelling timerTask6 stops it from
            // firing after the active screen returns.
            if (iLastDisplay == R.layout.call_blank)
            {
                if (timerTask6 != null)
                {
                    mHandler.removeCallbacks(timerTask6);
                    timerTask6 = null;
                }
                changeDisplay(R.layout.call_active);
            }
        }
        else
        {
            if (SoftPhoneApplication.bLog)
                Log.e("SoftPhoneActivity", "Unhandled Button Press");
            DBG_LOG("Unhandled Button Press");
        }
    }

    /**
     * Second stage after hangup: starts reconnecting and schedules the third stage 5 s later.
     */
    private class TimerTask20 extends TimerTask
    {
        public void run()
        {
            // Cleared first so a later hangup can schedule this stage again.
            timerTask20 = null;
            bShowReconnecting = true;
            SoftphoneDialog.bRetryConnection = true;

            // prevent overlapping iterations

            if (timerTask21 == null)
            {
                timerTask21 = new TimerTask21();

                if (mHandler != null)
                {
                    mHandler.removeCallbacks(timerTask21);
                    mHandler.postDelayed(timerTask21, 5000L);
                }
            }

            // refresh the display on the UI thread

            SoftPhoneActivity.this.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    doDisplay(true);
                }
            });
        }
    }

    /**
     * Long press handling. Returning true consumes the event so the click handler is not also run.
     * Returning false leaves other views to normal handling.
     */
    public boolean onLongClick(View v)
    {
        int id = v.getId();

        if (id == R.id.digit0)
        {
            handleDigit("+");
        }
        else if (id == R.id.digit1)
        {
            // Long press on 1 dials the literal "vm1233".
            makeCall("vm1233");
        }
        else if (id == R.id.backspace)
        {
            if (SoftPhoneApplication.bLog2)
                Log.e("SoftPhoneActivity", "got long backspace");

            if (SoftphoneDialog.mToneGen != null)
                SoftphoneDialog.mToneGen.startTone(90, 60);

            EditText etext = (EditText)findViewById(R.id.linenum);
            if (etext != null && etext.getText().length() > 0)
            {
                // Reset to a single space, not "". Readers strip spaces, so this counts as empty.
                etext.setText(" ");
            }
        }
        else
            return false;

        return true;
    }
}
