package com.tz.co.hosannahighertech.messagekit.sample.features.demo;

import Helper.ChatEdit;

import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.elronix.softphonelib.SoftPhoneApplication;
import com.squareup.picasso.Picasso;
import com.tz.co.hosannahighertech.messagekit.sample.common.data.model.Message;

import dialog.SoftphoneDialog;

import tz.co.hosannahighertech.messagekit.commons.ImageLoader;
import tz.co.hosannahighertech.messagekit.messages.MessagesListAdapter;

/**
 * Base of the chat screens. It provides the avatar loader and the message adapter field that a
 * subclass with a message list fills, and asks the engine for older history when that list is
 * scrolled to its oldest message. It sets no content and does not touch the list itself.
 */
public abstract class DemoMessagesActivity extends AppCompatActivity
        implements MessagesListAdapter.SelectionListener,
        MessagesListAdapter.OnLoadMoreListener {

    private static final String TAG = "DemoMessagesActivity";
    /** Messages per history page requested by the engine (WebSock: limit 50, offset page * 50). */
    private static final int PAGE_SIZE = 50;

    protected ImageLoader imageLoader;
    protected MessagesListAdapter<Message> messagesAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        imageLoader = (imageView, url, payload) -> Picasso.get().load(url).into(imageView);
    }

    @Override
    public void onSelectionChanged(int count) {
    }

    /**
     * Requests the next page of the current conversation's history, but only while every page
     * asked for so far came back full: a short page means there is nothing older.
     */
    @Override
    public void onLoadMore(int page, int totalItemsCount) {
        if (!ChatEdit.IsCurrentConvIdSet()
                || totalItemsCount < (SoftphoneDialog.iLoadOffset + 1) * PAGE_SIZE) {
            return;
        }
        try {
            SoftphoneDialog.chatsem.acquire();
            SoftphoneDialog.iLoadConvId = ChatEdit.GetCurrentConvId();
            SoftphoneDialog.iLoadOffset++;
            SoftphoneDialog.bLoadChatCount = false;
            SoftphoneDialog.bLoadChat = true;
            SoftphoneDialog.chatsem.release();
        } catch (InterruptedException e) {
            if (SoftPhoneApplication.bLog) Log.e(TAG, "Chat exception");
        }
    }
}
