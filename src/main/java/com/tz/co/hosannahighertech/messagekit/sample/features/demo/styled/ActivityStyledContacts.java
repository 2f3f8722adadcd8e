/*
 * Lets the user pick contacts or groups for a new chat. It shows a selection fragment and offers a
 * search bar in the action bar that re-filters that fragment on every text change. The shared
 * SoftphoneDialog contact lists are read and cleared only while contactsem is held; they keep, per
 * position, an index, type, name, extension and a "1"/"0" selected flag. Both the new-message
 * button (through onClick) and an intent carrying selectedDevIdx (through onNewIntent) collect
 * device ids, expand groups into members, drop duplicates and sort. They then write comma-joined
 * devices, names, admin flags and a chat name into ChatEdit before finishing. A global layout
 * listener tracks whether the soft keyboard is showing, so that closing the search bar can hide
 * it.
 */
package com.tz.co.hosannahighertech.messagekit.sample.features.demo.styled;

import Helper.ChatEdit;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.elronix.softphonelib.SelectionFragment;
import com.elronix.softphonelib.SoftPhoneActivity;
import com.elronix.softphonelib.SoftPhoneApplication;
import com.tz.co.hosannahighertech.messagekit.sample.features.demo.DemoMessagesActivity;
import com.vodafone.phone.R;

import dialog.SoftphoneDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Objects;

/**
 * The fields below are static, so their values are shared by all instances of this screen and
 * outlive any single one.
 */
public class ActivityStyledContacts extends DemoMessagesActivity {

    /**
     * Set each time openSearchBar inflates the search bar, and read by closeSearchBar to get the
     * window token for hiding the keyboard. It stays null until the search bar has been opened
     * once.
     */
    private static EditText mSearchEt;
    private static final String TAG = "ActivityStyledContacts";

    /**
     * Written by the global layout listener in onCreate and cleared by closeSearchBar after it
     * hides the keyboard. closeSearchBar only touches the input method while this is true.
     */
    private static boolean bKeyboardOpened = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Set before super.onCreate runs, so the flag is already true while the superclass
        // initialises.
        SoftPhoneApplication.bChatActive = true;

        super.onCreate(savedInstanceState);

        if (SoftPhoneApplication.bLog) Log.e(TAG, "onCreate");

        // Without chat messages the activity stops here with no layout set, so none of the views,
        // listeners or the selection list below exist for this instance.
        if (SoftPhoneApplication.chatMsgs == null) {
            if (SoftPhoneApplication.bLog) Log.e(TAG, "CHAT is NULL");
            return;
        }

        setContentView(R.layout.activity_styled_contacts);

        try {

            // Every entry's selected flag is reset to "0" under contactsem, so the screen starts
            // with nothing picked. The loop is bounded by internalContactIdx, so the selected list
            // must be at least that long.
            SoftphoneDialog.contactsem.acquire();

            for (int ii=0; ii < SoftphoneDialog.internalContactIdx.size(); ii++)
                SoftphoneDialog.internalContactSelected.set(ii, "0");

            SoftphoneDialog.contactsem.release();

        } catch (InterruptedException e) {
            // Only acquire can be interrupted, so in that case the flags are left as they were and
            // setup continues.
            if (SoftPhoneApplication.bLog) Log.e("REC", "RecSema exception");
        }

        // Starts with no current conversation; onClick and onNewIntent set a new one only when
        // they build a chat.
        ChatEdit.ResetCurrentConvId();

        // The new-message button is kept in the static SelectionFragment.bView, hidden at first,
        // and routed to onClick, where its id falls to the default branch that builds the chat.
        SelectionFragment.bView = (Button) this.findViewById(R.id.newmsgbutton);
        SelectionFragment.bInDialog = false;
        SelectionFragment.bView.setOnClickListener(this::onClick);
        SelectionFragment.bView.setVisibility(View.GONE);

