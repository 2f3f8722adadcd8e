/*
 * Shows one chat conversation and keeps the shared static chat state in step with it. onCreate
 * copies the chosen conversation from SoftPhoneApplication.chatConvs into ChatEdit (members,
 * admins, name, ad hoc flag), or for an ad hoc chat with no id finds an existing two-member
 * conversation and requests its load through SoftphoneDialog fields. onStart and onNewIntent
 * rebuild the list from MessagesFixtures after updating this conversation's ChatMsg entries under
 * SoftphoneDialog.chatsem. Sending, deleting and typing changes edit the static lists or fields
 * and then raise SoftphoneDialog.bSendChat. onCreate must reach initAdapter before onStart, which
 * finishes the activity when the adapter is null.
 */
package com.tz.co.hosannahighertech.messagekit.sample.features.demo.styled;

import Helper.ChatEdit;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.elronix.softphonelib.ChatMsg;
import com.elronix.softphonelib.SoftPhoneApplication;
import com.tz.co.hosannahighertech.messagekit.sample.common.data.fixtures.MessagesFixtures;
import com.tz.co.hosannahighertech.messagekit.sample.common.data.model.Message;
import com.tz.co.hosannahighertech.messagekit.sample.features.demo.DemoMessagesActivity;
import com.vodafone.phone.R;

import dialog.SoftphoneDialog;

import java.util.ArrayList;
import java.util.Date;
import java.util.Objects;

import tz.co.hosannahighertech.messagekit.messages.MessageInput;
import tz.co.hosannahighertech.messagekit.messages.MessagesList;
import tz.co.hosannahighertech.messagekit.messages.MessagesListAdapter;
import tz.co.hosannahighertech.messagekit.utils.DateFormatter;

/**
 * Implements the input, attachment, typing and date-header callbacks so MessageInput and the
 * adapter report straight to this activity.
 */
