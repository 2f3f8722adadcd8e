// Stand-in for the chat UI library tz.co.hosannahighertech.messagekit (not available here).
// Written from the app's callers only.
package tz.co.hosannahighertech.messagekit.dialogs;

import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import tz.co.hosannahighertech.messagekit.commons.ImageLoader;
import tz.co.hosannahighertech.messagekit.commons.models.IDialog;
import tz.co.hosannahighertech.messagekit.commons.models.IMessage;
import tz.co.hosannahighertech.messagekit.utils.DateFormatter;

/**
 * One row per dialog: picture, name, date and text of the last message, and the unread count.
 * The rows are built in code.
 */
public class DialogsListAdapter<DIALOG extends IDialog<?>>
        extends RecyclerView.Adapter<DialogsListAdapter.ViewHolder> {

    public interface OnDialogClickListener<DIALOG extends IDialog<?>> {
        void onDialogClick(DIALOG dialog);
    }

    private final List<DIALOG> items = new ArrayList<>();
    private final ImageLoader imageLoader;
    private OnDialogClickListener<DIALOG> onDialogClickListener;
    private DateFormatter.Formatter datesFormatter;

    public DialogsListAdapter(ImageLoader imageLoader) {
        this.imageLoader = imageLoader;
    }

    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    /** Replaces the list. Null entries (a dialog that could not be built) are left out. */
    public void setItems(List<DIALOG> dialogs) {
        items.clear();
        for (DIALOG d : dialogs) if (d != null) items.add(d);
        notifyDataSetChanged();
    }

    public void setOnDialogClickListener(OnDialogClickListener<DIALOG> listener) {
        onDialogClickListener = listener;
    }

    public void setDatesFormatter(DateFormatter.Formatter formatter) {
        datesFormatter = formatter;
        notifyDataSetChanged();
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
        DIALOG dialog = items.get(position);
        holder.name.setText(dialog.getDialogName());
        IMessage last = dialog.getLastMessage();
        Date date = last == null ? null : last.getCreatedAt();
        holder.text.setText(last == null ? "" : last.getText());
        holder.date.setText(date == null ? ""
                : datesFormatter != null ? datesFormatter.format(date)
                : DateFormatter.format(date, DateFormatter.Template.STRING_DAY_MONTH_YEAR));
        int unread = dialog.getUnreadCount();
        holder.unread.setText(String.valueOf(unread));
        holder.unread.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);
        holder.name.setTypeface(null, unread > 0 ? Typeface.BOLD : Typeface.NORMAL);
        if (imageLoader != null) {
            holder.photo.setVisibility(View.VISIBLE);
            imageLoader.loadImage(holder.photo, dialog.getDialogPhoto(), null);
        } else {
            holder.photo.setVisibility(View.GONE);
        }
        holder.itemView.setOnClickListener(v -> {
            int pos = holder.getAdapterPosition();
            if (onDialogClickListener != null && pos != RecyclerView.NO_POSITION)
                onDialogClickListener.onDialogClick(items.get(pos));
        });
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView photo;
        final TextView name, date, text, unread;

        ViewHolder(ViewGroup parent) {
            super(new LinearLayout(parent.getContext()));
            LinearLayout row = (LinearLayout) itemView;
            row.setLayoutParams(new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            row.setGravity(Gravity.CENTER_VERTICAL);
            int pad = dp(row, 12);
            row.setPadding(pad, pad, pad, pad);
            TypedValue bg = new TypedValue();
            if (row.getContext().getTheme().resolveAttribute(
                    android.R.attr.selectableItemBackground, bg, true))
                row.setBackgroundResource(bg.resourceId);

            photo = new ImageView(row.getContext());
            photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(row, 48), dp(row, 48));
            lp.setMarginEnd(pad);
            row.addView(photo, lp);

            LinearLayout body = new LinearLayout(row.getContext());
            body.setOrientation(LinearLayout.VERTICAL);
            row.addView(body, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

            LinearLayout top = line(body);
            name = text(top, 16, 1);
            date = text(top, 12, 0);
            LinearLayout bottom = line(body);
            text = text(bottom, 14, 1);
            unread = text(bottom, 12, 0);
            unread.setTypeface(null, Typeface.BOLD);
            unread.setPadding(pad / 2, 0, 0, 0);
        }

        private static LinearLayout line(LinearLayout parent) {
            LinearLayout l = new LinearLayout(parent.getContext());
            l.setGravity(Gravity.CENTER_VERTICAL);
            parent.addView(l, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return l;
        }

        private static TextView text(LinearLayout parent, int sp, float weight) {
            TextView t = new TextView(parent.getContext());
            t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
            t.setSingleLine(true);
            t.setEllipsize(TextUtils.TruncateAt.END);
            parent.addView(t, weight > 0
                    ? new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, weight)
                    : new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
            return t;
        }

        private static int dp(View v, int dp) {
            return Math.round(dp * v.getResources().getDisplayMetrics().density);
        }
    }
}
