package app.data;

/**
 * A date filter shared by a screen and its lists. Dates are text in dd-MM-yyyy; "" means no
 * bound, and null is stored as "".
 */
public class DateRange {
    private String fromDate = "";
    private String toDate = "";

    public String getFromDate() {
        return fromDate;
    }

    public void setFromDate(String fromDate) {
        // Null becomes "", so a caller can test isEmpty() for "no bound". The format is not
        // checked here.
        this.fromDate = fromDate == null ? "" : fromDate;
    }

    public String getToDate() {
        return toDate;
    }

    public void setToDate(String toDate) {
        this.toDate = toDate == null ? "" : toDate;
    }
}
