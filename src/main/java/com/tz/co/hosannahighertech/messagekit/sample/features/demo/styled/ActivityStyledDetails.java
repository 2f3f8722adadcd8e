/*
 * An Android screen for editing a chat's name, description, number, picture and member list.
 * onCreate reads the current values from the static ChatEdit state and splits its comma-separated
 * names, devices and admin flags into three lists read by the same index, which it hands to a
 * ChatMembersAdapter. The add-member dialog picks contacts from SoftphoneDialog's contact lists;
 * addUsers turns the checked ones into device ids and names, and these are appended through the
 * adapter. Submit checks the name and that at least one admin remains, writes back to ChatEdit
 * and, for an existing conversation, updates its entry in SoftPhoneApplication.chatConvs while
 * holding the chatsem semaphore. Focus callbacks set the shared heartbeat globals.
 */
package com.tz.co.hosannahighertech.messagekit.sample.features.demo.styled;

import Helper.ChatEdit;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elronix.softphonelib.SelectionFragment;
import com.elronix.softphonelib.SoftPhoneActivity;
import com.elronix.softphonelib.SoftPhoneApplication;
import com.squareup.picasso.Picasso;
import com.tz.co.hosannahighertech.messagekit.sample.features.demo.DemoMessagesActivity;
import com.vodafone.phone.R;

import de.hdodenhof.circleimageview.CircleImageView;

