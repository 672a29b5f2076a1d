/*
 * Shows a searchable list of ProductItem entries in a RecyclerView that switches between a
 * two-column grid and a single column. onCreateView builds the view once: it sorts the items by id
 * or name according to AppPrefs, copies them into a ProductAdapter, and wires a search box that
 * filters the adapter. It also wires a clear button, a sort toggle and a layout toggle. The sort
 * toggle flips the stored setting, re-sorts, refills the adapter and empties the search box. The
 * layout toggle flips the span count and saves the mode under "list_mode".
 */
package app.fragment;

import com.w38s.R;
import app.data.AppPrefs;
import app.data.ProductItem;

import app.home.ProductAdapter;
import app.webbridge.ToastMaker;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ProductListFragment extends Fragment {

    RecyclerView recyclerView;
    ProductAdapter adapter;
    /**
     * Raw list whose elements are cast to ProductItem; it is the caller's own list, so sorting
     * here reorders it for the caller too.
     */
    ArrayList items;
    Activity activity;
    ProductAdapter.SelectionListener selectionListener;
    GridLayoutManager gridLayoutManager;
    AppPrefs settings;
    private View rootView;

    public ProductListFragment(
            Activity activity,
            ArrayList items,
            ProductAdapter.SelectionListener selectionListener
    ) {
        this.activity = activity;
        this.items = items;
        this.selectionListener = selectionListener;
        this.settings = AppPrefs.getInstance(activity);
    }

    /**
     * Sorts items in place with the comparator chosen by the current AppPrefs sort setting; the
     * adapter is not touched, so callers must refill it afterwards.
     */
    private void sortItems() {
        Collections.sort(items, settings.isSortById()
                ? (Comparator<ProductItem>) (a, b) -> ProductListFragment.compareById(a, b)

                : (Comparator<ProductItem>) (a, b) -> ProductListFragment.compareByName(a, b));
    }

    /**
     * Emptying the field fires the search TextWatcher, which runs the filter with an empty query
     * and hides the clear button.
     */
    private static void clearSearch(EditText searchField, View v) {
        searchField.setText("");
    }

    /**
     * Flips the stored sort mode, then rebuilds the adapter contents in the new order.
     */
    private void toggleSortOrder(EditText searchField, View v) {
        if (settings.isSortById()) {
            settings.setSortById(false);
            // Toasts the order the list is now sorted by.
            ToastMaker.make(activity, getString(R.string.menu_sort_byname), 0, ToastMaker.STYLE_DEFAULT).show();
        } else {
            settings.setSortById(true);
            ToastMaker.make(activity, getString(R.string.menu_sort_byid), 0, ToastMaker.STYLE_DEFAULT).show();
        }

        sortItems();

        // The adapter holds its own copy of the rows, so it is cleared and refilled to pick up the
        // new order of items.
        adapter.clear();

        for (int i = 0; i < items.size(); i++) {
            adapter.add((ProductItem) items.get(i));
        }

        // Resets any active search so the newly filled adapter is filtered with an empty query.
        searchField.setText("");

    }

    private void toggleLayout(MaterialButton layoutToggle, View v) {
        // Two spans means grid mode; switch between grid and single-column list
        if (gridLayoutManager.getSpanCount() == 2) {
            gridLayoutManager.setSpanCount(1);
            // Saved under the same "list_mode" key that onCreateView reads, so the chosen mode is
            // used the next time the view is built.
            settings.getPreferences().edit().putString("list_mode", "list").apply();
            layoutToggle.setIcon(ContextCompat.getDrawable(activity, R.drawable.ic_list));
        } else {
            gridLayoutManager.setSpanCount(2);
            settings.getPreferences().edit().putString("list_mode", "grid").apply();
            layoutToggle.setIcon(ContextCompat.getDrawable(activity, R.drawable.ic_widgets));
        }
    }

    /**
     * Orders by ascending id; for ids 3 and 7 this returns -4, so id 3 comes first.
     */
    private static int compareById(ProductItem a, ProductItem b) {
        return a.getId() - b.getId();

    }

    /**
     * Uses case-sensitive String.compareTo, so "Zeta" sorts before "alpha" because uppercase
     * letters have lower code points.
     */
    private static int compareByName(ProductItem a, ProductItem b) {
        return a.getName().compareTo(b.getName());

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        EditText searchField;

        // Reuse the view built on an earlier call
        if (this.rootView != null) {

            return this.rootView;

        } else {

            this.rootView = inflater.inflate(R.layout.products, container, false);
            this.recyclerView = this.rootView.findViewById(R.id.recyclerView);

            // The span count is 2 when the stored mode is "grid" or nothing is stored; any other
            // stored value gives a single column.
            this.gridLayoutManager = new GridLayoutManager(this.activity, this.settings.getPreferences().getString("list_mode", "grid").equals("grid") ? 2 : 1);

            this.recyclerView.setLayoutManager(this.gridLayoutManager);
            this.recyclerView.setItemAnimator(new DefaultItemAnimator());
            this.adapter = new ProductAdapter(this.activity);

            this.adapter.setSelectionListener(selectionListener);

            // Sorting must happen before the rows are copied into the adapter, because the adapter
            // keeps the order in which rows are added.
            sortItems();

            for (
                    int a = 0; a < this.items.size(); a++) {
                this.adapter.add((ProductItem) this.items.get(a));
            }

            this.recyclerView.setAdapter(this.adapter);

            searchField = this.rootView.findViewById(R.id.searchField);

            ImageButton clear = this.rootView.findViewById(R.id.clearButton);

            searchField.addTextChangedListener(new TextWatcher() {

                @Override
                public void afterTextChanged(Editable text) {

                    // Runs the adapter's filter with the full current text after every edit.
                    ProductListFragment.this.adapter.getFilter().filter(text.toString());

                    if (text.length() == 0) {
                        clear.setVisibility(View.GONE);
                    } else {
                        clear.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence sequence, int start, int before, int count) {

                }
            });

            clear.setOnClickListener(v -> clearSearch(searchField, v));

            this.rootView.findViewById(R.id.sort)
                    .setOnClickListener(v -> toggleSortOrder(searchField, v));

            // The refresh control in the shared layout is hidden on this screen.
            this.rootView.findViewById(R.id.refresh)
                    .setVisibility(View.GONE);

            MaterialButton layoutToggle = this.rootView.findViewById(R.id.toggleLayout);

            // The icon matches the mode read from preferences: ic_widgets for grid and ic_list for
            // list, the same pairing toggleLayout uses.
            if (gridLayoutManager.getSpanCount() == 2) {
                layoutToggle.setIcon(ContextCompat.getDrawable(activity, R.drawable.ic_widgets));
            } else {
                layoutToggle.setIcon(ContextCompat.getDrawable(activity, R.drawable.ic_list));
            }

            layoutToggle.setOnClickListener(v -> toggleLayout(layoutToggle, v));

            return this.rootView;
        }
    }

    @Override
    public void onResume() {

        super.onResume();

        if (this.rootView != null) {
            // The cached rootView is returned again by onCreateView, so it is re-laid out when the
            // fragment resumes.
            this.rootView.requestLayout();
        }
    }

}
