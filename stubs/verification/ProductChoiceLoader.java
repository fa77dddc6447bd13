/*
 * Stand-in for the reCAPTCHA client that RegisterActivity calls under these names (a human-check service that can't
 * be had here). It asks the user nothing: verify(siteKey) answers at once with a token made for that site key, or
 * fails with a RequestException when there is no key. The app calls it only when its server sends a recaptcha_key.
 */
package verification;

import android.content.Context;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import errors.RequestException;

public class ProductChoiceLoader {
    private ProductChoiceLoader() {
    }

    public static ProductChoiceLoader getClient(Context context) {
        return new ProductChoiceLoader();
    }

    public Task<ProductChoiceResponse.ProductChoiceResult> verify(String siteKey) {
        if (siteKey == null || siteKey.isEmpty()) {
            return Tasks.forException(new RequestException("No site key"));
        }
        String token = Base64.encodeToString((siteKey + ":" + UUID.randomUUID()).getBytes(StandardCharsets.UTF_8),
                Base64.NO_WRAP | Base64.URL_SAFE);
        return Tasks.forResult(new ProductChoiceResponse.ProductChoiceResult(token));
    }
}