import dialog.SoftphoneDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ActivityStyledDetails extends DemoMessagesActivity  {
    private static final String TAG = "ActivityStyledDetails";
    private RecyclerView mRecyclerView;
    protected Uri groupChatImage;
    protected EditText chatNameInputEditText;
    protected ImageButton btnUploadGroupChatImage;
    protected CircleImageView btnAddChatMemberButton;
    /**
     * Member names; mChatDevs and mChatAdmins are read with the same index, so entry k of each
     * describes the same member.
     */
    private ArrayList<String> mChatMembers;
    private ArrayList<String> mChatDevs;
    private ArrayList<String> mChatAdmins;
    /**
     * Static, so onWindowFocusChanged can reach it through the class name; it is reused while not
     * null and set back to null after each dismiss.
     */
    private static Dialog dialog = null;
    protected ImageButton btnSubmit;
    private ChatMembersAdapter mAdapter;
    protected EditText chatDescriptionInput;
    protected EditText chatNumberInput;
    private ActivityResultLauncher<Intent> selectPhotoActivityResultLauncher;
    /**
     * Filled by addUsers and read in pairs by index when the dialog's confirm button adds members.
     */
    private List<String> newUsersArrayList;
    private List<String> newDevsArrayList;
    /**
     * Chat name chosen on submit: the typed text, or the hint when nothing was typed.
     */
    private String inputText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The chat-active flag is raised before the superclass runs, and again in onStart.
        SoftPhoneApplication.bChatActive = true;
        super.onCreate(savedInstanceState);
        if (SoftPhoneApplication.bLog)
            Log.e(TAG, "onCreate");
       // Without chat messages this returns before setContentView, so no views or lists exist;
       // onBackPressed checks mChatMembers for null because of this.
       if (SoftPhoneApplication.chatMsgs == null)
       {
           if (SoftPhoneApplication.bLog)
               Log.e(TAG, "CHAT is NULL");
           return;
       }

        setContentView(R.layout.activity_styled_chat_details);

        mRecyclerView = findViewById(R.id.cardRow);
        chatNameInputEditText = findViewById(R.id.chatNameList);
        btnUploadGroupChatImage = findViewById(R.id.btn_upload_chat_image);
        btnSubmit = findViewById(R.id.btn_okay);
        chatDescriptionInput = findViewById(R.id.chat_description);
        chatNumberInput = findViewById(R.id.chat_number);
        btnAddChatMemberButton = findViewById(R.id.btn_add_chat_member);

        if (chatNameInputEditText != null) {
            // With a conversation id the current name is real text; for a new chat it is only a
            // hint, which onSubmitButtonClick uses when the field is left empty.
            if (ChatEdit.IsCurrentConvIdSet()) {
                chatNameInputEditText.setHint("");
                chatNameInputEditText.setText(ChatEdit.GetCurrentChatName());
            } else {
                chatNameInputEditText.setText("");
                chatNameInputEditText.setHint(ChatEdit.GetCurrentChatName());
            }
        }

        // Get current chat members, devices and admins
        mChatMembers = new ArrayList<>(Arrays.asList(ChatEdit.GetCurrentNames().trim().split("\\s*,\\s*")));

        // Splitting trims spaces around each comma, e.g. "Ann , Bob" gives ["Ann", "Bob"]; an
        // empty string gives one empty entry, not an empty list.
        mChatDevs = new ArrayList<>(Arrays.asList(ChatEdit.GetCurrentDevs().trim().split("\\s*,\\s*")));

        mChatAdmins = new ArrayList<>(Arrays.asList(ChatEdit.GetCurrentAdmins().trim().split("\\s*,\\s*")));

        // Must follow the three splits above, because the adapter is built from those lists.
        DeclareRecyclerViewer();
        
        /*************************************************************************************************
         * REGISTER button listeners
         */
        btnUploadGroupChatImage.setOnClickListener(this::onSelectGroupImageButtonClick);
        // The picked picture shows on the button.
        selectPhotoActivityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            // Only a successful pick that returns data replaces groupChatImage; a cancelled pick
            // keeps the previous picture.
            if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                groupChatImage = result.getData().getData();
                Picasso.get().load(groupChatImage).into(btnUploadGroupChatImage);
            }
        });
        btnAddChatMemberButton.setOnClickListener(this::onAddChatMemberButtonClick);
        btnSubmit.setOnClickListener(this::onSubmitButtonClick);

        // Description and number are prefilled only when ChatEdit holds a non-empty value.
        if (!ChatEdit.GetChatDescription().isEmpty())
            chatDescriptionInput.setText(ChatEdit.GetChatDescription());
        if (!ChatEdit.GetChatNumber().isEmpty())
            chatNumberInput.setText(ChatEdit.GetChatNumber());

        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // Clear FLAG_TRANSLUCENT_STATUS flag:
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.setStatusBarColor(getResources().getColor(R.color.color_primary_dark));
        // The turn-screen-on flag is added only on versions newer than M.
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.M)
            window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    }

    private void onAddChatMemberButtonClick(View view) {
        // While bInDialog is true, losing window focus does not lower the heartbeat in
        // onWindowFocusChanged.
        SelectionFragment.bInDialog = true;
        if ( dialog == null) {
            dialog = new Dialog(ActivityStyledDetails.this);
        }
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.activity_styled_contacts);
        TextView contactsHelp = dialog.findViewById(R.id.contacts_help);
        if (contactsHelp != null)
            contactsHelp.setVisibility(View.GONE);

        // Clears every selection flag so choices from an earlier opening do not carry over;
        // internalContactSelected must be at least as long as internalContactIdx.
        for (int i = 0; i < SoftphoneDialog.internalContactIdx.size(); i++)
            SoftphoneDialog.internalContactSelected.set(i, "0");

        TextView headerTitle = (TextView) dialog.findViewById(R.id.toolbar_title);
        // The confirm button is kept in a static field of SelectionFragment, which the contacts
        // layout shares.
        SelectionFragment.bView = (Button) dialog.findViewById(R.id.newmsgbutton);
        headerTitle.setText(R.string.selectusers);
        SelectionFragment.bView.setBackground(ActivityStyledDetails.this.getResources().getDrawable(R.drawable.check2));
        SelectionFragment.bView.setVisibility(View.VISIBLE);
        SelectionFragment.bView.setOnClickListener((new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // addUsers fills both lists; each name is added with the device at the same index.
                addUsers();
                for (int i = 0; i < newUsersArrayList.size(); i++) {
                    mAdapter.AddChatMember(newUsersArrayList.get(i), newDevsArrayList.get(i));
                }
                SelectionFragment.bInDialog = false;
                dialog.dismiss();
                // Cleared so the next click builds a new dialog.
                dialog = null;
            }
        }));
        dialog.show();
    }

    /**
     * Collects every checked contact into a list of unique destination numbers, clearing each
     * check as it goes. Type "3" entries add their own index; type "4" or "5" entries whose index
     * lies in the group range expand to the devices of that group. Results are built only when a
     * type "3" entry was newly added; otherwise both output lists hold one empty string.
     */
    private void addUsers() {
        String inputText = new String("");
        String dev = new String("");
        Integer i, ii, c, idx;

        if (SoftphoneDialog.internalContactIdx != null) {
            /* first count how many are checked and create an array of the destinations */
            ArrayList<Integer> it = new ArrayList<Integer>();
            Boolean selected = false;

            for (c = 0; c < SoftphoneDialog.internalContactIdx.size(); c++) {
                if (SoftphoneDialog.internalContactSelected.get(c).equals("1")) {
                    SoftphoneDialog.internalContactSelected.set(c, "0");
                    /* Account for USERS which appear more than once as on multiple groups */
                    if (SoftphoneDialog.internalContactType.get(c).equals("3")) {
                        // Linear search with an empty body: i stops at it.size() only when the
                        // index is not yet in the list.
                        for (i = 0; (i < it.size()) && !it.get(i).equals(Integer.parseInt(SoftphoneDialog.internalContactIdx.get(c))); i++) ;
                        if (i == it.size()) {
                            /* Not found in destinations so add to list */
                            it.add(Integer.parseInt(SoftphoneDialog.internalContactIdx.get(c)));
                            selected = true;
                        }
                    } else if (SoftphoneDialog.internalContactType.get(c).equals("4") ||
                            SoftphoneDialog.internalContactType.get(c).equals("5")) {
                        /* Account for group members which are GROUPS */
                        idx = Integer.parseInt(SoftphoneDialog.internalContactIdx.get(c));
                        // Group indexes follow the device indexes, e.g. maxPhoneDeviceID 100 with
                        // 5 groups accepts 100 to 104.
                        if ((idx >= SoftphoneDialog.maxPhoneDeviceID) && (idx < (SoftphoneDialog.maxPhoneDeviceID + SoftphoneDialog.numberOfGroups))) {
                            for (ii = 0; ii < SoftPhoneActivity.grpmembers.size(); ii++) {
                                if (SoftPhoneActivity.grpmembers.get(ii).getIdx() == (Integer.parseInt(SoftphoneDialog.internalContactIdx.get(c)))) {
                                    int cnt2 = SoftPhoneActivity.grpmembers.get(ii).getSize();    // get the size of the selected group
                                    for (int tt = 0; tt < cnt2; tt++) {    // for each destination in the group
                                        // Same duplicate search for each device of the group, so a
                                        // device in two selected groups is added once.
                                        for (i = 0; (i < it.size()) && !it.get(i).equals(Integer.parseInt(SoftPhoneActivity.grpmembers.get(ii).getDevice(tt))); i++) ; // search destination list
                                        if (i == it.size()) {    // not found so add to list
                                            it.add(Integer.parseInt(SoftPhoneActivity.grpmembers.get(ii).getDevice(tt)));
                                        }
                                    }
                                    // Only the first group with a matching index is expanded.
                                    break;
                                }
                            }
                        }
                    }
                }
            }

            // Example: destinations [12, 15] whose contacts are Ann and Bob give dev "D_12,D_15"
            // and inputText "Ann, Bob".
            if (selected && (it.size() >= 1)) {
                for (c = 0; c < it.size(); c++) {
                    if (dev.length() > 0)
                        dev = dev.concat(",D_" + it.get(c));
                    else
                        dev = dev.concat("D_" + it.get(c));

                    // Takes the name of the first contact whose index string equals the
                    // destination number.
                    for (idx = 0; idx < SoftphoneDialog.internalContactIdx.size(); idx++) {
                        if (SoftphoneDialog.internalContactIdx.get(idx).equals(String.valueOf(it.get(c)))) {
                            if (inputText.length() > 0)
                                inputText = inputText.concat(", " + SoftphoneDialog.internalContactNames.get(idx));
                            else
                                inputText = inputText.concat(SoftphoneDialog.internalContactNames.get(idx));
                            // one name per destination, even if the contact is listed more than once
                            break;
                        }
                    }
                }
            }
        }
        // Splitting on "," alone keeps the space after each comma, so names after the first begin
        // with a space.
        newUsersArrayList = Arrays.asList(inputText.trim().split(","));
        newDevsArrayList = Arrays.asList(dev.trim().split(","));
    }

    /**
     * Asks for any image with ACTION_GET_CONTENT; the launcher registered in onCreate handles the
     * result.
     */
    public void onSelectGroupImageButtonClick(View view) {
        Intent selectPhotoIntent = new Intent();
        selectPhotoIntent.setType("image/*");
        selectPhotoIntent.setAction(Intent.ACTION_GET_CONTENT);
        selectPhotoActivityResultLauncher.launch(selectPhotoIntent);
    }

    private void DeclareRecyclerViewer() {
        mRecyclerView.setHasFixedSize(false);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);

        // The adapter receives the three member lists themselves, so later adapter additions and
        // the clears in onBackPressed act on the same lists.
        mAdapter = new ChatMembersAdapter(mChatMembers, mChatDevs, mChatAdmins, getApplicationContext(), "ActivityStyledDetails");
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setAdapter(mAdapter);
    }

    /**
     * Rejects an empty name and a member list without an admin with a toast and stays open;
     * otherwise it stores the details in ChatEdit, updates the matching conversation if one
     * exists, and finishes.
     */
    public void onSubmitButtonClick(View view) {
        if (chatNameInputEditText == null) {
            if (SoftPhoneApplication.bLog)
                Log.e(TAG, "No chatname id found");
            return;
        }
        inputText = chatNameInputEditText.getText().toString().trim();
        if (inputText.length() == 0) {
            inputText = chatNameInputEditText.getHint().toString().trim();
        }
        if (inputText.length() == 0) {
            Toast.makeText(ActivityStyledDetails.this, SoftPhoneApplication.getAppContext().getString(R.string.name_error), Toast.LENGTH_LONG).show();
            return;
        }
        // AssignAdmins also stores the admin string in ChatEdit on success, which the conversation
        // update reads through GetCurrentAdmins.
        if ((mChatMembers.size() == 0) || !AssignAdmins()) {
            Toast.makeText(ActivityStyledDetails.this, SoftPhoneApplication.getAppContext().getString(R.string.admin_error), Toast.LENGTH_LONG).show();
            return;
        }

        ChatEdit.SetCurrentChatName(inputText);
        ChatEdit.SetChatDescription(chatDescriptionInput.getText().toString());
        if (chatNumberInput != null)
            ChatEdit.SetChatNumber(chatNumberInput.getText().toString());
        // For a new chat (no conversation id) the details stay only in ChatEdit, flagged by this
        // call, and the activity just finishes. Its members are the ones listed here, as its
        // admins are.
        ChatEdit.SetCurrentChatDetails(true);
        if (!ChatEdit.IsCurrentConvIdSet()) {
            // For example ["Ann", "Bob"] is stored as "Ann,Bob".
            ChatEdit.SetCurrentNames(String.join(",", mChatMembers));
            ChatEdit.SetCurrentDevs(String.join(",", mChatDevs));
        }
        // Update the existing conversation
        if (ChatEdit.IsCurrentConvIdSet()) {
            try {
                // acquire blocks until the semaphore is free; an interrupt while waiting skips the
                // update and only logs, and the activity still finishes.
                SoftphoneDialog.chatsem.acquire();  // we take a wait for access to the chats database (conversations)
                for (int j = 0; j < SoftPhoneApplication.chatConvs.size(); j++) {
                    if (SoftPhoneApplication.chatConvs.get(j).getConvId() == ChatEdit.GetCurrentConvId()) {
                        SoftPhoneApplication.chatConvs.get(j).setTName(inputText);
                        SoftPhoneApplication.chatConvs.get(j).setDescription(ChatEdit.GetChatDescription());
                        SoftPhoneApplication.chatConvs.get(j).setNumber(ChatEdit.GetChatNumber());
                        SoftPhoneApplication.chatConvs.get(j).setUpdate(true);
                        // Members are rebuilt from scratch; each one carries the conversation's
                        // name, picture, type, description and number plus its own admin flag.
                        SoftPhoneApplication.chatConvs.get(j).resetMembers();
                        for (int k = 0; k < mChatMembers.size(); k++) {
                            // ChatEdit's names and devices are rebuilt too: the first member
                            // replaces the old value and later ones are appended after a comma.
                            if (k == 0) {
                                ChatEdit.SetCurrentNames(mChatMembers.get(k));
                                ChatEdit.SetCurrentDevs(mChatDevs.get(k));
                            } else {
                                ChatEdit.AddCurrentNames("," + mChatMembers.get(k));
                                ChatEdit.AddCurrentDevs("," + mChatDevs.get(k));
                            }

                            SoftPhoneApplication.chatConvs.get(j).addMember(mChatDevs.get(k), SoftPhoneApplication.chatConvs.get(j).getTName(), SoftPhoneApplication.chatConvs.get(j).getImage(),
                                    SoftPhoneApplication.chatConvs.get(j).getType(), SoftPhoneApplication.chatConvs.get(j).getDescription(),  SoftPhoneApplication.chatConvs.get(j).getNumber(), mChatAdmins.get(k));
                        }
                        SoftPhoneApplication.chatConvs.get(j).setMembersAdmin(ChatEdit.GetCurrentAdmins());
                        ChatEdit.printString();
                        // Raised only once a conversation with the current id was found and
                        // updated.
                        SoftphoneDialog.bSendChat = true;
                        break;
                    }
                }
                SoftphoneDialog.chatsem.release();
            } catch (java.lang.InterruptedException ie) {
                if (SoftPhoneApplication.bLog)
                    Log.e(TAG, "Chat exception");
            }
        }
        // Reached on every path that passes validation, whether or not a conversation was updated.
        finish();
    }

    /**
     * Builds one "1" or "0" per member, in member order. A member's entry in the adapter's static
     * isAdminCheckedMap overrides the stored flag; members without an entry keep it. Example:
     * members Ann and Bob with flags "1","0" and the map holding Bob=true give "1,1". With no "1",
     * or a null member list, it returns false and ChatEdit is left unchanged.
     */
    private boolean AssignAdmins() {
        if (mChatMembers != null) {
            String admin = "";
            for (int i = 0; i < mChatMembers.size(); i++) {
                String chatMember = mChatMembers.get(i);
                String isAdmin = mChatAdmins.get(i);
                if (ChatMembersAdapter.isAdminCheckedMap.get(chatMember) != null) {
                    isAdmin = ChatMembersAdapter.isAdminCheckedMap.get(chatMember) ? "1" : "0";
                }
                if (admin.equals(""))
                    admin = isAdmin;
                else
                    admin = admin.concat("," + isAdmin);
            }
            if (!admin.contains("1"))
                return false;
            else
                ChatEdit.SetCurrentAdmins(admin);
            return true;
        } else
            return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // A new chat abandoned with back gets its conversation id reset.
        if (!ChatEdit.IsCurrentConvIdSet() ) {
            ChatEdit.ResetCurrentConvId();
        }
        // Empties the lists shared with the adapter, then detaches the adapter. There are none
        // when onCreate returned early.
        if (mChatMembers == null)
            return;
        // Clears the lists the adapter was built from before detaching it.
        mChatMembers.clear();
        mChatDevs.clear();
        mChatAdmins.clear();
        mRecyclerView.setAdapter(null);
    }

    @Override
    public void onStart() {
        SoftPhoneApplication.bChatActive = true;
        super.onStart();
        if (SoftPhoneApplication.bLog)
            Log.e(TAG, "onStart " + SoftPhoneApplication.bChatActive);
    }

    @Override
    public void onDestroy() {
        // Window focus for this screen is marked lost when it is destroyed.
        SoftPhoneApplication.bDetailsFocus = false;
        if (SoftPhoneApplication.bLog)
            Log.e(TAG, "onDestroy");
        super.onDestroy();
    }

    @Override
    public void onRestart() {
        super.onRestart();
        // handletimein is called only while the application dialog exists.
        if (SoftPhoneApplication.softphoneAppDialog != null)
            SoftPhoneApplication.softphoneAppDialog.handletimein();
        if (SoftPhoneApplication.bLog)
            Log.e(TAG, "onRestart DetAct");
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (SoftPhoneApplication.bLog || SoftPhoneApplication.bLog3)
            Log.e(TAG, "onWindowFocusChanged " + hasFocus);
        super.onWindowFocusChanged(hasFocus);
        // Gaining focus resets the heartbeat count to 15 and unlocks it; with the PBX socket down
        // it also requests a reconnect and marks the app as pinged alive.
        if (hasFocus) {
            SoftPhoneApplication.bDetailsFocus = hasFocus;
            SoftphoneDialog.iHeartBeatCount = 15;
            SoftphoneDialog.bHeartBeatLock = false;
            if (!SoftphoneDialog.bPbxSocketConnected) {
                SoftphoneDialog.bRetryConnection = true;
                SoftPhoneApplication.bPingedAlive = true;
            }
            // Focus back while bInDialog is still set, for example after the cancelable dialog was
            // closed without confirming, dismisses that dialog and clears the flag.
            if (SelectionFragment.bInDialog) {
                SelectionFragment.bInDialog = false;
                if (ActivityStyledDetails.dialog != null) {
                    ActivityStyledDetails.dialog.dismiss();
                    ActivityStyledDetails.dialog = null;
                }
            }
        } else {
            // Losing focus to anything but the member dialog drops the heartbeat count to 3 and
            // locks it.
            if (!SelectionFragment.bInDialog) {
                SoftPhoneApplication.bDetailsFocus = hasFocus;
                SoftphoneDialog.iHeartBeatCount = 3;
                SoftphoneDialog.bHeartBeatLock = true;
            }
        }
    }
}
