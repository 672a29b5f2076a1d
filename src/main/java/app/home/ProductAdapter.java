/*
 * Products appended with add can be narrowed through the Filter from getFilter, which matches the
 * query as a case-insensitive substring of the name. Two lists work together: all holds every
 * product, and shown is what the RecyclerView reads. shown points at all itself until a filter
 * publishes a separate list of matches. performFiltering builds the result and publishResults
 * swaps shown and rebinds. A tap reports the bound product rather than its position.
 */
package app.home;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.w38s.R;

import java.util.ArrayList;
import java.util.List;

import app.data.ProductItem;

/**
 * Products to choose from, filtered by a text on the name. A tap reports the product.
 */
public class ProductAdapter extends RecyclerView.Adapter<ProductAdapter.RowHolder> implements Filterable {
    private final Activity activity;
    private final List<ProductItem> all = new ArrayList<>();
    /**
     * Rows are read only from this list. Once a filtered result is published it is a separate list
     * that add does not extend, so new products stay hidden until the next filter run.
     */
    private List<ProductItem> shown = all;
    private SelectionListener selectionListener;

    public ProductAdapter(Activity activity) {
        this.activity = activity;
    }

    public void setSelectionListener(SelectionListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    public void add(ProductItem item) {
        all.add(item);
        // Until a filter is applied the shown list is the full list itself.
        if (shown == all) notifyItemInserted(all.size() - 1);
    }

    public void clear() {
        all.clear();
        // Points shown back at the full list, dropping any filtered view along with the items.
        shown = all;
        notifyDataSetChanged();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence text) {
                // Null and blank queries both become empty; for example, "  Tea " becomes "tea".
                String query = text == null ? "" : text.toString().trim().toLowerCase();
                List<ProductItem> matches = new ArrayList<>();
                for (ProductItem item : all) {
                    if (query.isEmpty() || item.getName().toLowerCase().contains(query)) matches.add(item);
                }
                FilterResults results = new FilterResults();
                // An empty query publishes all itself rather than the copy, so shown is all again
                // and later adds appear at once.
                results.values = query.isEmpty() ? all : matches;
                // Equals the size of the published list in both cases, since an empty query
                // matches every item.
                results.count = matches.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence text, FilterResults results) {
                shown = (List<ProductItem>) results.values;
                notifyDataSetChanged();
            }
        };
    }

    @NonNull
    @Override
    public RowHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new RowHolder(LayoutInflater.from(activity).inflate(R.layout.item_product, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RowHolder holder, int position) {
        ProductItem item = shown.get(position);
        holder.name.setText(item.getName());
        holder.price.setText(item.getPrice());
        // item is captured at bind time. A rebind after filtering sets a new listener for
        // whichever product then sits at this position.
        holder.itemView.setOnClickListener(v -> {
            if (selectionListener != null) selectionListener.onSelected(item);
        });
    }

    @Override
    public int getItemCount() {
        return shown.size();
    }

    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView name, price;

        RowHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.product_name);
            price = itemView.findViewById(R.id.product_price);
        }
    }

    public interface SelectionListener {
        void onSelected(ProductItem product);
    }
}
