/*
 * Shows a horizontal product strip whose cards are filled after an API round trip. bind() sets up
 * an ItemCountAdapter sized to the id list, then posts the first ten ids to the store's "get"
 * endpoint. As the answer arrives on the main thread, it adds each returned product to the
 * adapter. Taps use the adapter's items and the model's id list, and any failed or malformed
 * answer hides the whole section.
 */
package app.ui.home;

import android.content.Intent;
import android.content.res.Resources;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.w38s.ProductChoicesActivity;
import com.w38s.ProductDetailsActivity;
import com.w38s.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.data.ProductItem;
import app.dialog.ProductDialog;
import app.home.HomeSectionBuilder;
import app.home.ItemCountAdapter;
import app.webbridge.ApiClient;

/**
 * A horizontal strip of product cards (a "product" section with orientation "horizontal"). The
 * first card shows how many products the section has; past ten, the tenth card leads to the full
 * list.
 */
public class ProductListHolder {
    /**
     * Caps the number of ids requested and marks the card that leads to the full list.
     */
    private static final int THRESHOLD = 10;

    public final HomeSectionBuilder host;
    public final ProductListModel model;
    public final View root;
    private final TextView titleView;
    private final RecyclerView recyclerView;

    public ProductListHolder(HomeSectionBuilder host, ProductListModel model) {
        this.host = host;
        this.model = model;

        this.root = View.inflate(host.activity, R.layout.item_home_product_list, null);
        this.titleView = root.findViewById(R.id.plist_title);
        this.recyclerView = root.findViewById(R.id.plist_recycler);
    }

    public ProductListHolder bind() {
        titleView.setText(model.title);
        recyclerView.setLayoutManager(new LinearLayoutManager(host.activity, LinearLayoutManager.HORIZONTAL, false));

        ItemCountAdapter adapter = new ItemCountAdapter(host.activity);
        adapter.setCount(model.items.size());
        adapter.setThreshold(THRESHOLD);
        // 160dp converted to pixels with the system density, e.g. 480 px at density 3.0.
        adapter.setItemWidth((int) (160 * Resources.getSystem().getDisplayMetrics().density));
        adapter.setListener(new ItemCountAdapter.ItemClickListener() {
            @Override
            public void onItemClick(int index) {
                // With 12 ids, the card at index 9 opens the full choice list and passes every id
                // in the list's text form; with exactly 10 ids, that card opens its product's
                // details like any other card.
                if (model.items.size() > THRESHOLD && index == THRESHOLD - 1) {
                    Intent intent = new Intent(host.activity, ProductChoicesActivity.class);
                    intent.putExtra("title", model.title);
                    intent.putExtra("product", model.items.toString());
                    host.activity.startActivity(intent);
                } else {
                    Intent intent = new Intent(host.activity, ProductDetailsActivity.class);
                    intent.putExtra("productModel", adapter.getItem(index));
                    host.activity.startActivity(intent);
                }
            }

            @Override
            public void onOrderClick(int index) {
                // Without a callback on the model the order button does nothing.
                if (model.host == null) return;
                ProductDialog dialog = new ProductDialog(host.activity);
                dialog.setProduct(adapter.getItem(index));
                dialog.setCallback(model.host);
                dialog.showDialog();
            }
        });
        recyclerView.setAdapter(adapter);

        // The first ten ids, each after a comma, as ProductCardHolder asks for them.
        StringBuilder ids = new StringBuilder();
        // Ids 5 and 7 give ",5,7"; with 15 ids only the first ten are sent.
        for (int i = 0; i < model.items.size() && i < THRESHOLD; i++) ids.append(",").append(model.items.get(i));

        Map<String, String> params = host.dataStore.getParams();
        params.put("requests[vouchers_by_id][id]", ids.toString());
        new ApiClient(host.activity).post(host.dataStore.getApiUrl("get"), params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject body = new JSONObject(response);
                    // Both the outer success flag and the one under vouchers_by_id must be true.
                    // Otherwise the section is hidden, as it also is when a key is missing and a
                    // JSONException is thrown.
                    if (!body.getBoolean("success") || !body.getJSONObject("vouchers_by_id").getBoolean("success")) {
                        root.setVisibility(View.GONE);
                        return;
                    }
                    JSONArray results = body.getJSONObject("vouchers_by_id").getJSONArray("results");
                    for (int i = 0; i < results.length(); i++) {
                        // Products are appended in the order the server returns them.
                        adapter.addItem(ProductItem.fromJson(host.activity, results.getJSONObject(i)));
                    }
                } catch (JSONException e) {
                    root.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFailure(String message) {
                // A transport error, or an error status whose body does not start with "{", also
                // hides the section.
                root.setVisibility(View.GONE);
            }
        });
        return this;
    }

    public static class ProductListModel {
        public String title;
        /** Product ids. */
        public List items = new ArrayList<>();
        public ProductDialog.Callback host;
    }
}