public class ActivityStyledMessages extends DemoMessagesActivity
        implements MessageInput.InputListener,
        MessageInput.AttachmentsListener,
        MessageInput.TypingListener,
        DateFormatter.Formatter {

    private static final String TAG = "ActivityStyleMessages";

    private MessagesList messagesList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Both flags are raised before any base-class setup; onNewIntent ignores refreshes while
        // bChatActive is false, and onDestroy clears bMsgStart.
        SoftPhoneApplication.bChatActive = true;
        SoftPhoneApplication.bMsgStart=true;
        super.onCreate(savedInstanceState);
        if (SoftPhoneApplication.bLog) {
            Log.e(TAG, "onCreate");
        }
        if (SoftPhoneApplication.bLog8) {
            ChatEdit.printString();
        }
        // Becomes true only when the local device's member entry has admin "1" in a type 0
        // conversation; it decides whether the edit button is shown.
        boolean isAdmin = false;
        // Looks up the conversation with the current id and copies its ad hoc flag (type 1 gives
        // "1"), description and number into ChatEdit.
        if (ChatEdit.IsCurrentConvIdSet()) {
            ChatEdit.SetCurrentAdhoc("0");
            for (int i = 0; i < SoftPhoneApplication.chatConvs.size(); i++) {
                if (SoftPhoneApplication.chatConvs.get(i).getConvId() ==
                        ChatEdit.GetCurrentConvId()) {
                    if (SoftPhoneApplication.chatConvs.get(i).getType() == 1)
                        ChatEdit.SetCurrentAdhoc("1");
                    ChatEdit.SetChatDescription(
                            SoftPhoneApplication.chatConvs.get(i).getDescription());
                    ChatEdit.SetChatNumber(
                            SoftPhoneApplication.chatConvs.get(i).getNumber());
                    // Member lists are built only when ChatEdit has none, so lists already set are
                    // kept. Devs, names and admins are parallel comma-separated strings: the first
                    // member is written with Set, later ones appended with a leading comma, so
                    // devices D_7 then D_5 give "D_7,D_5".
                    if (ChatEdit.GetCurrentDevs().isEmpty() || ChatEdit.GetCurrentNames().isEmpty()) {
                        for (int j = 0; j < SoftPhoneApplication.chatConvs.get(i).
                                getMembersDevSize(); j++) {
                            // The local device is listed as "D_" plus spgidx; for that entry the
                            // name comes from sMyName instead of the conversation.
                            if (!SoftPhoneApplication.chatConvs.get(i).getMembersDev(j).
                                    equals("D_" + SoftPhoneApplication.spgidx)) {
                                if (ChatEdit.GetCurrentDevs().isEmpty() ||
                                        ChatEdit.GetCurrentNames().isEmpty()) {
                                    ChatEdit.SetCurrentDevs(
                                            SoftPhoneApplication.chatConvs.get(i).getMembersDev(j));
                                    ChatEdit.SetCurrentNames(
                                            SoftPhoneApplication.chatConvs.get(i).getMembersName(j));
                                    ChatEdit.SetCurrentAdmins(
                                            SoftPhoneApplication.chatConvs.get(i).getMembersAdmin(j));
                                } else {
                                    ChatEdit.AddCurrentDevs("," +
                                            SoftPhoneApplication.chatConvs.get(i).getMembersDev(j));
                                    ChatEdit.AddCurrentNames("," +
                                            SoftPhoneApplication.chatConvs.get(i).getMembersName(j));
                                    ChatEdit.AddCurrentAdmins("," +
                                            SoftPhoneApplication.chatConvs.get(i).getMembersAdmin(j));
                                }
                            } else {
                                if (ChatEdit.GetCurrentDevs().isEmpty() ||
                                        ChatEdit.GetCurrentNames().isEmpty()) {
                                    ChatEdit.SetCurrentDevs("D_" +
                                            SoftPhoneApplication.spgidx);
                                    ChatEdit.SetCurrentNames(
                                            SoftPhoneApplication.sMyName);
                                    ChatEdit.SetCurrentAdmins(
                                            SoftPhoneApplication.chatConvs.get(i).getMembersAdmin(j));
                                } else {
                                    ChatEdit.AddCurrentDevs(",D_" +
                                            SoftPhoneApplication.spgidx);
                                    ChatEdit.AddCurrentNames("," +
                                            SoftPhoneApplication.sMyName);
                                    ChatEdit.AddCurrentAdmins("," +
                                            SoftPhoneApplication.chatConvs.get(i).getMembersAdmin(j));
                                }
                                if (SoftPhoneApplication.chatConvs.get(i).getMembersAdmin(j).equals("1") &&
                                        SoftPhoneApplication.chatConvs.get(i).getType() == 0) {
                                    isAdmin = true;
                                }
                            }
                        }
                    }
                    // A conversation name is used only if none was set; if it stays empty, onStart
                    // derives one from the member names.
                    if (ChatEdit.GetCurrentChatName().isEmpty()) {
                        ChatEdit.SetCurrentChatName(
                                SoftPhoneApplication.chatConvs.get(i).getTName());
                    }
                    // Stops at the first conversation whose id matches.
                    break;
                }
            }
        }
        if (SoftPhoneApplication.bLog8) {
            ChatEdit.printString();
        }
        // Returning here skips setContentView and initAdapter; onStart then finishes the activity
        // when chatMsgs is null.
        if (SoftPhoneApplication.chatMsgs == null) {
            if (SoftPhoneApplication.bLog) {
                Log.e(TAG, "CHAT is NULL");
            }
            return;
        }

        // With no conversation id but an ad hoc chat, the local device is cut from the member list
        // to get the peer's device. Example: devs "D_7,D_5" with spgidx 5 gives "D_7", which is
        // then looked for in type 1 conversations of exactly two members.
        if (!ChatEdit.IsCurrentConvIdSet() && ChatEdit.GetCurrentAdhoc().equals("1")) {
            String dev = ChatEdit.GetCurrentDevs().replace(",D_" + SoftPhoneApplication.spgidx, "");
            for (int i = 0; i < SoftPhoneApplication.chatConvs.size(); i++) {
                if (SoftPhoneApplication.chatConvs.get(i).getType() == 1 &&
                        SoftPhoneApplication.chatConvs.get(i).getMembersDevSize() == 2 &&
                        (SoftPhoneApplication.chatConvs.get(i).getMembersDev(0).
                                equals(dev) ||
                                SoftPhoneApplication.chatConvs.get(i).getMembersDev(1).
                                        equals(dev))) {
                    // Adopts the found id and sets the SoftphoneDialog load fields (this id,
                    // offset 0, count flag off) before raising bLoadChat.
                    ChatEdit.SetCurrentConvId(SoftPhoneApplication.chatConvs.get(i).getConvId());
                    SoftphoneDialog.iLoadConvId = SoftPhoneApplication.chatConvs.get(i).getConvId();
                    SoftphoneDialog.iLoadOffset = 0;
                    SoftphoneDialog.bLoadChatCount = false;
                    SoftphoneDialog.bLoadChat = true;
                    break;
                }
            }

        }

        setContentView(R.layout.activity_styled_messages);

        Toolbar toolbar = (Toolbar) findViewById(R.id.messages_toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.back_arrow);
        // Back navigation clears the current conversation id before finishing, the same steps as
        // onBackPressed.
        toolbar.setNavigationOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                            ChatEdit.ResetCurrentConvId();
                            finish();
                    }
                });
        // The edit button is offered only for a known conversation where the local member is
        // admin.
        if (ChatEdit.IsCurrentConvIdSet() && isAdmin) {
            Objects.requireNonNull(getSupportActionBar()).setDisplayShowCustomEnabled(true); //enable it to display a custom view in the action bar.
            getSupportActionBar().setCustomView(R.layout.chatedit_icon);//add the custom view to the action bar
            // findViewById searches the whole window, which now includes the custom action bar
            // view holding btn_edit.
            ImageButton im = (ImageButton) findViewById(R.id.btn_edit);
            if (im != null) {
                im.setVisibility(View.VISIBLE);
                im.setOnClickListener(this::onClickEdit);
            }
        }
        messagesList = (MessagesList) findViewById(R.id.messagesList);
        // Must run after messagesList is found, since initAdapter attaches the adapter to it.
        initAdapter();

        MessageInput input = (MessageInput) findViewById(R.id.input);
        input.setInputListener(this);
        input.setAttachmentsListener(this);
        input.setTypingListener(this);

        // Drawing system bar backgrounds and clearing translucent status are both needed for
        // setStatusBarColor to take effect.
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.setStatusBarColor(getResources().getColor(R.color.color_primary_dark));
        // M is API 23, so screen-on is requested only from API 24 up.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }

    }

    @Override
    public void onRestart() {
        super.onRestart();
        if (SoftPhoneApplication.bLog) {
            Log.e(TAG, "onRestart");
        }
        // handletimein's result decides whether a chat reload is flagged when the screen comes
        // back.
        if (SoftPhoneApplication.softphoneAppDialog != null) {
            if (SoftPhoneApplication.softphoneAppDialog.handletimein()) {
                SoftphoneDialog.bLoadChat = true;
            }
        }
    }

    @Override
    public void onStart() {
        SoftPhoneApplication.bChatActive = true;
        SoftPhoneApplication.bMsgStart=true;
        super.onStart();
        if (SoftPhoneApplication.bLog) {
            Log.e(TAG, "onStart " + SoftPhoneApplication.bChatActive + " " + ChatEdit.GetCurrentConvId());
        }
        // Leaves when there is neither a conversation id nor any member device, or when the data
        // or adapter is missing.
        if ((!ChatEdit.IsCurrentConvIdSet() && ChatEdit.GetCurrentDevs().isEmpty()) ||
                (SoftPhoneApplication.chatMsgs == null) || (messagesAdapter == null)) {
            finish();
            return;
        }
        // Clearing first means each onStart rebuilds the list rather than adding duplicates.
        messagesAdapter.clear();
        if (ChatEdit.GetCurrentChatName().isEmpty()) {
            // Drops the local name from the member names to title the chat. Example: "Ann,Me,Bob"
            // with sMyName "Me" gives "Ann,Bob", and "Me,Ann" gives "Ann".
            ChatEdit.SetCurrentChatName(
                    ChatEdit.GetCurrentNames().
                            replace("," + SoftPhoneApplication.sMyName, "").
                            replace(SoftPhoneApplication.sMyName + ",", ""));
        }
        boolean updated = false;
        if (ChatEdit.IsCurrentConvIdSet()) {
            try {
                // chatsem guards chatMsgs; if acquire is interrupted, the catch logs and nothing
                // is released because nothing was taken.
                SoftphoneDialog.chatsem.acquire();
                for (int i = 0; i < SoftPhoneApplication.chatMsgs.size(); i++) {
                    ChatMsg cm = SoftPhoneApplication.chatMsgs.get(i);
                    if (cm.getConvId() == ChatEdit.GetCurrentConvId()) {
                        cm.setMsgTick(true);
                        // updated turns true only when setStatus(1) reports a change; those
                        // messages get write 1 and bSendChat is raised once after the list is
                        // rebuilt.
                        if (cm.setStatus(1)) {
                            cm.setWrite(1);
                            updated = true;
                        }
                    }
                }
                SoftphoneDialog.chatsem.release();

            } catch (InterruptedException e) {
                if (SoftPhoneApplication.bLog) {
                    Log.e(TAG,"Chat exception");
                }
            }
        }

        // A null result leaves the freshly cleared list empty.
        ArrayList<Message> messages = MessagesFixtures.getMessages(ChatEdit.GetCurrentConvId());
        if (messages != null) {
            messagesAdapter.addToEnd(messages, false);
        }
        if (SoftPhoneApplication.bLog8) {
            Log.e(TAG, "Init iLoadOffset " + SoftphoneDialog.iLoadOffset);
        }
        if (updated) {
            SoftphoneDialog.bSendChat = true;
        }
        TextView messagestoolbar_title = (TextView) findViewById(R.id.toolbar_title);
        messagestoolbar_title.setText(ChatEdit.GetCurrentChatName());
    }

    public void onClickEdit(View view) {
        // Details are flagged before ActivityStyledDetails starts so it opens for the current
        // chat's edit view.
        ChatEdit.SetCurrentChatDetails(false);
        startActivity(new Intent(SoftPhoneApplication.getAppContext(), ActivityStyledDetails.class));
    }

    @Override
    public void onBackPressed() {
            ChatEdit.ResetCurrentConvId();
            finish();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (SoftPhoneApplication.bLog) {
            Log.e(TAG, "onStop");
        }
    }

    @Override
    public void onDestroy() {
        if (SoftPhoneApplication.bLog) {
            Log.e(TAG, "onDestroy");
        }
        // Resets the load offset and current conversation so the next chat screen starts fresh;
        // bChatActive is not cleared here.
        SoftphoneDialog.iLoadOffset = 0;
        SoftPhoneApplication.bMsgStart=false;
        ChatEdit.ResetCurrentConvId();
        super.onDestroy();
    }

    private void initAdapter() {
        // "-1" is the sender id the adapter compares message authors against; enableSelectionMode
        // routes selection counts to onSelectionChanged.
        messagesAdapter = new MessagesListAdapter<>("-1", imageLoader);
        messagesAdapter.enableSelectionMode(this);
        messagesAdapter.setLoadMoreListener(this);
        messagesAdapter.setDateHeadersFormatter(this);
        messagesList.setAdapter(messagesAdapter);
    }

    @Override
    public boolean onSubmit(CharSequence input) {
        // getTextMessage builds the outgoing message from the current ChatEdit state; a null
        // result rejects the input by returning false.
        Message lastMessage = MessagesFixtures.getTextMessage(
                ChatEdit.GetCurrentConvId(),
                ChatEdit.GetCurrentDevs(),
                input.toString(),
                ChatEdit.GetCurrentAdhoc(),
                ChatEdit.GetCurrentChatName(), ChatEdit.GetCurrentAdmins());
        if (lastMessage == null) {
            return false;
        }
        // A message is shown and sending is signalled only when there is a conversation id or at
        // least one member device.
        if (ChatEdit.IsCurrentConvIdSet() || !ChatEdit.GetCurrentDevs().isEmpty()) {
            messagesAdapter.addToStart(lastMessage, true);
            SoftphoneDialog.bSendChat = true;
            return true;
        } else {
            if (SoftPhoneApplication.bLog) {
                Log.e(TAG, "onSubmit error");
            }
            return false;
        }
    }

    @Override
    public void onAddAttachments() {
        if (SoftPhoneApplication.bLog) {
            Log.e(TAG, "onAddAttachments");
        }
    }

    @Override
    public void onStartTyping() {
        // typingConvId 0 means not typing, so only the first keystroke of a stretch signals, and
        // onStopTyping signals once when it ends.
        if (SoftPhoneApplication.typingConvId == 0) {
            SoftPhoneApplication.typingConvId = ChatEdit.GetCurrentConvId();
            SoftPhoneApplication.typingState = true;
            SoftphoneDialog.bSendChat = true;
        }
    }

    @Override
    public void onStopTyping() {
        if (SoftPhoneApplication.typingConvId != 0) {
            SoftPhoneApplication.typingConvId = 0;
            SoftPhoneApplication.typingState = false;
            SoftphoneDialog.bSendChat = true;
        }
    }

    @Override
    public String format(Date date) {
        // Date headers read "today" or "yesterday" from string resources, otherwise day, month and
        // year.
        if (DateFormatter.isToday(date)) {
            return getString(R.string.today_msg);
        } else if (DateFormatter.isYesterday(date)) {
            return getString(R.string.yesterday_msg);
        } else {
            return DateFormatter.format(date, DateFormatter.Template.STRING_DAY_MONTH_YEAR);
        }
    }
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Intents with extras either hand over a new conversation id or report another party's
        // typing text; intents without extras trigger a full reload.
        if ( intent.getExtras() != null) {
            int convId = intent.getIntExtra("updatedConvId", -1);
            // The id is adopted only while none is set, and any message with id "-1" is removed.
            if(convId != -1 && !ChatEdit.IsCurrentConvIdSet()) {
                ChatEdit.SetCurrentConvId(convId);
                messagesAdapter.deleteById("-1");
                if (SoftPhoneApplication.bLog8) {
                    Log.e(TAG, "ConvId set to " + ChatEdit.GetCurrentConvId());
                }
                return;
            }
            convId = intent.getIntExtra("selectedConvId", -1);
            // Typing notices are applied only to the conversation on screen.
            if (convId == ChatEdit.GetCurrentConvId()) {
                // While the local user is typing, the notice is ignored.
                if (SoftPhoneApplication.typingConvId != 0) { // is typing
                } else {
                    String selectedText = intent.getStringExtra("selectedText");
                    // Text longer than one character replaces the "-1" entry with a new typing
                    // message; shorter text only removes it.
                    if (selectedText.length() > 1) {
                        Message typingMessage = MessagesFixtures.getTypingMessage(convId, selectedText);
                        if (typingMessage == null) {
                            return;
                        }
                        messagesAdapter.deleteById("-1");
                        messagesAdapter.addToStart(typingMessage, true);
                    } else
                        messagesAdapter.deleteById("-1");
                }
            }
            return;
        } else {
            // Reloads only while the chat screen is active, resetting the typing id and rebuilding
            // the list the same way as onStart.
            if (!SoftPhoneApplication.bChatActive) {
                return;
            }
            SoftPhoneApplication.typingConvId = 0;
            messagesAdapter.clear();
            boolean updated = false;
            try {
                SoftphoneDialog.chatsem.acquire();
                for (int i = 0; i < SoftPhoneApplication.chatMsgs.size(); i++) {
                    ChatMsg cm = SoftPhoneApplication.chatMsgs.get(i);
                    if (cm.getConvId() == ChatEdit.GetCurrentConvId()) {
                        cm.setMsgTick(true);
                        if (cm.setStatus(1)) {
                            cm.setWrite(1);
                            updated = true;
                        }
                    }
                }
                SoftphoneDialog.chatsem.release();

            } catch (InterruptedException e) {
                if (SoftPhoneApplication.bLog) {
                    Log.e(TAG,"Chat exception");
                }
            }

            ArrayList<Message> messages = MessagesFixtures.getMessages(ChatEdit.GetCurrentConvId());
            if (messages != null) {
                messagesAdapter.addToEnd(messages, false);
            }
            if (updated) {
                SoftphoneDialog.bSendChat = true;
            }
            return;
        }
    }

    @Override
    public void onSelectionChanged(int count) {
        Button btn_del = (Button) findViewById(R.id.delmsg1);
        if (btn_del != null) {
            // The delete button appears only while at least one message is selected.
            if (count == 0) {
                btn_del.setVisibility(View.GONE);
            } else {
                btn_del.setVisibility(View.VISIBLE);
                btn_del.setOnClickListener(this::onClick);
            }
        }
    }
    public void onClick(View view) {
        ArrayList<Message> messages = messagesAdapter.getSelectedMessages();
        for (int j = 0; j < messages.size(); j++) {
            // Adapter ids must be numeric strings, since they are parsed to match ChatMsg message
            // ids.
            int msgId = Integer.parseInt(messages.get(j).getId());
            try {
                // The semaphore is taken once per selected message; the first matching ChatMsg
                // gets write 2.
                SoftphoneDialog.chatsem.acquire();
                for (int i = 0; i < SoftPhoneApplication.chatMsgs.size(); i++) {
                    if (SoftPhoneApplication.chatMsgs.get(i).getMsgId() == msgId) {
                        SoftPhoneApplication.chatMsgs.get(i).setWrite(2);
                        break;
                    }
                }
                SoftphoneDialog.chatsem.release();
            } catch (InterruptedException e) {
                if (SoftPhoneApplication.bLog) {
                    Log.e(TAG,"Chat exception");
                }
            }
        }
        // The send flag is raised and the rows removed from the list after all selected messages
        // are marked.
        SoftphoneDialog.bSendChat = true;
        messagesAdapter.deleteSelectedMessages();
    }

    @Override
    public void onWindowFocusChanged(boolean mFocus) {
        if (SoftPhoneApplication.bLog || SoftPhoneApplication.bLog3) {
            Log.e(TAG, "onWindowFocusChanged " + mFocus);
        }
        super.onWindowFocusChanged(mFocus);
        // Focus decides the heartbeat settings: count 15 and unlocked with focus, count 3 and
        // locked without.
        SoftPhoneApplication.bMessagesFocus = mFocus;
        if (mFocus) {
            SoftphoneDialog.iHeartBeatCount = 15;
            SoftphoneDialog.bHeartBeatLock = false;
            // On regaining focus with the socket down, a reconnect is requested and the ping flag
            // set.
            if (!SoftphoneDialog.bPbxSocketConnected) {
                SoftphoneDialog.bRetryConnection = true;
                SoftPhoneApplication.bPingedAlive = true;
            }
        } else {
            SoftphoneDialog.iHeartBeatCount = 3;
            SoftphoneDialog.bHeartBeatLock = true;
        }
    }
}
