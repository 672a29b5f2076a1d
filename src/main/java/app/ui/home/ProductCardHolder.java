/*
 * Builds a home section listing products fetched from the API. The constructor inflates the
 * layout. bind wires the RecyclerView, its adapter and the buttons, then posts up to ten item ids
 * and fills the adapter from the response. host.dataStore is the shared state: it holds the
 * grid/list flag, supplies request params and the API URL, and stores product descriptions. A
 * failed request, a false success flag or malformed JSON hides the whole section.
 */
package app.ui.home;

import app.data.ProductItem;

import app.webbridge.ApiClient;
import app.webbridge.ToastMaker;

import app.home.HomeSectionBuilder;
import app.home.SectionAdapter;
import app.dialog.ProductDialog;

import android.content.Intent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.material.button.MaterialButton;
import com.w38s.ProductChoicesActivity;
import com.w38s.ProductDetailsActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductCardHolder {
    public final HomeSectionBuilder host;
    public final ProductCardModel model;
    public final View root;

    private final ImageButton favoriteButton;
    /**
     * Loading placeholder. It is stopped on both outcomes but hidden only on success, because
     * failure hides the root anyway.
     */
    private final ShimmerFrameLayout shimmerLayout;
    private final MaterialButton showAllButton;
    private final RecyclerView recyclerView;
    private final TextView titleView;

    public ProductCardHolder(HomeSectionBuilder host, ProductCardModel model) {
        this.host = host;
        this.model = model;

        this.root = View.inflate(host.activity, 2131493015, null);
        this.titleView = root.findViewById(2131297147);
        this.recyclerView = root.findViewById(2131296958);
        this.shimmerLayout = root.findViewById(2131297034);
        this.favoriteButton = root.findViewById(2131297053);
        this.showAllButton = root.findViewById(2131297235);
    }

    /**
     * Flips the stored grid flag, then rebuilds the layout manager and switches the adapter mode
     * to match. A later bind reads the same flag, and each direction shows its own toast string.
     */
    private void onFavoriteClicked(SectionAdapter adapter, View v) {
        if (host.dataStore.isGridView()) {
            host.dataStore.setGridView(false);
            recyclerView.setLayoutManager(host.dataStore.createLayoutManager(false));
            adapter.setGridView(false);
            ToastMaker.make(host.activity, host.activity.getString(2131886390), 0, ToastMaker.STYLE_DEFAULT).show();
        } else {
            host.dataStore.setGridView(true);
            recyclerView.setLayoutManager(host.dataStore.createLayoutManager(true));
            adapter.setGridView(true);
            ToastMaker.make(host.activity, host.activity.getString(2131886391), 0, ToastMaker.STYLE_DEFAULT).show();
        }
    }

    /**
     * model.items is passed in its toString form, so the next activity gets every item, not just
     * the first ten. For an ArrayList holding 3 and 7, the extra is "[3, 7]".
     */
    private void onShowAllClicked(View v) {
        Intent intent = new Intent(host.activity, ProductChoicesActivity.class);
        intent.putExtra("title", model.title);
        intent.putExtra("product", model.items.toString());
        host.activity.startActivity(intent);
    }

    /**
     * Sets the view into recyclerView, adds favoriteButton onClickListener, loads data
     */
    public ProductCardHolder bind() {
        ApiClient apiClient = new ApiClient(host.activity);

        titleView.setText(model.title);

        // The layout manager follows the saved flag, so a rebuilt section matches the last toggle.
        recyclerView.setLayoutManager(host.dataStore.createLayoutManager(host.dataStore.isGridView()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        SectionAdapter adapter = new SectionAdapter(host.activity);
        adapter.setListener(new SectionAdapter.Listener() {
            @Override
            public void onItemClick(int position) {
                // position indexes the adapter's items, which are added in the order of the
                // response results.
                Intent i = new Intent(host.activity, ProductDetailsActivity.class);
                i.putExtra("productModel", adapter.getItem(position));
                host.activity.startActivity(i);
            }

            @Override
            public void onOrderClick(int position) {
                ProductDialog dialog = new ProductDialog(host.activity);
                dialog.setProduct(adapter.getItem(position));
                dialog.setInitialInput(null);
                dialog.setInitialOption(null);

                // Without a callback, the dialog is built and configured but never shown, so an
                // order tap has no visible effect.
                ProductDialog.Callback selected_option = model.selectedOption;
                if (selected_option != null) {
                    dialog.setCallback(selected_option);
                    dialog.showDialog();
                }
            }
        });

        recyclerView.setAdapter(adapter);

        // The toggle works only when view switching is enabled; otherwise the button is removed
        // from the layout.
        if (host.dataStore.isViewSwitchEnabled()) {
            favoriteButton.setOnClickListener(v -> onFavoriteClicked(adapter, v));
        } else {
            favoriteButton.setVisibility(View.GONE);
        }

        // Joins at most the first ten items, each preceded by a comma. Items 5, 8 and 9 give
        // ",5,8,9"; an eleventh item is left out but still counts in the size check below.
        StringBuilder products_ids_sb = new StringBuilder();
        for (int i = 0; i < model.items.size(); i++) {
            if (i < 10) {
                products_ids_sb.append(",").append(model.items.get(i));
            }
        }

        // show the 'show-all' button
        if (model.items.size() > 10) {
            // The button appears only when there are more items than were requested. The string's
            // {NAME} placeholder gets the lowercased title, so "Games" becomes "games".
            showAllButton.setText(host.activity.getString(2131886773).replace("{NAME}", model.title.toLowerCase()));
            showAllButton.setVisibility(View.VISIBLE);
            showAllButton.setOnClickListener(v -> onShowAllClicked(v));
        }

        Map<String,String> params = host.dataStore.getParams();
        // The id list goes under the vouchers_by_id request key, matching the vouchers_by_id
        // object that onSuccess reads back.
        params.put("requests[vouchers_by_id][id]", products_ids_sb.toString());
        String requestUrl = host.dataStore.getApiUrl("get");

        apiClient.post(requestUrl, params, new ApiClient.ApiCallback() {
            @Override
            public void onFailure(String body_str) {
                // On failure the shimmer stops and the whole section is hidden, leaving the list
                // empty.
                shimmerLayout.stopShimmer();
                root.setVisibility(View.GONE);
            }

            @Override
            public void onSuccess(String body_str) {
                // The list is revealed and the shimmer removed before parsing. A rejected response
                // therefore leaves them in that state, although root is then hidden.
                recyclerView.setVisibility(View.VISIBLE);
                shimmerLayout.stopShimmer();
                shimmerLayout.setVisibility(View.GONE);

                Map<String, String> SlotCodeProductsDescriptions = new HashMap<>();

                try {
                    JSONObject body = new JSONObject(body_str);
                    // Both the outer success flag and the vouchers_by_id success flag must be
                    // true. A missing key throws JSONException, which also hides the section.
                    if (!body.getBoolean("success")) {
                        root.setVisibility(View.GONE);
                        return;
                    }
                    if (!body.getJSONObject("vouchers_by_id").getBoolean("success")) {
                        root.setVisibility(View.GONE);
                        return;
                    }

                    JSONObject responseData = body.getJSONObject("vouchers_by_id");
                    JSONArray results = responseData.getJSONArray("results");

                    // Each result becomes an adapter item, in response order. A result's
                    // description, when present, is also recorded under its id as a decimal
                    // string, so id 42 becomes "42".
                    for (int i = 0; i < results.length(); i++) {
                        JSONObject item = results.getJSONObject(i);
                        if (item.has("description"))
                            SlotCodeProductsDescriptions.put(item.getInt("id") + "", item.getString("description"));
                        adapter.addItem(ProductItem.fromJson(host.activity, item));
                    }

                    // Descriptions are saved only when at least one result had one, so a response
                    // with none writes nothing.
                    if (!SlotCodeProductsDescriptions.isEmpty()) {
                        // store the product descriptions
                        host.dataStore.saveProductDescriptions(SlotCodeProductsDescriptions);
                    }
                } catch (JSONException e) {
                    // A parse error partway through the loop keeps the items already added to the
                    // adapter, but the section is hidden.
                    root.setVisibility(View.GONE);
                }
            }
        });

        return this;
    }

    /**
     * items are joined into the request's id parameter, and their count decides whether show-all
     * appears. A null selectedOption stops order taps from opening the dialog.
     */
    public static class ProductCardModel {
        public List items = new ArrayList<>();
        public String title;
        public ProductDialog.Callback selectedOption;
    }
}
