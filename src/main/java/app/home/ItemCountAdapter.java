/*
 * Adapter for a row of cards where the first card shows a count header and, once that count
 * exceeds a threshold, the card at position threshold - 1 shows a "see more" button. The host sets
 * the count, the threshold (10 by default), an optional fixed card width and an ItemClickListener.
 * onBindViewHolder reads these values on each bind and then hands the holder on to SectionAdapter.
 */
package app.home;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.w38s.R;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class ItemCountAdapter extends SectionAdapter {
    /**
     * Shown in the header card and compared against threshold to decide whether the "see more"
     * button appears.
     */
    private int count = 0;
    private int threshold = 10;
    private LinearLayout.LayoutParams itemLayoutParams;

    public ItemCountAdapter(Activity _activity){
        super(_activity);
    }

    /**
     * The cast needs the listener to have been set as an ItemClickListener. The index passed on is
     * the adapter position captured when the card was bound.
     */
    private void onItemClicked(int index, View view){
        ((ItemClickListener) getListener()).onItemClick(index);
    }

    public void setCount(int count) {
        this.count = count;
    }
    /**
     * Gives every card a fixed width and content height from the next bind on; before this is
     * called, cards keep the layout's own parameters.
     */
    public void setItemWidth(int width) {
        this.itemLayoutParams = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT);
    }

    public void setListener(ItemClickListener listener) {
        super.setListener(listener);
    }

    public void setThreshold(int threshold) {
        this.threshold = threshold;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Views are recycled, so each branch sets both the header and the more visibility.
        if(itemLayoutParams != null)
            ((ItemViewHolder) holder).cardLayout.setLayoutParams(itemLayoutParams);

        // Example: with count 15 and threshold 10, position 0 shows "15", position 9 shows the
        // button and the rest show neither; with count 10 no button appears. With threshold 1 the
        // button position is 0, which this first branch takes, so no button appears.
        if(position == 0){
            ((ItemViewHolder) holder).valueText.setText(String.valueOf(count));
            ((ItemViewHolder) holder).headerLayout.setVisibility(View.VISIBLE);
            ((ItemViewHolder) holder).moreLayout.setVisibility(View.GONE);
        }else if(count > threshold && position == (threshold - 1)){
            // The last visible item shows the "more" button when there are more items than the threshold
            ((ItemViewHolder) holder).actionButton.setColorFilter(Color.WHITE);
            ((ItemViewHolder) holder).actionButton.setOnClickListener(view -> onItemClicked(position, view));

            ((ItemViewHolder) holder).headerLayout.setVisibility(View.GONE);
            ((ItemViewHolder) holder).moreLayout.setVisibility(View.VISIBLE);
        }else {
            ((ItemViewHolder) holder).headerLayout.setVisibility(View.GONE);
            ((ItemViewHolder) holder).moreLayout.setVisibility(View.GONE);
        }
        super.onBindViewHolder(holder, position);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // The view is inflated without being attached, because RecyclerView attaches it itself.
        return new ItemViewHolder(inflater.inflate(R.layout.item_header_more_card, parent, false));
    }

    /**
     * Looks up all five views once per holder, so item_header_more_card has to contain every one
     * of these ids.
     */
    static class ItemViewHolder extends SectionAdapter.SectionViewHolder {
        LinearLayout headerLayout, cardLayout, moreLayout;
        FloatingActionButton actionButton;
        TextView valueText;

        ItemViewHolder(@NonNull View itemView) {
            super(itemView);
            headerLayout = itemView.findViewById(R.id.header);
            valueText = itemView.findViewById(R.id.value);
            cardLayout = itemView.findViewById(R.id.card);
            moreLayout = itemView.findViewById(R.id.more);
            actionButton = itemView.findViewById(R.id.action_see_more);
        }
    }

    public interface ItemClickListener extends SectionAdapter.Listener {
        void onItemClick(int index);
    }
}
