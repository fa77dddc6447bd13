package app.config;

/**
 * A courier offered for a shipping address (the shipping_costs answer): its cost and the total to pay with it.
 */
public class CourierInfo {
    private String id;
    private String name;
    /**
     * Cost as a number; costStr is the server's own text for it and is shown as sent.
     */
    private int cost;
    private String costStr;
    private String estimation;
    /**
     * The total to pay with this courier; paymentAmountStr holds its display text.
     */
    private int paymentAmount;
    private String paymentAmountStr;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setCost(int cost) {
        this.cost = cost;
    }

    public String getCostStr() {
        return costStr;
    }

    public void setCostStr(String costStr) {
        this.costStr = costStr;
    }

    public String getEstimation() {
        return estimation;
    }

    public void setEstimation(String estimation) {
        this.estimation = estimation;
    }

    public void setPaymentAmount(int paymentAmount) {
        this.paymentAmount = paymentAmount;
    }

    public String getPaymentAmountStr() {
        return paymentAmountStr;
    }

    public void setPaymentAmountStr(String paymentAmountStr) {
        this.paymentAmountStr = paymentAmountStr;
    }
}
