/*
 * A stand-in for the app's server (for the tests and the start command): the content screens. "get"
 * requests faq, tos, contact_us, blog_posts, blog_post (requests[blog_post][slug]), menu_list_page
 * (requests[menu_list_page][id]), testimonials and product_details (requests[product_details][id]).
 * A page answers {title?, content? (HTML), items? [{icon, label, summary, url}]}; an unknown slug or
 * id is refused. Testimonials and a product's buyers come from the users' transactions.
 */
package backend;

import static backend.BackendServer.ok;

import backend.BackendServer.Call;
import backend.BackendServer.Refusal;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ContentApi implements BackendServer.Area {
    @Override
    public void register(BackendServer server) {
        server.request("faq", call -> ok(call.data.seed("faq")));
        server.request("contact_us", call -> ok(call.data.seed("contact_us")));
        server.request("tos", call -> ok(new JSONObject()
                .put("content", ((JSONObject) call.data.seed("pages")).getJSONObject("/tos").getString("body"))));
        server.request("blog_posts", this::blogPosts);
        server.request("blog_post", this::blogPost);
        server.request("menu_list_page", call -> ok(found(((JSONObject) call.data.seed("menu_pages")).optJSONObject(call.param("id")))));
        server.request("testimonials", this::testimonials);
        server.request("product_details", this::productDetails);
    }

    private static JSONObject found(JSONObject page) throws Refusal {
        if (page == null) {
            throw new Refusal("Halaman tidak ditemukan.");
        }
        return page;
    }

    private JSONObject blogPosts(Call call) throws Exception {
        JSONArray posts = (JSONArray) call.data.seed("blog_posts");
        JSONArray items = new JSONArray();
        for (int i = 0; i < posts.length(); i++) {
            JSONObject post = posts.getJSONObject(i);
            items.put(new JSONObject().put("icon", post.getString("image")).put("label", post.getString("title"))
                    .put("summary", post.getString("date") + " · " + post.getString("summary")).put("url", "/blog/" + post.getString("slug")));
        }
        return ok(new JSONObject().put("items", items));
    }

    private JSONObject blogPost(Call call) throws Exception {
        JSONArray posts = (JSONArray) call.data.seed("blog_posts");
        for (int i = 0; i < posts.length(); i++) {
            JSONObject post = posts.getJSONObject(i);
            if (post.getString("slug").equals(call.param("slug"))) {
                return ok(new JSONObject().put("title", post.getString("title"))
                        .put("content", "<p><small>" + post.getString("date") + "</small></p>" + post.getString("content")));
            }
        }
        throw new Refusal("Artikel tidak ditemukan.");
    }

    /** The users' testimonials on their transactions and the guests' (seed "testimonials"), newest first. */
    private JSONObject testimonials(Call call) throws Exception {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject user : call.data.users()) {
            JSONArray transactions = call.data.list(user, "transactions");
            for (int i = 0; i < transactions.length(); i++) {
                JSONObject testimonial = transactions.getJSONObject(i).optJSONObject("testimonial");
                if (testimonial != null) {
                    list.add(new JSONObject().put("member", true).put("user_name", user.getString("name"))
                            .put("phone_number", masked(transactions.getJSONObject(i).getString("phone")))
                            .put("message", testimonial.getString("message")).put("date", testimonial.getString("date")));
                }
            }
        }
        JSONArray guests = (JSONArray) call.data.seed("testimonials");
        for (int i = 0; i < guests.length(); i++) {
            JSONObject guest = guests.getJSONObject(i);
            list.add(new JSONObject().put("member", false).put("user_name", "").put("phone_number", masked(guest.getString("phone")))
                    .put("message", guest.getString("message")).put("date", guest.getString("date")));
        }
        if (list.isEmpty()) {
            throw new Refusal("Belum ada testimoni.");
        }
        return ok(newestFirst(list));
    }

    /** The voucher (as the catalogue answers it) with the last buyers of it. */
    private JSONObject productDetails(Call call) throws Exception {
        JSONObject voucher = CatalogApi.voucher(call.data, call.param("id"));
        if (voucher == null) {
            throw new Refusal("Produk tidak ditemukan.");
        }
        List<JSONObject> buyers = new ArrayList<>();
        for (JSONObject user : call.data.users()) {
            JSONArray transactions = call.data.list(user, "transactions");
            for (int i = 0; i < transactions.length(); i++) {
                JSONObject transaction = transactions.getJSONObject(i);
                if (transaction.getInt("voucher_id") == voucher.getInt("id")) {
                    String number = transaction.getString("phone").isEmpty() ? transaction.optString("customer_id") : transaction.getString("phone");
                    buyers.add(new JSONObject().put("member", true).put("user_name", user.getString("name"))
                            .put("display_number", masked(number)).put("phone_number", masked(transaction.getString("phone")))
                            .put("date", transaction.getString("date")));
                }
            }
        }
        return ok(voucher.put("transactions", newestFirst(buyers)));
    }

    /** 081234567890 → 0812****7890: others see only the ends of a number. */
    static String masked(String number) {
        return number.length() < 9 ? number : number.substring(0, 4) + "****" + number.substring(number.length() - 4);
    }

    private static JSONArray newestFirst(List<JSONObject> list) {
        list.sort((a, b) -> b.optString("date").compareTo(a.optString("date")));
        return new JSONArray(list);
    }
}
