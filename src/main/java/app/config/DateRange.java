package app.config;

/**
 * The date filter of the balance history: from and to as dd-MM-yyyy, "" when not set.
 */
public class DateRange {
    /**
     * Empty, never null, so both dates can go straight into request params.
     */
    private String fromDate = "";
    private String toDate = "";

    public String getFromDate() {
        return fromDate;
    }

    /** null (no extra) is no date. */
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
