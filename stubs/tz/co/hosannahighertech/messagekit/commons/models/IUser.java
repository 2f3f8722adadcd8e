// Stand-in for the chat UI library tz.co.hosannahighertech.messagekit (not available here).
// Written from the app's callers only.
package tz.co.hosannahighertech.messagekit.commons.models;

public interface IUser {
    String getId();

    String getName();

    String getAvatar();
}
