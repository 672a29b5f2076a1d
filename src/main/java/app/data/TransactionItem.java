package app.data;

/**
 * One row of the transaction list (made by TransactionMapper): the transaction id, the account
 * that placed it, the product, the target number (sid), the price text, the status and the date.
 */
public class TransactionItem {
    /**
     * Package-private and without setters: only code in app.data, such as TransactionMapper, fills
     * them.
     */
    int id;
    String userId = "";
    String product = "";
    String sid = "";
    String price = "";
    String status = "";
    String date = "";

    public int getId() {
        return id;
    }

    public String getUserId() {
        return userId;
    }

    public String getProduct() {
        return product;
    }

    public String getSid() {
        return sid;
    }

    public String getPrice() {
        return price;
    }

    public String getStatus() {
        return status;
    }

    public String getDate() {
        return date;
    }
}
