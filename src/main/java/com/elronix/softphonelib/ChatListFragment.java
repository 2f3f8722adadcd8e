/*
 * Shows the list of chat conversations. onCreateView builds a messagekit DialogsListAdapter filled
 * from DialogsFixtures.getDialogs() and keeps it in a static field, so the static updateAdaptor
 * can clear and refill it without a fragment instance. The shared chat data is read, and the load
 * request fields are written, while SoftphoneDialog.chatsem is held. A swipe-to-refresh spinner
 * and a no-chats placeholder show whether chats are loading or empty. Clicking a row selects that
 * conversation in ChatEdit, sets SoftphoneDialog's load fields and opens the messages screen;
 * onStart reopens a conversation that ChatEdit still marks as being edited.
 */
package com.elronix.softphonelib;

import Helper.ChatEdit;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.squareup.picasso.Picasso;
import com.tz.co.hosannahighertech.messagekit.sample.common.data.fixtures.DialogsFixtures;
import com.tz.co.hosannahighertech.messagekit.sample.common.data.model.Dialog;
import com.tz.co.hosannahighertech.messagekit.sample.features.demo.styled.ActivityStyledDetails;
import com.tz.co.hosannahighertech.messagekit.sample.features.demo.styled.ActivityStyledMessages;

import dialog.SoftphoneDialog;

import java.util.Date;

import tz.co.hosannahighertech.messagekit.commons.ImageLoader;
import tz.co.hosannahighertech.messagekit.dialogs.DialogsList;
import tz.co.hosannahighertech.messagekit.dialogs.DialogsListAdapter;
import tz.co.hosannahighertech.messagekit.utils.DateFormatter;

public class ChatListFragment extends Fragment implements DialogsListAdapter.OnDialogClickListener<Dialog> {

    protected static final String TAG = "ChatListFragment";

    private DialogsList dialogsList;

    /**
     * Static so that updateAdaptor can reach it. Each onCreateView replaces it, so it refers to
     * the most recently created list.
     */
    static DialogsListAdapter<Dialog> adaptor;
    public static boolean bReturn = false;

    Animation scaleUp;

    View rootView;

    /**
     * Set in onCreate, which runs before onCreateView, so the adapter built there gets a
     * Picasso-backed loader rather than null.
     */
    ImageLoader imageLoader;

    /**
     * Leaves the list alone if no adapter has been created yet. Otherwise it clears the list first
     * and refills it only when chatMsgs has entries, so an empty or null chatMsgs leaves the list
     * empty. The spinner and placeholder are looked up through
     * SoftPhoneActivity.softphoneActivity, so they change only while that activity's layout
     * contains them.
     */
    public static void updateAdaptor() {
        if (SoftPhoneApplication.bLog || SoftPhoneApplication.bLog8) Log.e(TAG, "updateAdaptor");

        if (adaptor != null) {
            adaptor.clear();

            try {
                if (SoftPhoneApplication.chatMsgs != null && !SoftPhoneApplication.chatMsgs.isEmpty()) {
                    SoftphoneDialog.chatsem.acquire();
                    adaptor.setItems(DialogsFixtures.getDialogs());
                    SoftphoneDialog.chatsem.release();
                }
            } catch (InterruptedException e) {
                if (SoftPhoneApplication.bLog) Log.e(TAG, "Chat Adapter exception");
            }
        }


        SwipeRefreshLayout swipeRefreshLayout = SoftPhoneActivity.softphoneActivity.findViewById(R.id.swiperefresh2);
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setOnRefreshListener(SoftPhoneActivity.softphoneActivity);
            swipeRefreshLayout.setRefreshing(false);
        }

