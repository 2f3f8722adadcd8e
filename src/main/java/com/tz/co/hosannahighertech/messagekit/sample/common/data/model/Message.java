/*
 * A chat message for the message kit: id, sender and text are fixed at construction, and only the
 * creation time can change afterwards.
 */
package com.tz.co.hosannahighertech.messagekit.sample.common.data.model;

import java.util.Date;

import tz.co.hosannahighertech.messagekit.commons.models.IMessage;

/**
 * One chat message. The id is the ChatMsg msgId as a string ("-1" for the typing indicator).
 */
public class Message implements IMessage {

    private final String id;
    private final String text;
    private final User user;
    private Date createdAt;

    /**
     * Without a time, the message is stamped with the current moment.
     */
    public Message(String id, User user, String text) {
        this(id, user, text, new Date());
    }

    public Message(String id, User user, String text, Date createdAt) {
        this.id = id;
        this.text = text;
        this.user = user;
        this.createdAt = createdAt;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getText() {
        return text;
    }

    @Override
    public Date getCreatedAt() {
        return createdAt;
    }

    @Override
    public User getUser() {
        return user;
    }

    /**
     * The only mutable field; getCreatedAt returns this same Date object, so later changes to it
     * show there too.
     */
    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }
}
