/*
 * Content tiles are bound into a grid, each icon loaded through Glide from a URL that AppPrefs
 * resolves, and cropped to a circle when circleIcon is set. A tap goes from the bound click
 * listener to onTileClick. In multi-select mode it toggles the position in the selected set and
 * rebinds that tile so its activated state follows, then reports the change to the ItemListener.
 * Selection is kept by position, not by item, and getItemCount can cap how many items show.
 */
package app.home;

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
import java.util.HashSet;
import java.util.Set;

import app.data.AppPrefs;
import app.data.ContentItem;

/**
 * Grid of content tiles (icon and title). A tap reports the position; with multi-select a tap on a
 * selected tile deselects it instead.
 */
public class GridAdapter extends RecyclerView.Adapter<GridAdapter.TileHolder> {
    /**
     * The caller's list reference is kept as given, so its contents are what the grid shows.
     */
    private final ArrayList<ContentItem> items;
    private final int maxVisible;
    private final boolean multiSelect;
    private final boolean circleIcon;
    /**
     * Positions selected in multi-select mode; onBindViewHolder reads this to set each tile's
     * activated state.
     */
    private final Set<Integer> selected = new HashSet<>();
    private ItemListener itemListener;
    /**
     * Null means titles keep the layout's colour. It is boxed so that any int colour, 0 included,
     * counts as set.
     */
    private Integer textColor;

    /**
     * maxVisible 0 shows every item.
     */
    public GridAdapter(ArrayList<ContentItem> items, int maxVisible, boolean multiSelect, boolean circleIcon) {
        this.items = items;
        this.maxVisible = maxVisible;
        this.multiSelect = multiSelect;
        this.circleIcon = circleIcon;
    }

    public void setItemListener(ItemListener itemListener) {
        this.itemListener = itemListener;
    }

    /** Colour of the tile titles, instead of the theme's. */
    public void setTextColor(int textColor) {
        this.textColor = textColor;
        // Rebinds every tile so the new colour also reaches tiles already on screen.
        notifyDataSetChanged();
    }

    public ContentItem getItem(int position) {
        return items.get(position);
    }

    @NonNull
    @Override
    public TileHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new TileHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_grid_content, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull TileHolder holder, int position) {
        ContentItem item = items.get(position);
        holder.title.setText(item.getTitle());
        if (textColor != null) holder.title.setTextColor(textColor);
        // An empty image URL clears the icon, so a recycled tile does not keep the previous item's
        // picture.
        if (item.getImageUrl().isEmpty()) {
            holder.icon.setImageDrawable(null);
        } else if (circleIcon) {
            Glide.with(holder.icon).load(AppPrefs.getInstance(null).resolveUrl(item.getImageUrl())).circleCrop().into(holder.icon);
        } else {
            Glide.with(holder.icon).load(AppPrefs.getInstance(null).resolveUrl(item.getImageUrl())).into(holder.icon);
        }
        holder.itemView.setActivated(selected.contains(position));
        // The position is read at click time rather than captured at bind, so the tap still maps
        // to the right tile after later inserts. It is NO_POSITION when the holder no longer has a
        // binding.
        holder.itemView.setOnClickListener(v -> onTileClick(holder.getBindingAdapterPosition()));
    }

    private void onTileClick(int position) {
        if (position == RecyclerView.NO_POSITION) return;
        // Set.remove returns true only when the position was selected. This branch therefore
        // deselects the tile, and the tap is not also reported as a selection.
        if (multiSelect && selected.remove(position)) {
            notifyItemChanged(position);
            if (itemListener != null) itemListener.onItemDeselected(position);
            return;
        }
        // In single-select mode nothing is stored and the tap is only reported.
        if (multiSelect) {
            selected.add(position);
            notifyItemChanged(position);
        }
        if (itemListener != null) itemListener.onItemSelected(position);
    }

    @Override
    public int getItemCount() {
        // With maxVisible 3, ten items give 3 and two items give 2. With 0 or a negative value all
        // ten show.
        return maxVisible > 0 ? Math.min(maxVisible, items.size()) : items.size();
    }

    static class TileHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView title;

        TileHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.grid_icon);
            title = itemView.findViewById(R.id.grid_title);
        }
    }

    public interface ItemListener {
        void onItemSelected(int position);
        void onItemDeselected(int position);
    }
}
