/* Part of the reCAPTCHA stand-in (see verification.ProductChoiceLoader): the failure of a verification request. */
package errors;

public class RequestException extends Exception {
    public RequestException(String message) {
        super(message);
    }
}
