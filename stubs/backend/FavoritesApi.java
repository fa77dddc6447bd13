/*
 * A stand-in for the app's server (for the tests and the start command): favourite contacts. The
 * "get" request favorite_contacts (action get) first stores the uploaded backup rows and applies the
 * deletions, then answers one page of the user's list, newest first, filtered by "search". Each stored
 * contact: id (the server's), uid (the app's local row id, as uploaded), name, number, date_added.
 */
package backend;

import backend.BackendServer.Call;
import backend.BackendServer.Refusal;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class FavoritesApi implements BackendServer.Area {
    @Override
    public void register(BackendServer server) {
        server.request("favorite_contacts", this::favorites);
    }

    private JSONObject favorites(Call call) throws Exception {
        if (!call.param("action").equals("get")) {
            throw new Refusal("Aksi tidak dikenal: " + call.param("action"));
        }
        JSONArray backedUp = new JSONArray();
        List<JSONObject> contacts = new ArrayList<>();
        synchronized (call.data) {
            JSONArray stored = call.data.list(call.user, "favorites");
            for (int i = 0; i < stored.length(); i++) {
                contacts.add(stored.getJSONObject(i));
            }
            try {
                deleteAll(contacts, new JSONArray(call.params.getOrDefault("deleted", "[]")));
                backup(contacts, new JSONArray(call.params.getOrDefault("backup", "[]")), backedUp);
            } catch (JSONException e) {
                throw new Refusal("Data kontak tidak valid.");
            }
            call.user.put("favorites", new JSONArray(contacts));
        }
        String search = call.param("search").trim().toLowerCase(Locale.ROOT);
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject contact : contacts) {
            if (contact.getString("name").toLowerCase(Locale.ROOT).contains(search) || contact.getString("number").contains(search)) {
                found.add(contact);
            }
        }
        found.sort((a, b) -> a.optLong("date_added") != b.optLong("date_added")
                ? Long.compare(b.optLong("date_added"), a.optLong("date_added")) : Integer.compare(b.optInt("id"), a.optInt("id")));
        return BackendServer.page(call, new JSONArray(found)).put("backup", backedUp);
    }

    /**
     * Each deleted entry is the app's contact: its "uid" is the server's id, its "id" the local row id
     * (the server's "uid"); either one finds the contact.
     */
    private static void deleteAll(List<JSONObject> contacts, JSONArray deleted) throws JSONException {
        for (int i = 0; i < deleted.length(); i++) {
            JSONObject entry = deleted.getJSONObject(i);
            contacts.removeIf(contact -> entry.optInt("uid") > 0 ? contact.optInt("id") == entry.optInt("uid")
                    : !entry.optString("id").isEmpty() && contact.optString("uid").equals(entry.optString("id")));
        }
    }

    /** Stores each uploaded row {id: local id, nm, nb, dt} (a known number keeps its contact) and confirms it. */
    private static void backup(List<JSONObject> contacts, JSONArray rows, JSONArray backedUp) throws JSONException {
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            String number = row.getString("nb").trim();
            if (number.isEmpty()) {
                continue;
            }
            JSONObject contact = null;
            int next = 1;
            for (JSONObject known : contacts) {
                next = Math.max(next, known.getInt("id") + 1);
                contact = known.getString("number").equals(number) ? known : contact;
            }
            if (contact == null) {
                contact = new JSONObject().put("id", next);
                contacts.add(contact);
            }
            contact.put("uid", row.getString("id")).put("name", row.optString("nm").trim().isEmpty() ? number : row.getString("nm").trim())
                    .put("number", number).put("date_added", row.optLong("dt"));
            backedUp.put(new JSONObject().put("id", contact.getInt("id")).put("uid", row.getString("id")));
        }
    }
}
