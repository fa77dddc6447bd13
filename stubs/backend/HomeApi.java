/*
 * A stand-in for the app's server (for the tests and the start command): the home screen's content.
 * "get" requests main_page, top_menu, top_menu_v2, bottom_menu, navigation_menu, popup and
 * privacy_policy, from the seed; {NAME} and {BALANCE} in them become the signed-in user's, and the icons
 * of tiles (menu items, category contents) become URLs of this server (the app loads them as they come).
 */
package backend;

import static backend.BackendServer.ok;

import backend.BackendServer.Call;
import backend.BackendServer.Refusal;

import org.json.JSONArray;
import org.json.JSONObject;

class HomeApi implements BackendServer.Area {
    @Override
    public void register(BackendServer server) {
        for (String name : new String[]{"main_page", "top_menu", "top_menu_v2", "bottom_menu", "popup"}) {
            server.request(name, call -> ok(absoluteIcons(personal(call, name), server.url())));
        }
        server.request("navigation_menu", call -> ok(personal(call, "navigation_menu")).put("override", false));
        server.request("privacy_policy", call -> new JSONObject().put("success", true)
                .put("content", ((JSONObject) call.data.seed("pages")).getJSONObject("/privacy-policy").getString("body")));
    }

    /** The section with the "icon" of each entry of its (or its sections') "menu" and "contents" made absolute. */
    private static Object absoluteIcons(Object section, String base) throws Exception {
        if (section instanceof JSONArray) {
            for (int i = 0; i < ((JSONArray) section).length(); i++) {
                absoluteIcons(((JSONArray) section).get(i), base);
            }
        } else if (section instanceof JSONObject) {
            for (String key : new String[]{"menu", "contents"}) {
                JSONArray tiles = ((JSONObject) section).optJSONArray(key);
                for (int i = 0; tiles != null && i < tiles.length(); i++) {
                    JSONObject tile = tiles.getJSONObject(i);
                    if (tile.optString("icon").startsWith("/")) {
                        tile.put("icon", base + tile.getString("icon"));
                    }
                }
            }
        }
        return section;
    }

    /** The seed section with the user's name and balance in place of {NAME} and {BALANCE}. */
    private static Object personal(Call call, String name) throws Exception {
        Object section = call.data.seed(name);
        if (section == null) {
            throw new Refusal("Tidak ada " + name.replace('_', ' ') + ".");
        }
        String quotedName = JSONObject.quote(call.user.getString("name"));
        String text = section.toString().replace("{NAME}", quotedName.substring(1, quotedName.length() - 1))
                .replace("{BALANCE}", BackendData.rupiah(call.user.getLong("balance")));
        return section instanceof JSONArray ? new JSONArray(text) : new JSONObject(text);
    }
}
