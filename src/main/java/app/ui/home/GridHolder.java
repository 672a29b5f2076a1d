/*
 * Draws a header section from a TopMenu.Data in a fixed order: background, the two summary rows,
 * the divider colour, the menu grid and the flash line. The constructor only inflates the layout.
 * bind() fills each part through static helpers that take the host and their own views, so they
 * keep no state, and each part hides itself when its data is missing or empty. Server colours
 * apply only when the data store does not force defaults.
 */
package app.ui.home;

import android.graphics.Color;
import android.os.Build;
import android.text.Html;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.w38s.R;

import app.home.GridAdapter;
import app.home.HomeSectionBuilder;
import header.TopMenu;

/**
 * Draws the first-version header (TopMenu.Data): summary rows, divider, menu grid and flash line.
 * The menu, row and flash helpers are shared with CarouselHolder.
 */
public class GridHolder {
    public final HomeSectionBuilder host;
    public final TopMenu.Data model;
    public final View root;

    /**
     * The model is cast to TopMenu.Data, so passing any other GridModel throws ClassCastException
     * here.
     */
    public GridHolder(HomeSectionBuilder host, GridModel model) {
        this.host = host;
        this.model = (TopMenu.Data) model;

        this.root = View.inflate(host.activity, R.layout.item_header_top_menu, null);
    }

    public GridHolder bind() {
        // A header with its own background turns transparent so that backdrop shows through; only
        // otherwise is the server background colour used.
        if (model.hasBackground) root.setBackgroundColor(Color.TRANSPARENT);
        else if (!host.dataStore.useDefaultColors() && isSet(model.backgroundColor)) root.setBackgroundColor(Color.parseColor(model.backgroundColor));

        bindRows(host, model.summary, root.findViewById(R.id.header_row_first), root.findViewById(R.id.header_row_second));

        View divider = root.findViewById(R.id.header_divider);
        if (!host.dataStore.useDefaultColors() && isSet(model.dividerColor)) divider.setBackgroundColor(Color.parseColor(model.dividerColor));

        bindMenu(host, root.findViewById(R.id.header_menu), model.menu);
        bindFlashInfo(host, root.findViewById(R.id.header_flash), model.flashInfo);
        return this;
    }

    static boolean isSet(String color) {
        return color != null && !color.isEmpty();
    }

    /** The two rows, or none when there is no group; a row without a label is hidden. */
    static void bindRows(HomeSectionBuilder host, PriceRowsBinder.RowGroup rows, LinearLayout first, LinearLayout second) {
        // A missing row group hides both rows rather than leaving the layout's empty rows visible.
        if (rows == null) {
            first.setVisibility(View.GONE);
            second.setVisibility(View.GONE);
            return;
        }
        // The containers are set before render() so the binder has views to fill; visibility is
        // decided afterwards, from the labels.
        rows.first.container = first;
        rows.second.container = second;
        new PriceRowsBinder(host, rows).render();
        first.setVisibility(rows.first.label.isEmpty() ? View.GONE : View.VISIBLE);
        second.setVisibility(rows.second.label.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /** Menu tiles in a grid; a tile opens its link. */
    static void bindMenu(HomeSectionBuilder host, RecyclerView view, TopMenu.MenuGrid menu) {
        // A null menu, or one without items, hides the grid. The span count is clamped to at least
        // one column, as GridLayoutManager requires.
        if (menu == null || menu.items.isEmpty()) {
            view.setVisibility(View.GONE);
            return;
        }
        GridAdapter adapter = new GridAdapter(menu.items, 0, false, false);
        adapter.setItemListener(new GridAdapter.ItemListener() {
            @Override
            public void onItemSelected(int position) {
                host.dataStore.openUrl(menu.items.get(position).getUrl());
            }

            @Override
            public void onItemDeselected(int position) { }
        });
        view.setLayoutManager(new GridLayoutManager(host.activity, Math.max(1, menu.spanCount)));
        view.setNestedScrollingEnabled(false);
        view.setAdapter(adapter);
        view.setVisibility(View.VISIBLE);
    }

    /** A scrolling line of HTML; a tap opens its link. */
    static void bindFlashInfo(HomeSectionBuilder host, TextView view, TopMenu.FlashInfo info) {
        if (info == null || info.text.isEmpty()) {
            view.setVisibility(View.GONE);
            return;
        }
        // On API 24 and up the flagged form of fromHtml is used; older versions have only the
        // one-argument form.
        view.setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(info.text, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(info.text));
        // A TextView runs a marquee only while it is selected, and single-line keeps the text on
        // one scrolling line.
        view.setSelected(true);
        view.setSingleLine();
        // Without a link the line is still shown but does not respond to taps.
        if (info.link != null && !info.link.isEmpty()) view.setOnClickListener(v -> host.dataStore.openUrl(info.link));
        view.setVisibility(View.VISIBLE);
    }

    /** The header data GridHolder draws is TopMenu.Data. */
    public static class GridModel {
    }
}
