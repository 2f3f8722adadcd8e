package com.tz.co.hosannahighertech.messagekit.sample.common.data.model;

import tz.co.hosannahighertech.messagekit.commons.models.IUser;

/**
 * A chat participant. Id "-1" is this user, which the message list shows as outgoing.
 */
public class User implements IUser {

    private final String id;
    private final String name;
    private final String avatar;

    public User(String id, String name, String avatar, boolean online) {
        this.id = id;
        this.name = name;
        this.avatar = avatar;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getAvatar() {
        return avatar;
    }
}
