/*
 * An immutable chat-list entry: the constructor stores each value as given, and the IDialog
 * getters hand them to the message kit to build the list row.
 */
package com.tz.co.hosannahighertech.messagekit.sample.common.data.model;

import java.util.ArrayList;

import tz.co.hosannahighertech.messagekit.commons.models.IDialog;

/**
 * One conversation of the chat list. The id is the index in SoftPhoneApplication.chatMsgs of
 * the conversation's first message.
 */
public class Dialog implements IDialog<Message> {

    private final String id;
    private final String dialogPhoto;
    private final String dialogName;
    private final ArrayList<User> users;
    private final Message lastMessage;
    private final int unreadCount;

    /**
     * Name comes before photo here, the reverse of the field order; both are Strings, so swapped
     * arguments still compile.
     */
    public Dialog(String id, String name, String photo,
                  ArrayList<User> users, Message lastMessage, int unreadCount) {
        this.id = id;
        this.dialogName = name;
        this.dialogPhoto = photo;
        this.users = users;
        this.lastMessage = lastMessage;
        this.unreadCount = unreadCount;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getDialogPhoto() {
        return dialogPhoto;
    }

    @Override
    public String getDialogName() {
        return dialogName;
    }

    /**
     * Returns the list the constructor got, so later changes to it show here too.
     */
    @Override
    public ArrayList<User> getUsers() {
        return users;
    }

    @Override
    public Message getLastMessage() {
        return lastMessage;
    }

    @Override
    public int getUnreadCount() {
        return unreadCount;
    }
}
