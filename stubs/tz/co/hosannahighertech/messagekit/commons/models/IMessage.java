// Stand-in for the chat UI library tz.co.hosannahighertech.messagekit (not available here).
// Written from the app's callers only.
package tz.co.hosannahighertech.messagekit.commons.models;

import java.util.Date;

public interface IMessage {
    String getId();

    String getText();

    IUser getUser();

    Date getCreatedAt();
}
