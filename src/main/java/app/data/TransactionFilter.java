package app.data;

/**
 * Filters of the transaction list: product, target number (sid) and a dd-MM-yyyy date range.
 * "" means no filter, and null is stored as "".
 */
public class TransactionFilter extends DateRange {
    private String product = "";
    private String sid = "";

    /**
     * Never null: the setters turn null into "", just as DateRange does for the dates.
     */
    public String getProduct() {
        return product;
    }

    public void setProduct(String product) {
        this.product = product == null ? "" : product;
    }

    public String getSid() {
        return sid;
    }

    public void setSid(String sid) {
        this.sid = sid == null ? "" : sid;
    }
}
