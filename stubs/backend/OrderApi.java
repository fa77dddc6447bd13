/*
 * A stand-in for the app's server (for the tests and the start command): ordering. The order endpoint
 * (paid by balance it debits the user; a transaction moves from in process, "IP", to success, "OK",
 * at its second details request) and the "get" requests around it: balance, transaction_details,
 * testimonial, print_logo, recaptcha_key, shipping_costs, coupon and customer_info. A voucher with
 * "inquiry" checks a bill: once done, its details carry the bill and the voucher that pays it; a
 * voucher with "bill" costs its price (the admin fee) plus the bill of the customer id. A check voucher with
 * "choices" offers, once done, those vouchers as its details' product_choices.
 */
package backend;

import static backend.BackendServer.ok;

import backend.BackendServer.Call;
import backend.BackendServer.Refusal;

import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class OrderApi implements BackendServer.Area {
    private static final String PHONE = "08\\d{7,13}";
    private static final String CUSTOMER_ID = "\\d{11,12}";

    @Override
    public void register(BackendServer server) {
        server.endpoint("order", true, this::order);
        server.request("balance", call -> ok(new JSONObject().put("balance", call.user.getLong("balance"))
                .put("balance_str", BackendData.rupiah(call.user.getLong("balance")))));
        server.request("recaptcha_key", call -> ok(call.data.seed("recaptcha_key")));
        server.request("print_logo", call -> ok(call.user.optString("print_logo")));
        server.request("transaction_details", this::details);
        server.request("testimonial", this::testimonial);
        server.request("shipping_costs", this::shippingCosts);
        server.request("coupon", this::coupons);
        server.request("customer_info", this::customerInfo);
    }

    /** A refused order answers success true with status false, as the app reads it. */
    private JSONObject order(Call call) throws Exception {
        try {
            JSONObject transaction = place(call);
            return new JSONObject().put("success", true).put("status", true)
                    .put("message", "Pesanan #" + transaction.getInt("id") + " diterima.")
                    .put("results", new JSONObject().put("id", transaction.getInt("id")).put("status", transaction.getString("status")));
        } catch (Refusal refusal) {
            return new JSONObject().put("success", true).put("status", false).put("message", refusal.getMessage());
        }
    }

    private JSONObject place(Call call) throws Exception {
        JSONObject voucher = availableVoucher(call.data, call.param("voucher_id"));
        JSONObject product = CatalogApi.product(call.data, voucher.getString("product_id"));
        String phone = AuthApi.normalizePhone(call.param("phone"));
        String customerId = call.param("id_plgn").trim();
        if (product.optBoolean("use_phone_number", true)) {
            checkPhone(call.data, phone, voucher);
        }
        if (product.getJSONObject("labels").has("customer_id") && !customerId.matches(CUSTOMER_ID)) {
            throw new Refusal(product.getJSONObject("labels").getString("customer_id") + " harus 11 atau 12 angka.");
        }
        int quantity = quantity(call.param("quantity"), voucher);
        String paymentId = call.param("payment").isEmpty() ? "balance" : call.param("payment");
        JSONObject payment = payment(call.data, paymentId);
        JSONArray allowed = product.optJSONArray("payments");
        if (payment == null || payment.getBoolean("disabled") || (allowed != null && !contains(allowed, paymentId))) {
            throw new Refusal("Metode pembayaran tidak tersedia untuk produk ini.");
        }
        boolean pinRequired = "1".equals(call.data.setting(call.user, "pref_use_pin_trx"))
                || ((JSONObject) call.data.seed("config")).getBoolean("pin_required");
        if ((pinRequired || call.params.containsKey("pin")) && !call.param("pin").equals(call.user.optString("pin"))) {
            throw new Refusal(call.param("pin").isEmpty() ? "Masukkan PIN transaksi Anda." : "PIN transaksi salah.");
        }
        long price = price(call.data, voucher, customerId);
        long discount = discount(call.data, call.param("coupon_code"), call.param("coupon_ref_id"), voucher, price * quantity);
        JSONObject shipping = null;
        long shippingCost = 0;
        if (voucher.getInt("shipping_type") != 0) {
            shipping = new JSONObject();
            for (String field : new String[]{"name", "phone", "province_id", "city_id", "postal_code", "address", "courier_id"}) {
                if (call.param("shipping[" + field + "]").trim().isEmpty()) {
                    throw new Refusal("Lengkapi alamat pengiriman dan pilih kurir.");
                }
                shipping.put(field, call.param("shipping[" + field + "]").trim());
            }
            shippingCost = shippingCost(call.data, courier(call.data, shipping.getString("courier_id")),
                    shipping.getString("province_id"), shipping.getString("city_id"), quantity);
        }
        long amount = price * quantity - discount + shippingCost;
        if (!paymentId.equals("balance")) {
            // rate: a fee in percent; round: the total rounded up to a multiple of it.
            long round = Math.max(1, payment.getLong("round"));
            amount = (amount * (100 + payment.getLong("rate")) + 100 * round - 1) / (100 * round) * round;
        }
        JSONObject transaction = new JSONObject().put("voucher_id", voucher.getInt("id")).put("product_id", voucher.getString("product_id"))
                .put("phone", phone).put("customer_id", customerId).put("quantity", quantity).put("price", price)
                .put("discount", discount).put("shipping_cost", shippingCost).put("amount", amount).put("payment", paymentId)
                .put("coupon_code", discount > 0 ? call.param("coupon_code").trim().toUpperCase() : "")
                .put("sms_notification", call.param("sms_notification")).put("status", paymentId.equals("balance") ? "IP" : "WP")
                .put("date", BackendData.now()).put("sn", "").put("polls", 0);
        if (shipping != null) {
            transaction.put("shipping", shipping);
        }
        String target = customerId.isEmpty() ? phone : customerId;
        call.data.addTransaction(call.user, transaction, "Pembelian " + voucher.getString("name") + (target.isEmpty() ? "" : " ke " + target));
        return transaction;
    }

    /** The details; each request counts as a poll, and the second moves a transaction in process to success. */
    private JSONObject details(Call call) throws Exception {
        JSONObject transaction = call.data.transaction(call.user, call.param("id"));
        if (transaction == null) {
            throw new Refusal("Transaksi tidak ditemukan.");
        }
        transaction.put("polls", transaction.optInt("polls") + 1);
        if (transaction.getString("status").equals("IP") && transaction.getInt("polls") >= 2) {
            Random random = new Random(transaction.getInt("id") * 31L + transaction.optString("customer_id").hashCode());
            transaction.put("status", "OK").put("sn", String.format("%04d-%04d-%04d-%04d-%04d", random.nextInt(10000),
                    random.nextInt(10000), random.nextInt(10000), random.nextInt(10000), random.nextInt(10000)));
        }
        return ok(describe(call.data, transaction));
    }

    static JSONObject describe(BackendData data, JSONObject transaction) throws Exception {
        JSONObject voucher = CatalogApi.voucher(data, String.valueOf(transaction.getInt("voucher_id")));
        JSONObject product = CatalogApi.product(data, voucher.getString("product_id"));
        String status = transaction.getString("status");
        String statusText = status.equals("OK") ? "Sukses" : status.equals("IP") ? "Dalam proses" : "Menunggu pembayaran";
        JSONObject results = new JSONObject(transaction.toString());
        results.remove("polls");
        results.remove("testimonial");
        results.put("is_in_process", status.equals("IP")).put("is_inquiry_product", voucher.has("inquiry")).put("is_ppob_cek", voucher.has("choices"))
                .put("status_str", statusText).put("product_name", product.getString("name"))
                .put("provider_name", voucher.getString("provider_name")).put("voucher_name", voucher.getString("name"))
                .put("price_str", BackendData.rupiah(transaction.getLong("price")))
                .put("amount_str", BackendData.rupiah(transaction.getLong("amount")))
                .put("payment_name", payment(data, transaction.getString("payment")).getString("name"));
        JSONArray rows = new JSONArray();
        row(rows, "ID Transaksi", "#" + transaction.getInt("id"), true);
        row(rows, "Produk", voucher.getString("name"), false);
        row(rows, product.getJSONObject("labels").optString("phone_number", "Nomor HP"), transaction.getString("phone"), true);
        row(rows, product.getJSONObject("labels").optString("customer_id", "ID Pelanggan"), transaction.getString("customer_id"), true);
        row(rows, "Jumlah", String.valueOf(transaction.getInt("quantity")), false);
        row(rows, "Status", statusText, false);
        row(rows, "SN", transaction.getString("sn"), true);
        row(rows, "Tanggal", transaction.getString("date"), false);
        row(rows, "Pembayaran", results.getString("payment_name"), false);
        row(rows, "Diskon", transaction.getLong("discount") > 0 ? "-" + BackendData.rupiah(transaction.getLong("discount")) : "", false);
        row(rows, "Ongkos kirim", transaction.getLong("shipping_cost") > 0 ? BackendData.rupiah(transaction.getLong("shipping_cost")) : "", false);
        row(rows, "Total", results.getString("amount_str"), false);
        results.put("details", rows);
        if (voucher.has("inquiry") && status.equals("OK")) {
            String customerId = transaction.getString("customer_id");
            JSONObject billVoucher = CatalogApi.voucher(data, String.valueOf(voucher.getInt("inquiry")));
            long total = price(data, billVoucher, customerId);
            JSONArray billing = customerRows(data, customerId, product);
            billing.put(new JSONArray().put("Tagihan").put(BackendData.rupiah(bill(customerId))))
                    .put(new JSONArray().put("Admin").put(BackendData.rupiah(billVoucher.getLong("price"))))
                    .put(new JSONArray().put("Total bayar").put(BackendData.rupiah(total)));
            results.put("billing_details", billing)
                    .put("ppob_product", billVoucher.put("price", total).put("price_str", BackendData.rupiah(total)));
        }
        if (voucher.has("choices") && status.equals("OK")) {
            JSONArray choices = new JSONArray();
            for (int i = 0; i < voucher.getJSONArray("choices").length(); i++) {
                choices.put(CatalogApi.voucher(data, String.valueOf(voucher.getJSONArray("choices").getInt(i))));
            }
            results.put("product_choices", new JSONObject().put("title", "Pilihan untuk " + transaction.getString("phone")).put("items", choices));
        }
        return results;
    }

    private static void row(JSONArray rows, String label, String value, boolean copy) throws JSONException {
        if (!value.isEmpty()) {
            rows.put(new JSONObject().put("label", label).put("value", value).put("params", new JSONObject().put("copy", copy)));
        }
    }

    private JSONObject testimonial(Call call) throws Exception {
        JSONObject transaction = call.data.transaction(call.user, call.param("transaction_id"));
        if (transaction == null || !transaction.has("testimonial")) {
            throw new Refusal("Belum ada testimoni untuk transaksi ini.");
        }
        JSONObject testimonial = transaction.getJSONObject("testimonial");
        return ok(new JSONObject().put("transaction_id", transaction.getInt("id")).put("member", true)
                .put("user_name", call.user.getString("name")).put("phone_number", transaction.getString("phone"))
                .put("message", testimonial.getString("message")).put("date", testimonial.getString("date")));
    }

    private JSONObject shippingCosts(Call call) throws Exception {
        JSONObject voucher = availableVoucher(call.data, call.param("voucher_id"));
        if (voucher.getInt("shipping_type") == 0) {
            throw new Refusal("Produk ini tidak dikirim.");
        }
        int quantity = quantity(call.param("quantity"), voucher);
        JSONArray couriers = (JSONArray) call.data.seed("couriers");
        JSONArray results = new JSONArray();
        for (int i = 0; i < couriers.length(); i++) {
            JSONObject courier = couriers.getJSONObject(i);
            long cost = shippingCost(call.data, courier, call.param("province_id"), call.param("city_id"), quantity);
            long total = voucher.getLong("price") * quantity + cost;
            results.put(new JSONObject().put("id", courier.getString("id")).put("name", courier.getString("name"))
                    .put("cost", cost).put("cost_str", BackendData.rupiah(cost)).put("etd", courier.getString("etd"))
                    .put("payment_amount", total).put("payment_amount_str", BackendData.rupiah(total)));
        }
        return ok(results);
    }

    /** Every coupon, enabled where it fits this voucher and total. */
    private JSONObject coupons(Call call) throws Exception {
        JSONObject voucher = availableVoucher(call.data, call.param("voucher_id"));
        long total = price(call.data, voucher, call.param("customer_id").trim()) * quantity(call.param("quantity"), voucher);
        JSONArray coupons = (JSONArray) call.data.seed("coupons");
        JSONArray results = new JSONArray();
        for (int i = 0; i < coupons.length(); i++) {
            JSONObject coupon = coupons.getJSONObject(i);
            results.put(new JSONObject().put("code", coupon.getString("code")).put("ref_id", coupon.getString("code") + "-" + voucher.getInt("id"))
                    .put("name", coupon.getString("name")).put("description", coupon.getString("description"))
                    .put("enabled", fits(coupon, voucher, total)));
        }
        return ok(results);
    }

    /** Rows about the customer id (PLN) or the phone number sent. */
    private JSONObject customerInfo(Call call) throws Exception {
        JSONObject voucher = availableVoucher(call.data, call.param("voucher_id"));
        JSONObject product = CatalogApi.product(call.data, voucher.getString("product_id"));
        String customerId = call.param("customer_id").trim();
        if (!product.getJSONObject("labels").has("customer_id")) {
            String phone = AuthApi.normalizePhone(call.param("phone_number"));
            checkPhone(call.data, phone, voucher);
            return ok(new JSONArray().put(new JSONArray().put("Nomor").put(phone))
                    .put(new JSONArray().put("Operator").put(voucher.getString("provider_name"))));
        }
        if (!customerId.matches(CUSTOMER_ID)) {
            throw new Refusal(product.getJSONObject("labels").getString("customer_id") + " harus 11 atau 12 angka.");
        }
        JSONArray rows = customerRows(call.data, customerId, product);
        if (voucher.has("inquiry") || voucher.optBoolean("bill")) {
            rows.put(new JSONArray().put("Tagihan").put(BackendData.rupiah(bill(customerId))));
        }
        return ok(rows);
    }

    /** Name and tariff of a customer id, worked out from its digits. */
    private static JSONArray customerRows(BackendData data, String customerId, JSONObject product) throws JSONException {
        JSONArray names = (JSONArray) data.seed("customer_names");
        JSONArray tariffs = (JSONArray) data.seed("tariffs");
        int sum = 0;
        for (char digit : customerId.toCharArray()) {
            sum += digit - '0';
        }
        return new JSONArray().put(new JSONArray().put(product.getJSONObject("labels").getString("customer_id")).put(customerId))
                .put(new JSONArray().put("Nama").put(names.getString(sum % names.length())))
                .put(new JSONArray().put("Tarif/Daya").put(tariffs.getString(customerId.charAt(customerId.length() - 1) % tariffs.length())));
    }

    /** The month's bill of a customer id: Rp50.000 to Rp249.000. */
    private static long bill(String customerId) {
        return 50000 + Long.parseLong(customerId) % 200 * 1000;
    }

    /** The unit price: a "bill" voucher's price is its admin fee, added to the customer's bill. */
    private static long price(BackendData data, JSONObject voucher, String customerId) throws Refusal, JSONException {
        if (!voucher.optBoolean("bill")) {
            return voucher.getLong("price");
        }
        if (!customerId.matches(CUSTOMER_ID)) {
            throw new Refusal("ID pelanggan harus 11 atau 12 angka.");
        }
        return voucher.getLong("price") + bill(customerId);
    }

    private static JSONObject availableVoucher(BackendData data, String id) throws Refusal, JSONException {
        JSONObject voucher = CatalogApi.voucher(data, id);
        if (voucher == null) {
            throw new Refusal("Produk tidak ditemukan.");
        }
        if (voucher.getInt("status") != 1) {
            throw new Refusal(voucher.getString("name") + " sedang tidak tersedia.");
        }
        return voucher;
    }

    /** A phone number of the voucher's operator (by the validators). */
    private static void checkPhone(BackendData data, String phone, JSONObject voucher) throws Refusal, JSONException {
        if (!phone.matches(PHONE)) {
            throw new Refusal("Nomor HP tidak valid.");
        }
        JSONArray validators = (JSONArray) data.seed("validators");
        for (int i = 0; i < validators.length(); i++) {
            JSONObject validator = validators.getJSONObject(i);
            if (phone.matches(validator.getString("regex") + ".*")) {
                if (!contains(validator.getJSONArray("providers"), voucher.getInt("provider_id"))) {
                    throw new Refusal("Nomor " + phone + " bukan nomor " + voucher.getString("provider_name") + ".");
                }
                return;
            }
        }
        throw new Refusal("Nomor " + phone + " tidak dikenal.");
    }

    private static boolean contains(JSONArray array, Object value) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            if (String.valueOf(array.get(i)).equals(String.valueOf(value))) {
                return true;
            }
        }
        return false;
    }

    private static int quantity(String text, JSONObject voucher) throws Refusal, JSONException {
        int quantity = text.matches("\\d{1,6}") ? Integer.parseInt(text) : 0;
        if (quantity < voucher.getInt("min_quantity") || quantity > voucher.getInt("max_quantity")) {
            throw new Refusal("Jumlah harus " + voucher.getInt("min_quantity") + " sampai " + voucher.getInt("max_quantity") + ".");
        }
        return quantity;
    }

    static JSONObject payment(BackendData data, String id) throws JSONException {
        return data.seedEntry("payments", id);
    }

    private static JSONObject courier(BackendData data, String id) throws Refusal, JSONException {
        JSONObject courier = data.seedEntry("couriers", id);
        if (courier == null) {
            throw new Refusal("Kurir tidak tersedia.");
        }
        return courier;
    }

    /** The courier's base cost, plus its cost per item, plus "far" outside the origin province. */
    private static long shippingCost(BackendData data, JSONObject courier, String provinceId, String cityId, int quantity)
            throws Refusal, JSONException {
        JSONArray regional = (JSONArray) data.seed("regional");
        for (int i = 0; i < regional.length(); i++) {
            JSONObject province = regional.getJSONObject(i);
            JSONArray cities = province.getJSONArray("cities");
            for (int j = 0; j < cities.length(); j++) {
                if (String.valueOf(province.getInt("id")).equals(provinceId) && String.valueOf(cities.getJSONObject(j).getInt("id")).equals(cityId)) {
                    boolean far = province.getInt("id") != (Integer) data.seed("shipping_origin_province");
                    return courier.getLong("base") + courier.getLong("per_item") * quantity + (far ? courier.getLong("far") : 0);
                }
            }
        }
        throw new Refusal("Alamat pengiriman tidak valid.");
    }

    private static boolean fits(JSONObject coupon, JSONObject voucher, long total) throws JSONException {
        return contains(coupon.getJSONArray("products"), voucher.getString("product_id")) && total >= coupon.getLong("min_amount");
    }

    /** The discount of the coupon code sent (0 without one); refuses an unknown or unfitting coupon. */
    private static long discount(BackendData data, String code, String refId, JSONObject voucher, long total)
            throws Refusal, JSONException {
        if (code.trim().isEmpty()) {
            return 0;
        }
        JSONArray coupons = (JSONArray) data.seed("coupons");
        for (int i = 0; i < coupons.length(); i++) {
            JSONObject coupon = coupons.getJSONObject(i);
            if (coupon.getString("code").equalsIgnoreCase(code.trim())) {
                if (!fits(coupon, voucher, total) || !(refId.isEmpty() || refId.equals(coupon.getString("code") + "-" + voucher.getInt("id")))) {
                    throw new Refusal("Kupon " + coupon.getString("code") + " tidak berlaku untuk pesanan ini.");
                }
                return Math.min(total, coupon.getLong("discount"));
            }
        }
        throw new Refusal("Kupon " + code.trim() + " tidak ditemukan.");
    }
}
