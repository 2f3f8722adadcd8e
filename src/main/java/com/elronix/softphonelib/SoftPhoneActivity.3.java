package com.elronix.softphonelib;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.hardware.SensorEventListener;
import android.net.Uri;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import dialog.SoftphoneDialog;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Objects;
import java.util.TimerTask;

/**
 * Main softphone screen. It keeps its state in static fields so static helpers such as
 * adapterDataSetChanged can reach the live instance through softphoneActivity, which must be set
 * before they run.
 */
public class SoftPhoneActivity extends AppCompatActivity implements GestureDetector.OnGestureListener, SensorEventListener, View.OnClickListener, View.OnLongClickListener, SwipeRefreshLayout.OnRefreshListener {
    static SoftphoneApi softphoneApiDialog = null;
    public static CommandBuffer commandBuffer = null;
    private Context context;

    static ViewPagerAdapter vAdapter = null;
    private static GestureDetector gestureDetector = null;
    public static int iPagerPrimaryPosition = 0;
    private static boolean bKeyboardOpened = false;
    private static EditText mSearchEt = null;
    public static boolean bSearchUse = false;
    public static boolean bSearchCon = false;
    private static boolean bAccountSettingActive = false;

    public static boolean bLoudspeaker = false;
    public static Handler mHandler = null;
    private static TimerTask timerTask2 = null;

    public static TimerTask timerTask11 = null;

    public static boolean bNormalExit = false;
    public static boolean bForeground = false;
    public static ArrayList<grpDevices> grpdevices = null;

    public static SoftPhoneActivity softphoneActivity = null;
    long lTime0;
    public static Toolbar myToolbar = null;

