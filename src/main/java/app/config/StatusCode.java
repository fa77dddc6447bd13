package app.config;

/**
 * The state of a transaction or a deposit, by the server's status code: WP waiting for payment, IP in
 * process, OK success, CL canceled, GL failed ("" for none).
 */
public class StatusCode {
    /**
     * Starts as "" so every check below is false; a null here would make every check throw.
     */
    protected String statusCode = "";

    public boolean isPending() {
        return statusCode.equals("WP");
    }

    public boolean isProcessing() {
        return statusCode.equals("IP");
    }

    public boolean isSuccess() {
        return statusCode.equals("OK");
    }

    public boolean isCanceled() {
        return statusCode.equals("CL");
    }

    public boolean isFailed() {
        return statusCode.equals("GL");
    }
}
