package app.config;

/**
 * A payment method from the server's "payments" list. Its "id" is the code sent with an order.
 */
public class PaymentMethod {
    private String code;
    private String name;
    private String template;
    private int rate;
    private int round;
    private boolean confirmButton;
    private boolean enabled;

    /**
     * Named after the server's key, but the value is read back through getCode.
     */
    public void setId(String id) {
        this.code = id;
    }

    public String getCode() {
        return code;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setTemplate(String template) {
        this.template = template;
    }

    public void setRate(int rate) {
        this.rate = rate;
    }

    public void setRound(int round) {
        this.round = round;
    }

    public void setConfirmButton(boolean confirmButton) {
        this.confirmButton = confirmButton;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * False until setEnabled(true) is called, since a boolean field starts false.
     */
    public boolean isEnabled() {
        return enabled;
    }
}
