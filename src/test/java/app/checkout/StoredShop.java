package app.checkout;

import java.util.Map;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import app.config.AppDataStore;
import app.config.TestBackend;
import util.ApiClient;

/**
 * budi signed in, with what the app has stored from the stand-in by the time it shows an order page: config,
 * products, payments, validators and the vouchers of a product (asked for with one "get", as the app does).
 */
public final class StoredShop {
    private StoredShop() {
    }

    public static AppDataStore load(TestBackend server, String productId) throws Exception {
        AppDataStore store = server.signIn("budi");
        Map<String, String> params = store.buildRequestParams();
        params.put("requests[0]", "config");
        params.put("requests[1]", "products");
        params.put("requests[2]", "payments");
        params.put("requests[3]", "validators");
        params.put("requests[vouchers][product]", productId);
        String[] body = new String[1];
        new ApiClient(RuntimeEnvironment.getApplication()).request(store.buildApiUrl("get"), params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                body[0] = response;
            }

            @Override
            public void onError(String message) {
                body[0] = message;
            }
        });
        TestBackend.waitFor(() -> body[0] != null);
        JSONObject answer = new JSONObject(body[0]);
        store.saveConfig(answer);
        store.saveProducts(answer.getJSONObject("products").getJSONArray("results"));
        store.savePayments(answer.getJSONObject("payments").getJSONArray("results"));
        store.setValidators(answer.getJSONObject("validators").getJSONArray("results"));
        store.saveVouchers(productId, answer.getJSONObject("vouchers").getJSONArray("results"));
        return store;
    }
}