        final Toolbar toolbar = findViewById(R.id.contacts_toolbar);
        TextView toolbartitle = (TextView) findViewById(R.id.toolbar_title);
        toolbartitle.setText(R.string.newchat);

        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.back_arrow);
        // The toolbar's navigation click goes to the same onClick handler as the buttons.
        toolbar.setNavigationOnClickListener(this::onClick);

        ActionBar actionBar = getSupportActionBar();

        // requireNonNull makes a missing action bar fail here with a NullPointerException. The
        // custom view starts as the search icon layout, whose btn_search opens the search bar
        // through onClick.
        Objects.requireNonNull(actionBar).setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(R.layout.chatsearch_icon);
        ImageButton btnSearch = (ImageButton) findViewById(R.id.btn_search);
        if (btnSearch != null)
            btnSearch.setOnClickListener(this::onClick);

        final View rootView = findViewById(R.id.mainLayout);
        if (rootView != null)
            rootView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            // Looks the layout up again on every pass and does nothing if it is
                            // gone.
                            View view = findViewById(R.id.mainLayout);
                            if (view == null) return;
                            Rect r = new Rect();
                            view.getWindowVisibleDisplayFrame(r);
                            int screenHeight = view.getRootView().getHeight();

                            // The visible frame excludes areas covered by system windows, and the
                            // gap below its bottom is taken as the keyboard height. Example: a
                            // root height of 2000 and r.bottom of 1200 give 800, which is above
                            // 2000 × 0.15 = 300, so the keyboard counts as open. An r.bottom of
                            // 1900 gives 100, which counts as closed.
                            int keypadHeight = screenHeight - r.bottom;

                            bKeyboardOpened = keypadHeight > screenHeight * 0.15; // 0.15 ratio is perhaps enough to determine keypad height.
                        }
                    });

        // Fills the fragment container with the unfiltered selection list before any search text
        // exists.
        updateSelection(null);

        Window window = this.getWindow();

        // clear FLAG_TRANSLUCENT_STATUS flag:
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        // The status bar colour only takes effect because the window now draws system bar
        // backgrounds and the translucent status flag has been cleared just above.
        window.setStatusBarColor(ActivityStyledContacts.this.getResources().getColor(R.color.color_primary_dark));
        // Applies only on API levels above M (23), so from 24 upward.
        if (android.os.Build.VERSION.SDK_INT  > Build.VERSION_CODES.M)
            window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

    }

    @Override
    public void onStart() {
        // Re-marks chat as active each time the activity comes back to the started state, not only
        // at creation.
        SoftPhoneApplication.bChatActive = true;
        super.onStart();
        if (SoftPhoneApplication.bLog) Log.e(TAG, "onStart " + SoftPhoneApplication.bChatActive);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.chat_actions_menu, menu);
        // After inflating the chat actions menu, onSelectionChanged is called with 0; returning
        // true lets the menu show.
        onSelectionChanged(0);
        return true;
    }

    /**
     * One click handler serves the search icon, the search bar's back button, views with no id and
     * everything else. The default branch, reached by the new-message button, turns the current
     * selection into a chat. The so* strings are built in parallel, one position per device in
     * sodevs, sonames and soadmin.
     */
    public void onClick(View v) {

        String sodevs = "";
        String sonames = "";
        String soadmin = "";
        String sochatname = "";
        int devidx;

        switch (v.getId()) {
            // Back from the search bar restores the title and back arrow, swaps the search icon
            // layout back in and reloads the list with no filter.
            case R.id.btn_back:
                Toolbar toolbar = findViewById(R.id.contacts_toolbar);
                TextView toolbartitle = (TextView) findViewById(R.id.toolbar_title);

                toolbar.setTitle(R.string.newchat);
                toolbar.setNavigationIcon(R.drawable.back_arrow);

                closeSearchBar();
                updateSelection(null);
                toolbartitle.setText(R.string.newchat);
                break;

            // Clears the title and navigation icon so the search field has the toolbar to itself,
            // then opens the search bar with focus and keyboard.
            case R.id.btn_search:
                toolbar = findViewById(R.id.contacts_toolbar);
                toolbartitle = (TextView) findViewById(R.id.toolbar_title);

                toolbar.setTitle("");
                toolbar.setNavigationIcon(null);

                openSearchBar();
                toolbartitle.setText("");
                break;

            // A click from a view with no id closes the activity.
            case View.NO_ID:
                finish();
                break;

            default:
                // The list is reloaded unfiltered first; after that the selection is read and
                // cleared under the semaphore.
                updateSelection(null);

                try {

                    // contactsem guards the shared SoftphoneDialog lists, and the two returns
                    // below each release it before leaving.
                    SoftphoneDialog.contactsem.acquire();
                    if (SoftphoneDialog.internalContactIdx != null) {
                        boolean bgroup = false;
                        ArrayList<Integer> alist;
                        alist = new ArrayList<Integer>();
                        // collect the selected devices (groups are expanded into their members)
                        for (int ii = 0; ii < SoftphoneDialog.internalContactIdx.size(); ii++)
                            if (SoftphoneDialog.internalContactSelected.get(ii).equals("1")) {
                                // Each picked entry is unflagged as it is read, so the selection
                                // does not carry over to the next screen.
                                SoftphoneDialog.internalContactSelected.set(ii, "0");
                                // A type "3" entry adds its own index once, and bgroup records
                                // that something other than a type "2" entry was collected.
                                if (SoftphoneDialog.internalContactType.get(ii).equals("3")) {
                                    // Linear search: devidx reaches alist.size() only when the id
                                    // is not yet in the list, which is the condition for adding
                                    // it.
                                    for (devidx = 0; devidx < alist.size(); devidx++)
                                        if (alist.get(devidx).equals(Integer.parseInt(SoftphoneDialog.internalContactIdx.get(ii))))
                                            break;
                                    if (devidx == alist.size()) {
                                        alist.add(Integer.parseInt(SoftphoneDialog.internalContactIdx.get(ii)));
                                        bgroup = true;
                                    }
                                } else if (SoftphoneDialog.internalContactType.get(ii).equals("4") ||
                                        SoftphoneDialog.internalContactType.get(ii).equals("5")) {
                                    int grpidx;
                                    grpidx = Integer.parseInt(SoftphoneDialog.internalContactIdx.get(ii));
                                    // Type "4" and "5" entries are expanded only when their index
                                    // lies in the group range. For example, a maxPhoneDeviceID of
                                    // 1000 with numberOfGroups 10 accepts 1000 through 1009. The
                                    // first grpmembers entry with that index supplies its devices,
                                    // and each device is added once.
                                    if ((grpidx >= SoftphoneDialog.maxPhoneDeviceID) &&
                                            (grpidx < SoftphoneDialog.maxPhoneDeviceID + SoftphoneDialog.numberOfGroups)) {
                                        for (int iii = 0; iii < SoftPhoneActivity.grpmembers.size(); iii++) {
                                            if (SoftPhoneActivity.grpmembers.get(iii).getIdx() == Integer.parseInt(SoftphoneDialog.internalContactIdx.get(ii))) {
                                                int gsize = SoftPhoneActivity.grpmembers.get(iii).getSize();
                                                for (int iiii = 0; iiii < gsize; iiii++) {
                                                    for (devidx = 0; devidx < alist.size(); devidx++)
                                                        if (alist.get(devidx).equals(Integer.parseInt(SoftPhoneActivity.grpmembers.get(iii).getDevice(iiii))))
                                                            break;
                                                    if (devidx == alist.size()) {
                                                        alist.add(Integer.parseInt(SoftPhoneActivity.grpmembers.get(iii).getDevice(iiii)));
                                                        bgroup = true;
                                                    }
                                                }
                                                break;
                                            }
                                        }
                                    }
                                }
                            } else {
                                // This branch runs for entries that are not flagged, so every type
                                // "2" entry joins the list whether picked or not; these entries
                                // never set bgroup.
                                if (SoftphoneDialog.internalContactType.get(ii).equals("2")) {
                                    for (devidx = 0; devidx < alist.size(); devidx++)
                                        if (alist.get(devidx).equals(Integer.parseInt(SoftphoneDialog.internalContactIdx.get(ii))))
                                            break;
                                    if (devidx == alist.size()) {
                                        alist.add(Integer.parseInt(SoftphoneDialog.internalContactIdx.get(ii)));
                                    }
                                }
                            }
                        // Sorting makes the device and name order ascending by id, whatever order
                        // the picks came in, and places the user's own device at its sorted
                        // position.
                        Collections.sort(alist);
                        int mydevice = Integer.parseInt(SoftPhoneApplication.spgidx);
                        // No chat is built unless a type "3" entry or a group member was
                        // collected. For example, a list holding only type "2" entries leaves
                        // bgroup false, so all strings stay empty and the conversation id is reset
                        // below.
                        if (bgroup && (alist.size() >= 1))
                        {
                            // Worked example: alist [3,7], own device 7, entry 3 named N3 with
                            // extension 103. This gives sodevs "D_3,D_7", sonames "N3 (103),<own
                            // name>", soadmin "0,1" and sochatname "N3".
                            sonames = "";
                            for (int iii = 0; iii < alist.size(); iii++) {
                                // The Integer is unboxed, so this compares values. Each other
                                // device takes its name and extension from the first contact entry
                                // with a matching index; it gets admin flag "0" and its name also
                                // joins sochatname.
                                if (alist.get(iii) != mydevice) {
                                    if (sodevs.length() > 0)
                                        sodevs += ",D_" + alist.get(iii);
                                    else
                                        sodevs += "D_" + alist.get(iii);
                                    for (devidx = 0; devidx < SoftphoneDialog.internalContactIdx.size(); devidx++) {
                                        if (SoftphoneDialog.internalContactIdx.get(devidx).equals(String.valueOf(alist.get(iii)))) {
                                            if (!SoftphoneDialog.internalContactIdx.get(devidx).equals(SoftPhoneApplication.spgidx)) {
                                                if (sonames.length() > 0) {
                                                    sonames += ", " + SoftphoneDialog.internalContactNames.get(devidx) + " (" + SoftphoneDialog.internalContactExtns.get(devidx) + ")";
                                                    soadmin += ",0";
                                                } else {
                                                    sonames += SoftphoneDialog.internalContactNames.get(devidx) + " (" + SoftphoneDialog.internalContactExtns.get(devidx) + ")";
                                                    soadmin = "0";
                                                }
                                                if (sochatname.length() > 0)
                                                    sochatname += ", " + SoftphoneDialog.internalContactNames.get(devidx);
                                                else
                                                    sochatname += SoftphoneDialog.internalContactNames.get(devidx);
                                            }
                                            break;
                                        }
                                    }
                                } else {
                                    // The user's own device uses the application's stored name
                                    // with no extension and admin flag "1". Whether a comma prefix
                                    // is used depends on whether a name was already written.
                                    if (sonames.length() > 0) {
                                        sodevs += ",D_" + SoftPhoneApplication.spgidx;
                                        sonames += "," + SoftPhoneApplication.sMyName;
                                        soadmin += ",1";
                                    } else {
                                        sodevs += "D_" + SoftPhoneApplication.spgidx;
                                        sonames += SoftPhoneApplication.sMyName;
                                        soadmin += "1";
                                    }
                                }
                            }
                        } else {
                            sodevs = "";
                            sonames = "";
                            soadmin = "";
                            sochatname = "";
                        }

                        // Only a non-empty name list commits the chat to ChatEdit. The own name is
                        // added whenever the own device was collected, so a selection holding only
                        // the own device also passes, with an empty chat name.
                        if (sonames.length() > 0) {
                            ChatEdit.SetNewCurrentConvId();
                            ChatEdit.SetCurrentDevs(sodevs);
                            ChatEdit.SetCurrentNames(sonames);
                            ChatEdit.SetCurrentChatName(sochatname);
                            ChatEdit.SetCurrentAdhoc("0");
                            ChatEdit.SetCurrentAdmins(soadmin);
                            // If ChatEdit reports details for the new conversation, the dialogs
                            // layout is set before the activity finishes.
                            if (ChatEdit.GetCurrentChatDetails())
                                setContentView(R.layout.activity_styled_dialogs);

                            SoftphoneDialog.contactsem.release();
                            finish();
                            return;
                        }
                        // Nothing usable was collected, so the conversation id is cleared and the
                        // method returns without reaching the reset after the try.
                        ChatEdit.ResetCurrentConvId();
                        SoftphoneDialog.contactsem.release();
                        return;
                    }

                    // Reached only when internalContactIdx is null.
                    SoftphoneDialog.contactsem.release();

                } catch (InterruptedException e) {
                    if (SoftPhoneApplication.bLog) Log.e("STY", "Sema exception");
                }

                // Runs after the null-list case or an interrupted acquire; the chat-built and
                // empty-selection paths have already returned.
                ChatEdit.ResetCurrentConvId();
                break;
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onRestart() {
        super.onRestart();
        // When the application dialog exists and handletimein returns true,
        // SoftphoneDialog.bLoadChat is set.
        if (SoftPhoneApplication.softphoneAppDialog != null && SoftPhoneApplication.softphoneAppDialog.handletimein())
            SoftphoneDialog.bLoadChat = true;
        if (SoftPhoneApplication.bLog) Log.e(TAG, "onRestart ConAct");
    }

    /**
     * Builds a chat from an intent carrying selectedDevIdx, together with any entries still
     * flagged as selected. selectedAdhoc is passed through to ChatEdit as the adhoc value, and
     * intents without the selectedDevIdx extra are ignored.
     */
    @Override
    protected void onNewIntent(Intent intent) {

        super.onNewIntent(intent);

        if (intent == null)
            return;

        final Bundle data = intent.getExtras();

        if (data != null && data.containsKey("selectedDevIdx")) {
            int ii;

            String selDevIdx = intent.getStringExtra("selectedDevIdx");
            String selAdhoc = intent.getStringExtra("selectedAdhoc");

            // The dialogs layout is set before the lists are read; the activity then finishes on
            // the paths below.
            setContentView(R.layout.activity_styled_dialogs);

            try {

                SoftphoneDialog.contactsem.acquire();
                if (SoftphoneDialog.internalContactIdx != null) {

                    ArrayList<Integer> alist = new ArrayList<Integer>();

                    // An entry is taken if its index equals selDevIdx or it is flagged, and it is
                    // then unflagged. Unlike onClick there is no bgroup test, so type "2" entries
                    // alone are enough to build a chat.
                    for (ii = 0; ii < SoftphoneDialog.internalContactIdx.size(); ii++)
                        if (SoftphoneDialog.internalContactIdx.get(ii).equals(selDevIdx) ||
                                SoftphoneDialog.internalContactSelected.get(ii).equals("1")) {
                            SoftphoneDialog.internalContactSelected.set(ii, "0");
                            if (SoftphoneDialog.internalContactType.get(ii).equals("3")) {
                                int devidx;
                                for (devidx = 0; devidx < alist.size(); devidx++)
                                    if (alist.get(devidx) == Integer.parseInt(SoftphoneDialog.internalContactIdx.get(ii)))
                                        break;
                                if (devidx == alist.size()) {
                                    alist.add(Integer.parseInt(SoftphoneDialog.internalContactIdx.get(ii)));
                                }
                            } else if (SoftphoneDialog.internalContactType.get(ii).equals("4") ||
                                    SoftphoneDialog.internalContactType.get(ii).equals("5")) {
                                int grpidx;
                                grpidx = Integer.parseInt(SoftphoneDialog.internalContactIdx.get(ii));
                                if ((grpidx >= SoftphoneDialog.maxPhoneDeviceID) &&
                                        (grpidx < SoftphoneDialog.maxPhoneDeviceID + SoftphoneDialog.numberOfGroups)) {
                                    for (int iii = 0; iii < SoftPhoneActivity.grpmembers.size(); iii++)
                                        if (SoftPhoneActivity.grpmembers.get(iii).getIdx() == Integer.parseInt(SoftphoneDialog.internalContactIdx.get(ii))) {
                                            int gsize = SoftPhoneActivity.grpmembers.get(iii).getSize();

                                            for (int iiii = 0; iiii < gsize; iiii++) {
                                                int devidx;
                                                for (devidx = 0; devidx < alist.size(); devidx++)
                                                    if (alist.get(devidx) == Integer.parseInt(SoftPhoneActivity.grpmembers.get(iii).getDevice(iiii)))
                                                        break;
                                                if (devidx == alist.size()) {
                                                    alist.add(Integer.parseInt(SoftPhoneActivity.grpmembers.get(iii).getDevice(iiii)));
                                                }
                                            }
                                            break;
                                        }
                                }
                            }
                        } else {
                            if (SoftphoneDialog.internalContactType.get(ii).equals("2")) {

                                int devidx;
                                for (devidx = 0; devidx < alist.size(); devidx++)
                                    if (alist.get(devidx) == Integer.parseInt(SoftphoneDialog.internalContactIdx.get(ii)))
                                        break;
                                if (devidx == alist.size()) {
                                    alist.add(Integer.parseInt(SoftphoneDialog.internalContactIdx.get(ii)));
                                }
                            }
                        }

                    Collections.sort(alist);

                    int mydevice = Integer.parseInt(SoftPhoneApplication.spgidx);
                    String soadmin = "";
                    String sodevs = "";
                    String sonames = "";
                    String sochatname = "";
                    int devidx;

                    // Names here carry no extension, unlike the "name (extension)" form that
                    // onClick builds.
                    if (alist.size() >= 1) {
                        for (int iii = 0; iii < alist.size(); iii++) {
                            // Other devices get admin flag "0"; the own device is appended with
                            // the stored name and admin flag "1" in the else branch.
                            if (alist.get(iii) != mydevice) {
                                if (sodevs.length() > 0)
                                    sodevs += ",D_" + alist.get(iii);
                                else
                                    sodevs += "D_" + alist.get(iii);
                                for (devidx = 0; devidx < SoftphoneDialog.internalContactIdx.size(); devidx++) {
                                    if (SoftphoneDialog.internalContactIdx.get(devidx).equals(String.valueOf(alist.get(iii)))) {
                                        if (!SoftphoneDialog.internalContactIdx.get(devidx).equals(SoftPhoneApplication.spgidx)) {

                                            if (sonames.length() > 0) {
                                                sonames += ", " + SoftphoneDialog.internalContactNames.get(devidx);
                                                soadmin += ",0";
                                            } else {
                                                sonames += SoftphoneDialog.internalContactNames.get(devidx);
                                                soadmin = "0";
                                            }
                                            if (sochatname.length() > 0)
                                                sochatname += ", " + SoftphoneDialog.internalContactNames.get(devidx);
                                            else
                                                sochatname += SoftphoneDialog.internalContactNames.get(devidx);
                                        }
                                        break;
                                    }
                                }
                            } else {

                                if (sonames.length() > 0) {
                                    sodevs += ",D_" + SoftPhoneApplication.spgidx;
                                    sonames += "," + SoftPhoneApplication.sMyName;
                                    soadmin += ",1";
                                } else {
                                    sodevs += "D_" + SoftPhoneApplication.spgidx;
                                    sonames += SoftPhoneApplication.sMyName;
                                    soadmin += "1";
                                }
                            }
                        }
                    } else {

                        sonames = "";
                        sodevs = "";
                        soadmin = "";
                        sochatname = "";
                    }

                    // ChatEdit is set even when only own device was collected. In that case
                    // sonames holds just own name.
                    ChatEdit.SetNewCurrentConvId();
                    ChatEdit.SetCurrentDevs(sodevs);
                    ChatEdit.SetCurrentNames(sonames);
                    ChatEdit.SetCurrentChatName(sochatname);
                    // The adhoc value comes straight from the intent and may be null if the extra
                    // was absent.
                    ChatEdit.SetCurrentAdhoc(selAdhoc);
                    ChatEdit.SetCurrentAdmins(soadmin);

                    SoftphoneDialog.contactsem.release();

                    finish();
                    return;
                } else {
                    // A null contact list clears the conversation id, and the method then falls
                    // through to finish.
                    ChatEdit.ResetCurrentConvId();
                    SoftphoneDialog.contactsem.release();
                }


            } catch (InterruptedException e) {
                if (SoftPhoneApplication.bLog) Log.e("STY", "Sema exception");
            }
            // Reached after a null list or an interrupted acquire; the activity closes without
            // building a chat.
            ChatEdit.ResetCurrentConvId();
            finish();
        }
    }

    /**
     * Publishes focus in bContactsFocus and switches SoftphoneDialog's heartbeat settings. With
     * focus the count is 15 and the lock is released, and if the PBX socket is down a retry is
     * flagged and bPingedAlive is set. Without focus the count is 3 and the lock is set.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (SoftPhoneApplication.bLog || SoftPhoneApplication.bLog3)
            Log.e(TAG, "onWindowFocusChanged " + hasFocus);

        super.onWindowFocusChanged(hasFocus);

        SoftPhoneApplication.bContactsFocus = hasFocus;
        if (hasFocus) {
            SoftphoneDialog.iHeartBeatCount = 15;
            SoftphoneDialog.bHeartBeatLock = false;
            if (!SoftphoneDialog.bPbxSocketConnected) {
                SoftphoneDialog.bRetryConnection = true;
                SoftPhoneApplication.bPingedAlive = true;
            }
        } else {
            SoftphoneDialog.iHeartBeatCount = 3;
            SoftphoneDialog.bHeartBeatLock = true;
        }
    }

    /**
     * Replaces the action bar custom view with the search bar layout, then looks up its field and
     * back button inside the new custom view.
     */
    private void openSearchBar() {
        ActionBar actionBar = getSupportActionBar();

        Objects.requireNonNull(actionBar).setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(R.layout.chatsearch_bar);

        View customView = actionBar.getCustomView();

        mSearchEt = customView.findViewById(R.id.etSearch);
        // A new watcher is attached each time the bar is inflated. Because it is added before
        // setText(""), that call also runs the watcher with an empty query.
        mSearchEt.addTextChangedListener(new SearchWatcher());
        mSearchEt.setText("");
        /// setup focus and open keypad
        mSearchEt.requestFocus();

        ImageButton btnBack = (ImageButton) customView.findViewById(R.id.btn_back);
        btnBack.setOnClickListener(this::onClick);

        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Asks the input method to show the keyboard for the field that was just focused.
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Puts the search icon layout back and re-attaches its listener, because replacing the custom
     * view discards the old button. The keyboard is hidden only if the layout listener saw it
     * open, using both a toggle and hideSoftInputFromWindow on the search field's token; the flag
     * is then cleared.
     */
    private void closeSearchBar() {

        ActionBar actionBar = getSupportActionBar();

        actionBar.setCustomView(R.layout.chatsearch_icon);

        ImageButton btnSearch = (ImageButton) findViewById(R.id.btn_search);
        btnSearch.setOnClickListener(this::onClick);

        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        if(bKeyboardOpened) {
            imm.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY);
            if (mSearchEt != null)
                imm.hideSoftInputFromWindow(mSearchEt.getWindowToken(), 0);

            bKeyboardOpened = false;
        }

    }

    /**
     * Only afterTextChanged acts: every change reloads the selection fragment filtered by the
     * whole current text.
     */
    private class SearchWatcher implements TextWatcher {

        @Override
        public void afterTextChanged(Editable s) {
            String query = s.toString();
            if (query != null) {
                updateSelection(query);
            }

        }
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }
    }

    /**
     * Passes the query, or null for none, to SelectionFragment.jumpToName, then replaces the
     * container with a fresh SelectionFragment created from its class with no arguments.
     * runOnUiThread runs the transaction at once when called on the UI thread and posts it
     * otherwise.
     */
    private void updateSelection(String sValue) {
        SelectionFragment.jumpToName(sValue);
        runOnUiThread(() -> getSupportFragmentManager().beginTransaction()
                .setReorderingAllowed(true)
                .replace(R.id.fragment_container_view, SelectionFragment.class, null)
                .commit());
    }
}
