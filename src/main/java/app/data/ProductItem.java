package app.data;

import android.content.Context;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * A product (voucher) of the shop, as a row of "vouchers_by_id" results: {id, name, price_str,
 * description, image}. It travels in Intents, hence Serializable.
 */
public class ProductItem implements Serializable {
    /**
     * All fields are serializable types. Any field added must be serializable too, or putting the
     * item in an Intent fails.
     */
    private int id;
    private String name = "";
    private String price = "";
    private String description = "";
    private String imageUrl = "";

    /** Only "id" is required; the other keys become "" when absent. */
    public static ProductItem fromJson(Context context, JSONObject json) {
        ProductItem item = new ProductItem();
        // A missing id reads 0; a numeric string such as "12" is accepted as 12.
        item.id = json.optInt("id");
        item.name = json.optString("name");
        item.price = json.optString("price_str");
        item.description = json.optString("description");
        item.imageUrl = json.optString("image");
        return item;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPrice() {
        return price;
    }

    public String getDescription() {
        return description;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
