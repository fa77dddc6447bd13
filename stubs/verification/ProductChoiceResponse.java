/* Part of the reCAPTCHA stand-in (see ProductChoiceLoader): the answer of a verification. */
package verification;

public class ProductChoiceResponse {
    public static class ProductChoiceResult {
        private final String token;

        ProductChoiceResult(String token) {
            this.token = token;
        }

        /** The token the app sends to its server with the request it protects. */
        public String getToken() {
            return token;
        }
    }
}
