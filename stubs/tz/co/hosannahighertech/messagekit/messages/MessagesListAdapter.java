// Stand-in for the chat UI library tz.co.hosannahighertech.messagekit (not available here).
// Written from the app's callers only.
package tz.co.hosannahighertech.messagekit.messages;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import tz.co.hosannahighertech.messagekit.commons.ImageLoader;
import tz.co.hosannahighertech.messagekit.commons.models.IMessage;
import tz.co.hosannahighertech.messagekit.utils.DateFormatter;

/**
 * Messages from newest (position 0, the start) to oldest (the end). Messages whose user id is
 * the sender id are outgoing (right, no avatar); the others are incoming (left, with avatar). A
 * message that starts a new day carries a date header. With selection enabled, a long press
 * starts selecting and, while anything is selected, a tap toggles a message.
 */
public class MessagesListAdapter<MESSAGE extends IMessage>
        extends RecyclerView.Adapter<MessagesListAdapter.ViewHolder> {

    public interface SelectionListener {
        void onSelectionChanged(int count);
    }

    public interface OnLoadMoreListener {
        void onLoadMore(int page, int totalItemsCount);
    }

    private static class Item<M> {
        final M message;
        boolean selected;

        Item(M message) {
            this.message = message;
        }
    }

    private final List<Item<MESSAGE>> items = new ArrayList<>();
    private final String senderId;
    private final ImageLoader imageLoader;
    private SelectionListener selectionListener;
    private OnLoadMoreListener loadMoreListener;
    private DateFormatter.Formatter dateHeadersFormatter;
    private RecyclerView recyclerView;
    private int selectedCount;
    private int page;
    private int lastLoadMoreCount = -1;

    public MessagesListAdapter(String senderId, ImageLoader imageLoader) {
        this.senderId = senderId;
        this.imageLoader = imageLoader;
    }

    public void enableSelectionMode(SelectionListener listener) {
        selectionListener = listener;
    }

    public void setLoadMoreListener(OnLoadMoreListener listener) {
        loadMoreListener = listener;
    }

    public void setDateHeadersFormatter(DateFormatter.Formatter formatter) {
        dateHeadersFormatter = formatter;
        notifyDataSetChanged();
    }

    public void clear() {
        items.clear();
        page = 0;
        lastLoadMoreCount = -1;
        notifyDataSetChanged();
        updateSelection();
    }

    /** Adds older messages after the oldest one; the list runs from newer to older unless reverse. */
    public void addToEnd(List<MESSAGE> messages, boolean reverse) {
        List<MESSAGE> add = new ArrayList<>(messages);
        if (reverse) Collections.reverse(add);
        int start = items.size();
        for (MESSAGE m : add) items.add(new Item<>(m));
        if (start > 0) notifyItemChanged(start - 1); // its date header depends on the next one
        notifyItemRangeInserted(start, add.size());
    }

    /** Adds a new message at the start (the bottom), scrolling to it when asked. */
    public void addToStart(MESSAGE message, boolean scroll) {
        items.add(0, new Item<>(message));
        notifyItemInserted(0);
        if (scroll && recyclerView != null) recyclerView.scrollToPosition(0);
    }

    public void deleteById(String id) {
        for (int i = items.size() - 1; i >= 0; i--) {
            if (id.equals(items.get(i).message.getId())) remove(i);
        }
        updateSelection();
    }

    public ArrayList<MESSAGE> getSelectedMessages() {
        ArrayList<MESSAGE> selected = new ArrayList<>();
        for (Item<MESSAGE> item : items) if (item.selected) selected.add(item.message);
        return selected;
    }

    public void deleteSelectedMessages() {
        for (int i = items.size() - 1; i >= 0; i--) {
            if (items.get(i).selected) remove(i);
        }
        updateSelection();
    }

    private void remove(int i) {
        items.remove(i);
        notifyItemRemoved(i);
        if (i > 0) notifyItemChanged(i - 1); // its date header depends on the next one
    }

    private void updateSelection() {
        int count = 0;
        for (Item<MESSAGE> item : items) if (item.selected) count++;
        if (count != selectedCount) {
            selectedCount = count;
            if (selectionListener != null) selectionListener.onSelectionChanged(count);
        }
    }

    /** Called by MessagesList when the oldest message is shown; once per size of the list. */
    void onScrolledToEnd() {
        if (loadMoreListener == null || items.size() == lastLoadMoreCount) return;
        lastLoadMoreCount = items.size();
        loadMoreListener.onLoadMore(++page, items.size());
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView rv) {
        recyclerView = rv;
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView rv) {
        recyclerView = null;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(parent);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Item<MESSAGE> item = items.get(position);
        MESSAGE m = item.message;
        Date date = m.getCreatedAt();
        Date older = position + 1 < items.size() ? items.get(position + 1).message.getCreatedAt() : null;
        String day = DateFormatter.format(date, DateFormatter.Template.STRING_DAY_MONTH_YEAR);
        boolean header = date != null
                && (older == null || !day.equals(DateFormatter.format(older, DateFormatter.Template.STRING_DAY_MONTH_YEAR)));
        holder.header.setVisibility(header ? View.VISIBLE : View.GONE);
        if (header)
            holder.header.setText(dateHeadersFormatter != null ? dateHeadersFormatter.format(date) : day);

        boolean outgoing = m.getUser() != null && senderId.equals(m.getUser().getId());
        holder.row.setGravity(outgoing ? Gravity.END : Gravity.START);
        holder.bubbleBg.setColor(outgoing ? 0xFFDCF1FF : 0xFFF0F0F0);
        if (!outgoing && imageLoader != null && m.getUser() != null) {
            holder.avatar.setVisibility(View.VISIBLE);
            imageLoader.loadImage(holder.avatar, m.getUser().getAvatar(), null);
        } else {
            holder.avatar.setVisibility(View.GONE);
        }
        holder.text.setText(m.getText());
        holder.time.setText(DateFormatter.format(date, DateFormatter.Template.TIME));
        holder.itemView.setBackgroundColor(item.selected ? 0x4033B5E5 : Color.TRANSPARENT);

        holder.row.setOnLongClickListener(v -> {
            if (selectionListener == null || selectedCount > 0) return false;
            toggle(holder);
            return true;
        });
        holder.row.setOnClickListener(v -> {
            if (selectionListener != null && selectedCount > 0) toggle(holder);
        });
    }

    private void toggle(ViewHolder holder) {
        int pos = holder.getAdapterPosition();
        if (pos == RecyclerView.NO_POSITION) return;
        items.get(pos).selected = !items.get(pos).selected;
        notifyItemChanged(pos);
        updateSelection();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView header, text, time;
        final LinearLayout row;
        final ImageView avatar;
        final GradientDrawable bubbleBg = new GradientDrawable();

        ViewHolder(ViewGroup parent) {
            super(new LinearLayout(parent.getContext()));
            LinearLayout root = (LinearLayout) itemView;
            root.setOrientation(LinearLayout.VERTICAL);
            root.setLayoutParams(new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            int pad = dp(root, 8);
            root.setPadding(pad, pad / 2, pad, pad / 2);

            header = new TextView(root.getContext());
            header.setGravity(Gravity.CENTER_HORIZONTAL);
            header.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            header.setPadding(0, pad, 0, pad);
            root.addView(header, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            row = new LinearLayout(root.getContext());
            row.setGravity(Gravity.BOTTOM);
            root.addView(row, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            avatar = new ImageView(root.getContext());
            avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(root, 36), dp(root, 36));
            lp.setMarginEnd(pad);
            row.addView(avatar, lp);

            LinearLayout bubble = new LinearLayout(root.getContext());
            bubble.setOrientation(LinearLayout.VERTICAL);
            bubble.setPadding(pad + pad / 2, pad, pad + pad / 2, pad);
            bubbleBg.setCornerRadius(dp(root, 12));
            bubble.setBackground(bubbleBg);
            bubble.setMinimumWidth(dp(root, 64));
            row.addView(bubble, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            text = new TextView(root.getContext());
            text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            text.setTextColor(Color.BLACK);
            text.setMaxWidth(parent.getResources().getDisplayMetrics().widthPixels * 3 / 4);
            bubble.addView(text);
            time = new TextView(root.getContext());
            time.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
            time.setGravity(Gravity.END);
            bubble.addView(time, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        private static int dp(View v, int dp) {
            return Math.round(dp * v.getResources().getDisplayMetrics().density);
        }
    }
}
