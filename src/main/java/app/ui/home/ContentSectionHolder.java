/*
 * Builds one home-screen section card from a ContentSectionModel: the constructor inflates the
 * layout and finds its views, and bind() then fills them from the model and its options. Taps on
 * the grid tiles and on the title-row link both go through the host's data store, which opens
 * urls. Server colours are laid on last, over the layout defaults. bind() must run after
 * construction and before root is shown.
 */
package app.ui.home;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;
import com.w38s.R;

import java.util.ArrayList;

import app.data.ContentItem;
import app.dialog.GridBottomSheetDialog;
import app.home.GridAdapter;
import app.home.HomeSectionBuilder;

/**
 * A card with a title and a grid of content tiles; a tap opens the tile's link. With "show more"
 * and more tiles than fit, the title row offers the whole grid in a bottom sheet; a "more" link
 * opens its url instead.
 */
public class ContentSectionHolder {
    public final HomeSectionBuilder host;
    public final ContentSectionModel model;
    public final View root;
    private final MaterialCardView card;
    private final TextView titleView;
    private final TextView moreView;
    private final View divider;
    private final RecyclerView grid;

    /**
     * The view is inflated without a parent, so the caller must add root to a container itself.
     */
    public ContentSectionHolder(HomeSectionBuilder host, ContentSectionModel model) {
        this.host = host;
        this.model = model;

        this.root = View.inflate(host.activity, R.layout.item_home_content, null);
        this.card = root.findViewById(R.id.content_card);
        this.titleView = root.findViewById(R.id.content_title);
        this.moreView = root.findViewById(R.id.content_more);
        this.divider = root.findViewById(R.id.content_divider);
        this.grid = root.findViewById(R.id.content_grid);
    }

    /**
     * Returns this so construction and binding chain. The title shows only when showTitle is on
     * and the title has text, so a null title stays hidden even with showTitle on.
     */
    public ContentSectionHolder bind() {
        ContentItem.Builder options = model.options;

        titleView.setText(model.title);
        titleView.setVisibility(options.isShowTitle() && model.title != null && !model.title.isEmpty() ? View.VISIBLE : View.GONE);
        divider.setVisibility(options.isShowDivider() ? View.VISIBLE : View.GONE);

        // With margins off the card sits flush, with no padding and square corners; with them on,
        // the layout's own padding and radius stay.
        if (!options.isUseMargin()) {
            root.setPadding(0, 0, 0, 0);
            card.setRadius(0);
        }

        // The listener looks up model.contents by adapter position, so the adapter and the
        // listener must see the same list.
        GridAdapter adapter = new GridAdapter(model.contents, options.getMaxVisible(), false, options.isCircleIcon());
        adapter.setItemListener(new GridAdapter.ItemListener() {
            @Override
            public void onItemSelected(int position) {
                host.dataStore.openUrl(model.contents.get(position).getUrl());
            }

            @Override
            public void onItemDeselected(int position) { }
        });
        // GridLayoutManager needs at least one span, so a span count of 0 or below falls back to a
        // single column.
        grid.setLayoutManager(new GridLayoutManager(host.activity, Math.max(1, options.getSpanCount())));
        // Nested scrolling is off so the grid moves with the page around it instead of scrolling
        // on its own.
        grid.setNestedScrollingEnabled(false);
        grid.setAdapter(adapter);

        // A more link with a url wins over show-all. Otherwise show-all appears only past the
        // limit: with maxVisible 6 and 8 tiles, the link opens all 8 in a bottom sheet; with 6
        // tiles, or with maxVisible 0, the link is hidden.
        if (model.more != null && model.more.url != null && !model.more.url.isEmpty()) {
            moreView.setText(model.more.label);
            moreView.setOnClickListener(v -> host.dataStore.openUrl(model.more.url));
            moreView.setVisibility(View.VISIBLE);
        } else if (options.isShowMore() && options.getMaxVisible() > 0 && model.contents.size() > options.getMaxVisible()) {
            moreView.setText(R.string.content_show_all);
            // The sheet gets the full list rather than the visible slice, and an empty title when
            // there is none.
            moreView.setOnClickListener(v -> new GridBottomSheetDialog.Builder(host.activity, model.title == null ? "" : model.title, model.contents, false).build().show());
            moreView.setVisibility(View.VISIBLE);
        } else {
            moreView.setVisibility(View.GONE);
        }

        // Server colours apply only when the store allows them; each must parse.
        if (!host.dataStore.useDefaultColors()) {
            if (isSet(options.getBackgroundColor())) card.setCardBackgroundColor(Color.parseColor(options.getBackgroundColor()));
            if (isSet(options.getBorderColor())) {
                card.setStrokeColor(ColorStateList.valueOf(Color.parseColor(options.getBorderColor())));
                // A width of one density unit in pixels gives a 1dp border, e.g. 3 px on a 3.0
                // density screen.
                card.setStrokeWidth((int) Resources.getSystem().getDisplayMetrics().density);
            }
            if (isSet(options.getTitleColor())) titleView.setTextColor(Color.parseColor(options.getTitleColor()));
            if (isSet(options.getDividerColor())) divider.setBackgroundColor(Color.parseColor(options.getDividerColor()));
            if (isSet(options.getCategoryColor())) adapter.setTextColor(Color.parseColor(options.getCategoryColor()));
        }
        return this;
    }

    /**
     * Treats null and empty alike, so either one leaves the layout's colour in place.
     */
    private static boolean isSet(String color) {
        return color != null && !color.isEmpty();
    }

    /**
     * Mutable fields set by whoever builds the section; more, contents and options start non-null,
     * so bind can read them without checks.
     */
    public static class ContentSectionModel {
        public String title;
        public More more = new More();
        public ArrayList<ContentItem> contents = new ArrayList<>();
        public ContentItem.Builder options = new ContentItem.Builder();

        /** A link shown beside the title. */
        public static class More {
            public String label;
            public String url;
        }
    }
}
