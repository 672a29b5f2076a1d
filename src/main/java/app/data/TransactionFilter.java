package app.data;

/**
 * Filters of the transaction list: product, target number (sid) and a dd-MM-yyyy date range.
 * "" means no filter, and null is stored as "".
 */
public class TransactionFilter {
    private String product = "";
    private String sid = "";
    private String fromDate = "";
    private String toDate = "";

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

    public String getFromDate() {
        return fromDate;
    }

    public void setFromDate(String fromDate) {
        this.fromDate = fromDate == null ? "" : fromDate;
    }

    public String getToDate() {
        return toDate;
    }

    public void setToDate(String toDate) {
        this.toDate = toDate == null ? "" : toDate;
    }
}
