/*
 * Keeps an in-memory list of testimonials that callers extend one item at a time with addItem.
 * Each insertion notifies only the new last position. Binding copies an item's four strings into a
 * row inflated from item_testimonial. When the entry is the signed-in user's own, the localized
 * testimonial_you text in parentheses is appended to the name.
 */
package home;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.w38s.R;

import java.util.ArrayList;
import java.util.List;

import model.TestimonialItem;

/**
 * Rows of testimonials: name, phone, message and date; the user's own is marked.
 */
public class TestimonialAdapter extends RecyclerView.Adapter<TestimonialAdapter.RowHolder> {
    private final List<TestimonialItem> items = new ArrayList<>();

    public void addItem(TestimonialItem item) {
        items.add(item);
        // After the add, size()-1 is the new item's index. For example, the third item added is
        // reported at position 2, so only that row is inserted.
        notifyItemInserted(items.size() - 1);
    }

    @NonNull
    @Override
    public RowHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new RowHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_testimonial, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RowHolder holder, int position) {
        TestimonialItem item = items.get(position);
        // The user's own entry reads as name, space, then testimonial_you in parentheses. Every
        // other entry shows the bare name.
        holder.name.setText(item.isUser() ? item.getName() + " (" + holder.itemView.getContext().getString(R.string.testimonial_you) + ")" : item.getName());
        holder.phone.setText(item.getPhone());
        holder.message.setText(item.getMessage());
        holder.date.setText(item.getDate());
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class RowHolder extends RecyclerView.ViewHolder {
        /**
         * The four views are looked up once per holder and reused each time the holder is rebound
         * to another position.
         */
        final TextView name, phone, message, date;

        RowHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.testimonial_name);
            phone = itemView.findViewById(R.id.testimonial_phone);
            message = itemView.findViewById(R.id.testimonial_message);
            date = itemView.findViewById(R.id.testimonial_date);
        }
    }
}
