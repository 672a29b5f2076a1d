package app.data;

import android.content.Context;

import org.json.JSONObject;

/**
 * Turns a row of "transactions" results into a TransactionItem for the list:
 * {id, user_id, produk, sid, harga_str, status, tanggal}; only "id" is required.
 */
public class TransactionMapper {
    public static TransactionItem map(Context context, JSONObject json) {
        TransactionItem item = new TransactionItem();
        // A missing id reads 0, and absent text keys read "". The keys are the server's names
        // (produk, harga_str, tanggal).
        item.id = json.optInt("id");
        item.userId = json.optString("user_id");
        item.product = json.optString("produk");
        item.sid = json.optString("sid");
        item.price = json.optString("harga_str");
        item.status = json.optString("status");
        item.date = json.optString("tanggal");
        return item;
    }
}
