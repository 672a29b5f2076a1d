/*
 * Notifications are kept in a list that callers fill with addItem, replace in place with
 * updateItem or empty with clear, each followed by the matching RecyclerView notification. Titles
 * are bold until the item reports read. Taps pass the row's view and current position, so a
 * listener can fetch the item with getItem and put an updated one back through updateItem.
 */
package app.home;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.w38s.R;

import java.util.ArrayList;
import java.util.List;

import app.data.NotificationItem;

/**
 * Rows of notifications: icon, title, message and date. Unread rows have a bold title.
 */
public class NotificationAdapter extends RecyclerView.Adapter<NotificationAdapter.RowHolder> {
    private final List<NotificationItem> items = new ArrayList<>();
    private OnItemClickListener onItemClickListener;

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public void addItem(NotificationItem item) {
        items.add(item);
        // The appended item is last, so its position is size minus one.
        notifyItemInserted(items.size() - 1);
    }

    public NotificationItem getItem(int position) {
        return items.get(position);
    }

    /**
     * position must lie inside the list; List.set throws IndexOutOfBoundsException otherwise.
     */
    public void updateItem(NotificationItem item, int position) {
        items.set(position, item);
        notifyItemChanged(position);
    }

    public void clear() {
        items.clear();
        // Every row goes away at once, so the whole data set is reported changed instead of
        // per-row removals.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public RowHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new RowHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_notification, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RowHolder holder, int position) {
        NotificationItem item = items.get(position);
        holder.title.setText(item.getTitle());
        // Both branches set the style, so a recycled row that was bold turns normal again for a
        // read item.
        holder.title.setTypeface(null, item.isRead() ? Typeface.NORMAL : Typeface.BOLD);
        holder.message.setText(item.getMessage());
        holder.date.setText(item.getDate());
        holder.itemView.setOnClickListener(v -> {
            // Read at click time. NO_POSITION means the row is no longer bound, and the click is
            // then ignored.
            int at = holder.getBindingAdapterPosition();
            if (onItemClickListener != null && at != RecyclerView.NO_POSITION) onItemClickListener.onItemClick(v, at);
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView title, message, date;

        RowHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.notification_title);
            message = itemView.findViewById(R.id.notification_message);
            date = itemView.findViewById(R.id.notification_date);
        }
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }
}
