package app.checkout;

import java.util.Map;

import org.json.JSONObject;

import app.config.AppDataStore;
import app.config.TestBackend;

/**
 * budi signed in, with what the app has stored from the stand-in by the time it shows an order page: config,
 * products, payments, validators and the vouchers of a product (asked for with one "get", as the app does).
 */
public final class StoredShop {
    private StoredShop() {
    }

    /**
     * One "get" request asks for the numbered lists and for the product's vouchers, as the app
     * does. A missing section makes getJSONObject throw JSONException.
     */
    public static AppDataStore load(TestBackend server, String productId) throws Exception {
        AppDataStore store = server.signIn("budi");
        Map<String, String> params = store.buildRequestParams();
        params.put("requests[0]", "config");
        params.put("requests[1]", "products");
        params.put("requests[2]", "payments");
        params.put("requests[3]", "validators");
        params.put("requests[vouchers][product]", productId);
        JSONObject answer = new JSONObject(TestBackend.request(store.buildApiUrl("get"), params));
        // Config is saved first, before the lists taken from the same answer.
        store.saveConfig(answer);
        store.saveProducts(answer.getJSONObject("products").getJSONArray("results"));
        store.savePayments(answer.getJSONObject("payments").getJSONArray("results"));
        store.setValidators(answer.getJSONObject("validators").getJSONArray("results"));
        store.saveVouchers(productId, answer.getJSONObject("vouchers").getJSONArray("results"));
        return store;
    }
}
