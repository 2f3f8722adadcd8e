// Stand-in for the chat UI library tz.co.hosannahighertech.messagekit (not available here).
// Written from the app's callers only.
package tz.co.hosannahighertech.messagekit.messages;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import tz.co.hosannahighertech.messagekit.commons.models.IMessage;

/**
 * The messages of one chat, newest at the bottom: the adapter's start (position 0) is laid out
 * at the bottom and its end, the oldest message, at the top.
 */
public class MessagesList extends RecyclerView {
    private final LinearLayoutManager layoutManager;

    public MessagesList(Context context) {
        this(context, null);
    }

    public MessagesList(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MessagesList(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        layoutManager = new LinearLayoutManager(context, RecyclerView.VERTICAL, true);
        setLayoutManager(layoutManager);
    }

    public <MESSAGE extends IMessage> void setAdapter(MessagesListAdapter<MESSAGE> adapter) {
        super.setAdapter(adapter);
        clearOnScrollListeners();
        addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Scrolled by the user up to the oldest message: ask for older ones.
                if (dy != 0 && layoutManager.findLastVisibleItemPosition() >= adapter.getItemCount() - 1)
                    adapter.onScrolledToEnd();
            }
        });
    }
}
