// Stand-in for the chat UI library tz.co.hosannahighertech.messagekit (not available here).
// Written from the app's callers only.
package tz.co.hosannahighertech.messagekit.commons;

import android.widget.ImageView;

/** Loads an avatar or dialog picture from a URL into a view of the lists. */
public interface ImageLoader {
    void loadImage(ImageView imageView, String url, Object payload);
}