    private SoftPhoneApplication app;
    private class SearchWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence sequence, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            String query = editable.toString();
            // Only page 2 (contacts) and page 3 (users) react to search text.
            if (iPagerPrimaryPosition == 2) {
                updateContacts(query);
            } else if (iPagerPrimaryPosition == 3) {
                updateUsers(query);
            }
        }
    }

    public static void adapterDataSetChanged(final int position)
    {
        if (vAdapter != null) {vAdapter.notifyDataSetChanged();}

        // Pages 0 and 1 have no search. Arriving on them closes the keyboard and restores the
        // normal toolbar.
        if ((position == 0) || (position == 1)) {
            if (bKeyboardOpened) {
                InputMethodManager mgr = (InputMethodManager) softphoneActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                // The second argument 1 is HIDE_IMPLICIT_ONLY.
                mgr.toggleSoftInput(0, 1);
                if (mSearchEt != null) {mgr.hideSoftInputFromWindow(mSearchEt.getWindowToken(), 0);}
                bKeyboardOpened = false;
            }
            if (bSearchCon || bSearchUse) {
                // Toolbar changes are posted to the UI thread because this may be called from
                // elsewhere. The flags below are cleared immediately, before that runnable runs.
                softphoneActivity.runOnUiThread(() -> {
                    if (myToolbar != null) {
                        myToolbar.setTitle(SoftPhoneApplication.sTitle);
                        ImageView imageView = (ImageView) myToolbar.findViewById(R.id.logoXmarks2);
                        if (imageView != null) {
                            if (SoftPhoneApplication.bDND || SoftPhoneApplication.bFWD) {
                                if (SoftPhoneApplication.bDND) {imageView.setImageResource(R.drawable.dnd);} else {imageView.setImageResource(R.drawable.fwd);}
                                imageView.setVisibility(View.VISIBLE);
                            } else {imageView.setVisibility(View.GONE);}
                        }
                        Button button = myToolbar.findViewById(R.id.logoXmarks3);
                        if (button != null) {
                            if ((position == 0) && (SoftPhoneApplication.bChatSupport == true))
                            {
                                button.setBackgroundResource(R.drawable.chat_add);
                                button.setVisibility(View.VISIBLE);
                                button.setOnClickListener(softphoneActivity);
                            }
                            else
                            {
                                button.setVisibility(View.GONE);
                            }
                        }
                    }
                    Objects.requireNonNull(softphoneActivity.getSupportActionBar()).setDisplayShowCustomEnabled(false);
                });
                bSearchCon = false;
                bSearchUse = false;
            }
        }
        // This runs for every position. It uses iPagerPrimaryPosition rather than the position
        // argument.
        Button button = myToolbar.findViewById(R.id.logoXmarks3);
        if (button != null)
        {
            if ((iPagerPrimaryPosition == 0) && (SoftPhoneApplication.bChatSupport == true))
            {
                button.setBackgroundResource(R.drawable.chat_add);
                button.setVisibility(View.VISIBLE);
                button.setOnClickListener(softphoneActivity);
            }
            else
            {
                button.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private static WebView myWebView = null;
    private static int id_settings = 100;
    private static int id_groupsettings = 101;
    private static int id_mydubline = 13;
    private static int id_help = 12;
    private static int id_dnd = 14;
    private static int id_voicemail = 10;
    private static int id_exit = 11;


    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.phone_menu, menu);
        // iIndex follows the position of each item added here, so getItem(iIndex) at the DND check
        // lands on the DND entry. With a name set: 0 name, 1 voicemail, 2 DND. Without one: 0
        // voicemail, 1 DND.
        int iIndex = -1;

        if (SoftPhoneApplication.sMyName != null)
        {
            iIndex++;
            menu.add(0, iIndex, 0,SoftPhoneApplication.sMyName);
            menu.getItem(iIndex).setEnabled(false);
        }

        int iLeaderCount = 0;
        // grpdevices must be non-null here. Any leader moves settings into a submenu with one
        // entry per led group.
        for (int x=0; x<grpdevices.size(); x++) {if (grpdevices.get(x).getLeader() == true) {iLeaderCount++;}}

        iIndex++;
        menu.add(0, id_voicemail, 0, getResources().getString(R.string.voicemail) );

        iIndex++;
        if (SoftPhoneApplication.bDND == false) {
            // When DND is off the label is shown lowercase with only its first letter raised, e.g.
            // "Do Not Disturb" becomes "Do not disturb". When it is on, the label is shown in all
            // caps.
            String sTxt = getResources().getString(R.string.dnd).toLowerCase();
            String capitalized = sTxt.charAt(0) + sTxt.substring(1, sTxt.length());
            if (!Character.isWhitespace(sTxt.charAt(0))) {capitalized = Character.toUpperCase(sTxt.charAt(0)) + sTxt.substring(1, sTxt.length());}
            menu.add(0, id_dnd, 0, capitalized);
        }
        else {
            menu.add(0, id_dnd, 0, getResources().getString(R.string.dnd).toUpperCase());
        }

        // DND cannot be toggled without a PBX connection or while a set/get is pending. Selecting
        // it sets both pending flags, so it stays disabled while they remain set.
        if ((SoftphoneDialog.bPbxSocketConnected != true) || (SoftphoneDialog.bSetDND == true) || (SoftphoneDialog.bGetDND == true)){menu.getItem(iIndex).setEnabled(false);}
        else {menu.getItem(iIndex).setEnabled(true);}

        menu.add(0, id_help, 0, getResources().getString(R.string.help) );

        SubMenu subMenu = null;
        if (iLeaderCount > 0) {
            subMenu = menu.addSubMenu(getResources().getString(R.string.settings));
            if (SoftPhoneApplication.sMyName == null) {subMenu.add(0, id_settings, 0, getResources().getString(R.string.settings));}
            else {subMenu.add(0, id_settings, 0, SoftPhoneApplication.sMyName);}
            int iID = 0;
            // Group ids run 101, 102, … in leader order. The lookup in onOptionsItemSelected
            // relies on this same order and counting.
            for (int x=0; x<grpdevices.size(); x++) {
                if (grpdevices.get(x).getLeader() == true) {
                    subMenu.add(0, id_groupsettings+iID, 0, grpdevices.get(x).getName());
                    iID++;
                }
            }
        }
        else {
            menu.add(0, id_settings, 0, getResources().getString(R.string.settings));
        }

        menu.add(0, id_exit, 0, getResources().getString(R.string.exit_app) );
        return true;
    }

    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        // 10 is the id passed to showDialog for exit. It is separate from the menu id
        // id_voicemail, which has the same value.
        if (id == 10) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getResources().getString(R.string.exit_msg))
                    .setCancelable(false)
                    .setPositiveButton(getResources().getString(R.string.sayYes), (dialog1, id1) -> {
                        bNormalExit = true;
                        // bNormalExit is set before the exit command is queued. timerTask2 then
                        // runs 500 ms later. Removing it first keeps repeated taps from queuing it
                        // twice.
                        sendApiCommand(new byte[]{ (byte)'a', (byte)0x00 });
                        if ((mHandler != null) && (timerTask2 != null)) {
                            mHandler.removeCallbacks(timerTask2);
                            mHandler.postDelayed(timerTask2, 500);
                        }
                    })
                    .setNegativeButton(getResources().getString(R.string.sayNo), (dialog12, id12) -> dialog12.cancel());
            dialog = builder.create();
        }
        return dialog;
    }

    public void genSettings() {
        Intent intent = new Intent(context,PrefActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityForResult(intent, 101);
    }

    public void divSettings() {
        Intent intent = new Intent(context,DivActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityForResult(intent, 103);
    }

    public void dnaSettings() {
        Intent intent = new Intent(context,DnaActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityForResult(intent, 104);
    }

    public void dobSettings() {
        Intent intent = new Intent(context,DobActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityForResult(intent, 105);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        ProgressBar aBar = null;
        if (item.getItemId() == id_settings) {
            // Clearing the group target makes the settings apply to the user's own account rather
            // than a group.
            SoftphoneDialog.sGroupModeNumber = null;
            SoftphoneDialog.sGroupModeIdx = null;
            SoftPhoneApplication.bCheckSettings = true;
            SoftphoneDialog.lWsSettingsDelay = System.currentTimeMillis();
            SoftphoneDialog.bInSettings = true;
            // Only pages 0–3 have a progress bar. On any other position none is shown.
            switch(iPagerPrimaryPosition) {
                case 0: { aBar = softphoneActivity.findViewById(R.id.progressBar0); break; }
                case 1: { aBar = softphoneActivity.findViewById(R.id.progressBar1); break; }
                case 2: { aBar = softphoneActivity.findViewById(R.id.progressBar2); break; }
                case 3: { aBar = softphoneActivity.findViewById(R.id.progressBar3); break; }
            }
            if (aBar != null) {aBar.setVisibility(View.VISIBLE);}
            // Removing before posting restarts the 300 ms delay, so rapid repeated selections run
            // timerTask11 once.
            if ((mHandler != null) && (timerTask11 != null)) {
                mHandler.removeCallbacks(timerTask11);
                mHandler.postDelayed(timerTask11, 300);
            }
            return true;
        }

        if (item.getItemId() == id_mydubline) {
            // The old WebView is destroyed so the account settings page starts with a new one,
            // without cached SSL choices.
            if (myWebView != null) {
                myWebView.clearSslPreferences();
                myWebView.clearCache(false);
                myWebView.removeAllViews();
                myWebView.destroy();
                myWebView = null;
            }
            SoftphoneDialog.bShowAccountSettingWebpage = true;
            bAccountSettingActive = true;
            return true;
        }

        if (item.getItemId() == id_help) {
            String sUrl = app.getDistributorString("help_url");
            // A missing or empty help URL makes this item do nothing.
            if ((sUrl != null) && (sUrl.length() > 0)) {
                Intent in = new Intent("android.intent.action.VIEW");
                in.setData(Uri.parse(sUrl));
                startActivity(in);
            }
            return true;
        }

        if (item.getItemId() == id_dnd) {
            SoftPhoneApplication.getAppContext().setDND(!SoftPhoneApplication.bDND, true);
            SoftphoneDialog.bSetDND = true;
            SoftphoneDialog.bGetDND = true;
            if (SoftPhoneApplication.bDND) { Toast.makeText(SoftPhoneActivity.this, SoftPhoneApplication.getAppContext().getString(R.string.enabled), Toast.LENGTH_SHORT).show();}
            else { Toast.makeText(SoftPhoneActivity.this, SoftPhoneApplication.getAppContext().getString(R.string.disabled), Toast.LENGTH_SHORT).show();}
            return true;
        }

        if (item.getItemId() == id_exit) {
            showDialog(10, null);
            return true;
        }

        if (item.getItemId() == id_voicemail) {
            makeCall("vm1233");
            return true;
        }

        // Every fixed menu id is below 101, so this branch is reached only for the group entries
        // built in onCreateOptionsMenu. It has to stay after the fixed-id checks, because
        // id_settings (100) sits right next to the group range.
        if (item.getItemId() >= id_groupsettings) {
            int iIndex = item.getItemId()-id_groupsettings;
            // In group mode no device is chosen here, and sGroupModeNumber/sGroupModeIdx keep
            // their current values.
            if (SoftphoneDialog.bDublineGroupMode == true) {
                SoftphoneDialog.bInSettings = true;
                SoftPhoneApplication.bCheckSettings = true;
                SoftphoneDialog.lWsSettingsDelay = System.currentTimeMillis();
                switch (iPagerPrimaryPosition) {
                    case 0: {aBar = softphoneActivity.findViewById(R.id.progressBar0);break;}
                    case 1: {aBar = softphoneActivity.findViewById(R.id.progressBar1);break;}
                    case 2: {aBar = softphoneActivity.findViewById(R.id.progressBar2);break;}
                    case 3: {aBar = softphoneActivity.findViewById(R.id.progressBar3);break;}
                }
                if (aBar != null) {aBar.setVisibility(View.VISIBLE);}
                if ((mHandler != null) && (timerTask11 != null)) {
                    mHandler.removeCallbacks(timerTask11);
                    mHandler.postDelayed(timerTask11, 300);
                }
                return true;
            }
            // Item ids count leaders only, so the rank is mapped back to a list position by
            // walking grpdevices again. With leaders at positions 1 and 4, id 102 gives rank 1 and
            // iTarget 4.
            int iTarget = 0;
            int iTarget1 = 0;
            for (; iTarget<grpdevices.size(); iTarget++) {
                if (grpdevices.get(iTarget).getLeader() == true) {
                    if (iTarget1 == (iIndex)) {break;}
                    iTarget1++;
                }
            }
            // If grpdevices no longer holds that many leaders since the menu was built, nothing is
            // selected.
            if (iTarget == grpdevices.size()){return false;}
            grpDevices grpdevice = grpdevices.get(iTarget);
            SoftphoneDialog.sGroupModeNumber = grpdevice.getNumber();
            SoftphoneDialog.sGroupModeIdx = grpdevice.getIdx();
            SoftPhoneApplication.bCheckSettings = true;
            SoftphoneDialog.lWsSettingsDelay = System.currentTimeMillis();
            SoftphoneDialog.bInSettings = true;
            switch(iPagerPrimaryPosition) {
                case 0: { aBar = softphoneActivity.findViewById(R.id.progressBar0); break; }
                case 1: { aBar = softphoneActivity.findViewById(R.id.progressBar1); break; }
                case 2: { aBar = softphoneActivity.findViewById(R.id.progressBar2); break; }
                case 3: { aBar = softphoneActivity.findViewById(R.id.progressBar3); break; }
            }
            if (aBar != null) {aBar.setVisibility(View.VISIBLE);}
            if ((mHandler != null) && (timerTask11 != null)) {
                mHandler.removeCallbacks(timerTask11);
                mHandler.postDelayed(timerTask11, 300);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void updateContacts(String s) {
        ContactListFragment.jumpToName(s);
        runOnUiThread(() -> {
            if (vAdapter != null) {
                // The refresh flag tells the adapter which page to rebuild. notifyDataSetChanged
                // is posted to the UI thread.
                ViewPagerAdapter.bRefreshContacts = true;
                vAdapter.notifyDataSetChanged();
            }
        });
    }

    private void updateUsers(String s) {
        UsersListFragment.jumpToName(s);
        runOnUiThread(() -> {
            if (vAdapter != null) {
                ViewPagerAdapter.bRefreshUsers = true;
                vAdapter.notifyDataSetChanged();
            }
        });
    }

    private void openSearchBar() {
        ActionBar actionBar = getSupportActionBar();
        Objects.requireNonNull(actionBar).setDisplayShowCustomEnabled(true);
        // setCustomView with a layout id inflates a new view on each call, so the field and its
        // watcher are new every time.
        actionBar.setCustomView(R.layout.search_bar);
        View view = actionBar.getCustomView();
        mSearchEt = view.findViewById(R.id.etSearch);
        mSearchEt.addTextChangedListener(new SearchWatcher());
        // Clearing the text after attaching the watcher fires afterTextChanged with an empty
        // query, which resets the list position.
        mSearchEt.setText("");
        mSearchEt.requestFocus();
        ImageButton btnBack = view.findViewById(R.id.btn_back);
        btnBack.setOnClickListener(this);
        InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        mgr.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 1);
    }

    /**
     * This swaps the search field for the search icon layout and rewires its listeners. The label
     * depends on which search mode was active.
     */
    private void closeSearchBar() {
        ActionBar actionBar = getSupportActionBar();
        Objects.requireNonNull(actionBar).setCustomView(R.layout.search_icon);
        ImageButton btnSearch = softphoneActivity.findViewById(R.id.btn_search);
        btnSearch.setOnClickListener(softphoneActivity);
        TextView tvSearch = softphoneActivity.findViewById(R.id.etSearch0);
        tvSearch.setOnClickListener(softphoneActivity);
        if (bSearchUse) {tvSearch.setText(SoftPhoneApplication.getAppContext().getString(R.string.search_use));}
        else {tvSearch.setText(SoftPhoneApplication.getAppContext().getString(R.string.search_con));}
        InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (bKeyboardOpened) {
            mgr.toggleSoftInput(0, 1);
            if (mSearchEt != null) {mgr.hideSoftInputFromWindow(mSearchEt.getWindowToken(), 0);}
            bKeyboardOpened = false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // gestureDetector must be created before any touch arrives.
        return gestureDetector.onTouchEvent(event);
    }


    public static void setLoudspeaker(boolean bOn) {
        bLoudspeaker = bOn;
    }

    /**
     * The intent is started from the application context, so FLAG_ACTIVITY_NEW_TASK is required.
     * REORDER_TO_FRONT brings back the existing instance. A failure is only logged.
     */
    public void goToFront() {
        if (bForeground == false) {
            Intent intent = new Intent();
            intent.setAction("android.intent.action.VIEW");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.setClass(app, com.elronix.softphonelib.SoftPhoneActivity.class);
            try {app.startActivity(intent);}
            catch (ActivityNotFoundException e) {DBG_LOG("failed to start softphone");}
        }
    }

    void sendApiCommand(byte[] buf)
    {
        // wrap shares the array rather than copying it. With no commandBuffer the command is
        // dropped without any log.
        ByteBuffer bb = ByteBuffer.wrap(buf);
        if ((commandBuffer != null) && (!commandBuffer.writeCommand(bb))) {if (SoftPhoneApplication.bLog){Log.e("TAG", "cmds full");}DBG_LOG("cmds full");}
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        lTime0 = System.nanoTime();
        // These keys are always consumed. Volume and power are consumed only while ringing, so
        // otherwise they keep their default behaviour.
        boolean keyIsConsumed = (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_HEADSETHOOK || keyCode == KeyEvent.KEYCODE_F2 || keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT);
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_POWER: {
                // while ringing these keys silence the ringtone and are consumed
                if (SoftPhoneApplication.bRinging == true) {
                    if (SoftPhoneApplication.softphoneAppDialog.mediaPlayer != null)
                    {
                        try
                        {
                            // mediasem guards mediaPlayer against other users. It is released only
                            // if stop and release complete. An interrupt during acquire leaves the
                            // player untouched.
                            SoftPhoneApplication.softphoneAppDialog.mediasem.acquire();
                            SoftPhoneApplication.softphoneAppDialog.mediaPlayer.stop ();
                            SoftPhoneApplication.softphoneAppDialog.mediaPlayer.release ();
                            SoftPhoneApplication.softphoneAppDialog.mediaPlayer = null;
                            SoftPhoneApplication.softphoneAppDialog.mediasem.release();
                        }
                        catch (InterruptedException e) {if (SoftPhoneApplication.bLog){Log.e("SoftPhoneActivity", "Key1 exception");}}
                    }
                    if (SoftphoneDialog.vibrateManager != null) {SoftphoneDialog.vibrateManager.cancel();}
                    keyIsConsumed = true;
                }
            }
            break;
            case KeyEvent.KEYCODE_F2: {
                // F2 is both consumed and forwarded as API command 39. softphoneApiDialog must be
                // non-null here.
                softphoneApiDialog.doCommand(39);
            }
            break;
        }
        return keyIsConsumed || super.onKeyDown(keyCode, event);
    }

}
