/*
 * A stand-in for the app's server (for the tests and the start command): the app config (pin_required
 * per user) and the catalogue. "get" requests config, payments, products, vouchers (requests[vouchers][product]=<id>),
 * vouchers_by_id (requests[vouchers_by_id][id]=",<id>,<id>"), validators and regional, from the seed.
 */
package backend;

import static backend.BackendServer.ok;

import backend.BackendServer.Call;
import backend.BackendServer.Refusal;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class CatalogApi implements BackendServer.Area {
    @Override
    public void register(BackendServer server) {
        for (String name : new String[]{"payments", "products", "validators", "regional"}) {
            server.request(name, call -> ok(call.data.seed(name)));
        }
        server.request("config", this::config);
        server.request("vouchers", this::vouchers);
        server.request("vouchers_by_id", this::vouchersById);
    }

    /** The seed config, pin_required also while the user has PIN for transactions on (settings pref_use_pin_trx). */
    private JSONObject config(Call call) throws Exception {
        JSONObject config = new JSONObject(call.data.seed("config").toString());
        return ok(config.put("pin_required", config.getBoolean("pin_required")
                || (call.user != null && "1".equals(call.data.setting(call.user, "pref_use_pin_trx")))));
    }

    /** A seed voucher as the app reads it, with its product id, provider name and price text. */
    private static JSONObject voucher(BackendData data, String productId, JSONObject seedVoucher) throws JSONException {
        JSONObject providers = (JSONObject) data.seed("providers");
        return new JSONObject(seedVoucher.toString()).put("product_id", productId)
                .put("provider_name", providers.getString(String.valueOf(seedVoucher.getInt("provider_id"))))
                .put("price_str", BackendData.rupiah(seedVoucher.getLong("price")));
    }

    private JSONObject vouchers(Call call) throws Exception {
        String productId = call.param("product");
        JSONArray seedVouchers = ((JSONObject) call.data.seed("vouchers")).optJSONArray(productId);
        if (seedVouchers == null) {
            throw new Refusal("Produk tidak ditemukan.");
        }
        JSONArray results = new JSONArray();
        for (int i = 0; i < seedVouchers.length(); i++) {
            results.put(voucher(call.data, productId, seedVouchers.getJSONObject(i)));
        }
        return ok(results);
    }

    /** The vouchers of these ids (of any product), in the order asked. */
    private JSONObject vouchersById(Call call) throws Exception {
        JSONArray results = new JSONArray();
        for (String id : call.param("id").split(",")) {
            JSONObject voucher = voucher(call.data, id);
            if (voucher != null) {
                results.put(voucher);
            }
        }
        if (results.length() == 0) {
            throw new Refusal("Produk tidak ditemukan.");
        }
        return ok(results);
    }

    /** The voucher of this id (of any product) as the app reads it, or null. */
    static JSONObject voucher(BackendData data, String id) throws JSONException {
        JSONObject seedVouchers = (JSONObject) data.seed("vouchers");
        for (Iterator<String> products = seedVouchers.keys(); products.hasNext(); ) {
            String productId = products.next();
            JSONArray list = seedVouchers.getJSONArray(productId);
            for (int i = 0; i < list.length(); i++) {
                if (String.valueOf(list.getJSONObject(i).getInt("id")).equals(id.trim())) {
                    return voucher(data, productId, list.getJSONObject(i));
                }
            }
        }
        return null;
    }

    /** The seed product of this id (its labels, payments, use_phone_number). */
    static JSONObject product(BackendData data, String id) throws JSONException {
        return data.seedEntry("products", id);
    }
}
