/*
 * Product cards for a home section are each inflated from a grid or a list layout, chosen by
 * gridView. gridView starts from the stored preference and can be switched with setGridView.
 * Products are appended with addItem. Card taps and order-button taps pass the current adapter
 * position to the Listener, which can look the product up with getItem. Binding goes through
 * SectionViewHolder, whose price and order views may be absent, so layouts without them still
 * bind.
 */
package app.home;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.w38s.R;

import java.util.ArrayList;
import java.util.List;

import app.data.AppPrefs;
import app.data.ProductItem;

/**
 * Product cards of a home section, as a grid or a list, each with an "order" button.
 */
public class SectionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Every position gets the same one of these two view types at a time. A mode change therefore
     * makes RecyclerView inflate holders for the new layout instead of reusing those of the old
     * one.
     */
    private static final int TYPE_LIST = 0;
    private static final int TYPE_GRID = 1;

    /**
     * Protected so subclasses can use it; binding passes it to Glide and AppPrefs.
     */
    protected final Activity activity;
    private final List<ProductItem> items = new ArrayList<>();
    private Listener listener;
    private boolean gridView;

    public SectionAdapter(Activity activity) {
        this.activity = activity;
        this.gridView = AppPrefs.getInstance(activity).isGridView();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public Listener getListener() {
        return listener;
    }

    public ProductItem getItem(int position) {
        return items.get(position);
    }

    public void addItem(ProductItem item) {
        items.add(item);
        notifyItemInserted(items.size() - 1);
    }

    /** Switches between the card grid and the row list; the views are rebuilt. */
    public void setGridView(boolean gridView) {
        this.gridView = gridView;
        // A full change is needed because the view type of every position changes at once.
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        return gridView ? TYPE_GRID : TYPE_LIST;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        int layout = viewType == TYPE_GRID ? R.layout.item_section_product_grid : R.layout.item_section_product_list;
        return new SectionViewHolder(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        SectionViewHolder row = (SectionViewHolder) holder;
        ProductItem item = items.get(position);
        row.name.setText(item.getName());
        // An empty URL clears the image, so a recycled card does not show the previous product's
        // picture.
        if (item.getImageUrl().isEmpty()) row.image.setImageDrawable(null);
        else Glide.with(activity).load(AppPrefs.getInstance(activity).resolveUrl(item.getImageUrl())).into(row.image);
        row.itemView.setOnClickListener(v -> {
            // The position is read at click time, so items inserted after binding do not shift
            // which position the listener receives.
            if (listener != null) listener.onItemClick(holder.getBindingAdapterPosition());
        });
        // Subclass rows (ItemCountAdapter's count cards) may have no price or order button.
        if (row.price != null) row.price.setText(item.getPrice());
        if (row.order != null) row.order.setOnClickListener(v -> {
            if (listener != null) listener.onOrderClick(holder.getBindingAdapterPosition());
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class SectionViewHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView name, price;
        final View order;

        public SectionViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.image);
            name = itemView.findViewById(R.id.title);
            // findViewById returns null when the inflated layout lacks the id, which is why
            // binding checks price and order before use.
            price = itemView.findViewById(R.id.product_price);
            order = itemView.findViewById(R.id.product_order);
        }
    }

    public interface Listener {
        void onItemClick(int position);
        void onOrderClick(int position);
    }
}
