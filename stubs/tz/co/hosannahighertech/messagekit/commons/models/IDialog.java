// Stand-in for the chat UI library tz.co.hosannahighertech.messagekit (not available here).
// Written from the app's callers only.
package tz.co.hosannahighertech.messagekit.commons.models;

import java.util.List;

public interface IDialog<MESSAGE extends IMessage> {
    String getId();

    String getDialogPhoto();

    String getDialogName();

    List<? extends IUser> getUsers();

    MESSAGE getLastMessage();

    int getUnreadCount();
}