        ImageView nochats      = SoftPhoneActivity.softphoneActivity.findViewById(R.id.nochats);
        TextView  nochatsText1 = SoftPhoneActivity.softphoneActivity.findViewById(R.id.nochatsText1);
        TextView  nochatsText2 = SoftPhoneActivity.softphoneActivity.findViewById(R.id.nochatsText2);
        if (nochats != null) {
            // The placeholder shows only when there are no dialogs and chats were not loaded from
            // cache; an empty list restored from cache, for example, keeps it hidden.
            if (DialogsFixtures.getDialogs().isEmpty() && !SoftPhoneApplication.bChatsLoadedFromCache) {
                nochats.setVisibility(View.VISIBLE);
                nochatsText1.setVisibility(View.VISIBLE);
                nochatsText2.setVisibility(View.VISIBLE);
            } else {
                nochats.setVisibility(View.GONE);
                nochatsText1.setVisibility(View.GONE);
                nochatsText2.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Inflates the list layout and sets up the keypad and return buttons. It then sets the spinner
     * and placeholder from the current load state, and finally builds the adapter under chatsem
     * and attaches it to dialogsList.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FirebaseCrashlytics.getInstance().setCustomKey("view", "chatFrag");
        rootView = inflater.inflate(R.layout.activity_styled_dialogs, container, false);

        getActivity();
        dialogsList = rootView.findViewById(R.id.dialogsList);

        Button button  = rootView.findViewById(R.id.keypad1);
        scaleUp = AnimationUtils.loadAnimation(getActivity(), R.anim.zoom_in);
        button.startAnimation(scaleUp);
        button.setOnClickListener(SoftPhoneActivity.softphoneActivity);

        button  = rootView.findViewById(R.id.return1);
        if (button != null) {
            // The return button stays visible, with a shake animation, only when apps exists and
            // GetAnyStates returns true for ST_HOLD. In that case toast1Count is lowered by one
            // but never below zero; otherwise the button is hidden.
            boolean bEnable = true;
            if (SoftPhoneActivity.apps != null) {
                if (SoftPhoneActivity.apps.GetAnyStates(SoftphoneDialog.iCurrentApp,AppStates.ST_HOLD,false)) {
                    if (SoftPhoneActivity.toast1Count > 0) SoftPhoneActivity.toast1Count--;
                    scaleUp = AnimationUtils.loadAnimation(getActivity(), R.anim.shake);
                    button.startAnimation(scaleUp);
                    button.setOnClickListener(SoftPhoneActivity.softphoneActivity);
                    bEnable = false;
                }
            }

            if (bEnable)  button.setVisibility(View.GONE);
        }

        SwipeRefreshLayout swipeRefreshLayout = rootView.findViewById(R.id.swiperefresh2);
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setOnRefreshListener(SoftPhoneActivity.softphoneActivity);

            if (SoftphoneDialog.bLoadChat || SoftphoneDialog.iLoadChatMembers != -1 || SoftPhoneApplication.chatMsgs.size() == 0) {
                // show refreshing while chats are still loading
                swipeRefreshLayout.setRefreshing(true);
                // Only when the PBX socket is not connected is a 5000 ms fallback posted; it stops
                // the spinner and shows the placeholder if chatMsgs is still empty and nothing
                // came from cache. When the socket is connected, the spinner is left on here, and
                // updateAdaptor is one place that turns it off.
                if (!SoftphoneDialog.bPbxSocketConnected)
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            SwipeRefreshLayout swipeRefreshLayout2 = rootView.findViewById(R.id.swiperefresh2);
                            if (swipeRefreshLayout2 != null) {
                                swipeRefreshLayout2.setRefreshing(false);
                                if (SoftPhoneApplication.chatMsgs != null && SoftPhoneApplication.chatMsgs.isEmpty() && !SoftPhoneApplication.bChatsLoadedFromCache && SoftPhoneActivity.softphoneActivity != null) {
                                    ImageView nochats = SoftPhoneActivity.softphoneActivity.findViewById(R.id.nochats);
                                    TextView nochatsText1 = SoftPhoneActivity.softphoneActivity.findViewById(R.id.nochatsText1);
                                    TextView nochatsText2 = SoftPhoneActivity.softphoneActivity.findViewById(R.id.nochatsText2);
                                    if (nochats != null) {
                                        nochats.setVisibility(View.VISIBLE);
                                        nochatsText1.setVisibility(View.VISIBLE);
                                        nochatsText2.setVisibility(View.VISIBLE);
                                    }
                                }
                            }
                        }
                    }, 5000);
            } else {
                swipeRefreshLayout.setRefreshing(false);
                if (SoftPhoneApplication.chatMsgs != null && SoftPhoneApplication.chatMsgs.isEmpty() && !SoftPhoneApplication.bChatsLoadedFromCache) {
                    ImageView nochats      = SoftPhoneActivity.softphoneActivity.findViewById(R.id.nochats);
                    TextView  nochatsText1 = SoftPhoneActivity.softphoneActivity.findViewById(R.id.nochatsText1);
                    TextView  nochatsText2 = SoftPhoneActivity.softphoneActivity.findViewById(R.id.nochatsText2);
                    if (nochats != null) {
                        nochats.setVisibility(View.VISIBLE);
                        nochatsText1.setVisibility(View.VISIBLE);
                        nochatsText2.setVisibility(View.VISIBLE);
                    }
                }
            }
        }

        try {
            // chatsem is held while the fixtures are read and the adapter is installed. The
            // adapter gets this fragment as its click listener and format() as its date formatter.
            SoftphoneDialog.chatsem.acquire();
            adaptor = new DialogsListAdapter<>(imageLoader);
            adaptor.setItems(DialogsFixtures.getDialogs());
            adaptor.setOnDialogClickListener(this);
            adaptor.setDatesFormatter(this::format);

            dialogsList.setAdapter(adaptor);
            SoftphoneDialog.chatsem.release();
        } catch (InterruptedException e) {
            if (SoftPhoneApplication.bLog) Log.e(TAG, "Chat Adapter exception");
        }

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Picasso loads each url into the target view; the payload argument is not used.
        this.imageLoader = (imageView, url, payload) -> Picasso.get().load(url).into(imageView);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
        public void onStart() {
            super.onStart();
            if (SoftPhoneApplication.bLog8) Log.e(TAG, "onStart");
            // Each time the fragment starts and ChatEdit still marks a conversation as being
            // edited, the matching screen is reopened. Only the messages path calls
            // SetNewCurrentConvId before starting.
            if (ChatEdit.IsEditingCurrentConvId()) {
                if (SoftPhoneApplication.bLog8) ChatEdit.printString();
                // no chat details and adhoc flag "0": open ActivityStyledDetails
                if (!ChatEdit.GetCurrentChatDetails() && ChatEdit.GetCurrentAdhoc().equals("0")) {
                    Intent in = new Intent(SoftPhoneApplication.getAppContext(), ActivityStyledDetails.class);
                    startActivity(in);
                } else { // ActivityStyledMessages
                    Intent in = new Intent(SoftPhoneApplication.getAppContext(), ActivityStyledMessages.class);
                    ChatEdit.SetNewCurrentConvId();
                    startActivity(in);
                }
            }
        }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();


    }

    /**
     * Chooses the date label in the list. A message from today shows its time, one from yesterday
     * shows the yesterday_msg string, one from earlier this year shows day and month, and an older
     * one shows day, month and year.
     */
    public String format(Date date) {
        if (DateFormatter.isToday(date)) return DateFormatter.format(date, DateFormatter.Template.TIME);
        else if (DateFormatter.isYesterday(date)) return getString(R.string.yesterday_msg);
        else if (DateFormatter.isCurrentYear(date)) return DateFormatter.format(date, DateFormatter.Template.STRING_DAY_MONTH);
        else return DateFormatter.format(date, DateFormatter.Template.STRING_DAY_MONTH_YEAR);
    }

    /**
     * Ignores clicks while chatMsgs is null or empty, spgidx is null or bMsgStart is set.
     * Otherwise, under chatsem, it makes the clicked conversation ChatEdit's current one and
     * points the load fields at the start of that conversation (offset 0, bLoadChatCount false,
     * bLoadChat true), then starts the messages activity.
     */
    @Override
    public void onDialogClick(Dialog clickedDialog) {
        if (!(SoftPhoneApplication.chatMsgs != null && !SoftPhoneApplication.chatMsgs.isEmpty() && SoftPhoneApplication.spgidx != null && !SoftPhoneApplication.bMsgStart)) return;
        Intent in = null;

        try {
            SoftphoneDialog.chatsem.acquire();

            // the dialog id is the index in chatMsgs
            ChatMsg clickedMsg = SoftPhoneApplication.chatMsgs.get(Integer.parseInt(clickedDialog.getId()));

            if (SoftPhoneApplication.bLog8) Log.e(TAG, "Select Msg  " + clickedMsg.getConvId());

            in = new Intent(SoftPhoneApplication.getAppContext(), ActivityStyledMessages.class);

            ChatEdit.ResetCurrentConvId();
            ChatEdit.SetCurrentConvId(clickedMsg.getConvId());

            SoftphoneDialog.iLoadConvId = clickedMsg.getConvId();
            SoftphoneDialog.iLoadOffset = 0;
            SoftphoneDialog.bLoadChatCount = false;
            SoftphoneDialog.bLoadChat = true;

            SoftphoneDialog.chatsem.release();
        } catch (InterruptedException e) {
            if (SoftPhoneApplication.bLog) Log.e(TAG, "Chat exception");
        }
        startActivity(in);
    }
}
