/*
 * A stand-in for the app's server (tests and the start command run it; the real server can't be had):
 * the data it keeps. It reads stubs/backend/seed.json at start (users with their ledger, transactions,
 * favourite contacts and settings; config, catalogue, pages) and holds in memory what the requests
 * change: users, balances, sessions, one-time codes, verification tokens.
 */
package backend;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackendData {
    /** The seed file, relative to the project root (where Maven and the start command run). */
    public static final String SEED = "stubs/backend/seed.json";

    private final SecureRandom random = new SecureRandom();
    private final JSONObject seed;
    private final Map<String, JSONObject> users = new LinkedHashMap<>();
    private final Map<String, String> sessions = new HashMap<>();
    /** Pending login OTP per username. */
    private final Map<String, String> loginCodes = new HashMap<>();
    /** Pre-register code sessions: token -> {type, identity, code, used}. */
    private final Map<String, JSONObject> codeSessions = new HashMap<>();
    /** Proofs of a verified email or phone: token -> {type, identity}. */
    private final Map<String, JSONObject> proofs = new HashMap<>();

    BackendData() throws IOException {
        try {
            seed = new JSONObject(new String(Files.readAllBytes(Paths.get(SEED)), StandardCharsets.UTF_8));
            for (int i = 0; i < seed.getJSONArray("users").length(); i++) {
                JSONObject user = seed.getJSONArray("users").getJSONObject(i);
                users.put(key(user.getString("username")), user);
            }
        } catch (JSONException e) {
            throw new IOException(SEED + ": " + e.getMessage(), e);
        }
    }

    private static String key(String text) {
        return text.trim().toLowerCase(Locale.ROOT);
    }

    /** A part of the seed (config, products, main_page, ...), as read from the file. */
    public Object seed(String name) {
        return seed.opt(name);
    }

    /** The entry of this seed list (products, payments, couriers) with this "id"; null when there is none. */
    public JSONObject seedEntry(String list, String id) throws JSONException {
        JSONArray entries = (JSONArray) seed(list);
        for (int i = 0; i < entries.length(); i++) {
            if (entries.getJSONObject(i).getString("id").equals(id)) {
                return entries.getJSONObject(i);
            }
        }
        return null;
    }

    /** Every user (seeded and registered). */
    public synchronized List<JSONObject> users() {
        return new ArrayList<>(users.values());
    }

    public synchronized JSONObject user(String username) {
        return username == null ? null : users.get(key(username));
    }

    /** The user with this email or phone (field "email" or "phone"), or null. */
    public synchronized JSONObject userBy(String field, String value) {
        for (JSONObject user : users.values()) {
            if (key(user.optString(field)).equals(key(value))) {
                return user;
            }
        }
        return null;
    }

    public synchronized void addUser(JSONObject user) throws JSONException {
        users.put(key(user.getString("username")), user);
    }

    /** Starts a session for a user of the stand-in and returns its token (as login does). */
    public synchronized String createSession(String username) {
        String token = randomHex(16);
        sessions.put(token, user(username).optString("username"));
        return token;
    }

    /** The user whose session this is, or null for a wrong or missing username or token. */
    public synchronized JSONObject sessionUser(String username, String token) {
        String owner = token == null ? null : sessions.get(token);
        return owner != null && username != null && key(owner).equals(key(username)) ? user(owner) : null;
    }

    public synchronized String newLoginCode(String username) {
        String code = randomCode();
        loginCodes.put(key(username), code);
        System.out.println("backend: OTP login untuk " + username + ": " + code);
        return code;
    }

    /** The OTP the stand-in has "sent" to this user at login and not yet used, or null. */
    public synchronized String loginCode(String username) {
        return loginCodes.get(key(username));
    }

    public synchronized void clearLoginCode(String username) {
        loginCodes.remove(key(username));
    }

    /** Issues a pre-register code for a phone ("whatsapp") or email; returns the token of its session. */
    public synchronized String newCodeSession(String type, String identity) throws JSONException {
        String token = randomHex(12);
        String code = randomCode();
        codeSessions.put(token, new JSONObject().put("type", type).put("identity", identity).put("code", code).put("used", false));
        System.out.println("backend: kode pendaftaran untuk " + identity + ": " + code);
        return token;
    }

    /** The code session of this token: {type, identity, code, used}, or null. */
    public synchronized JSONObject codeSession(String token) {
        return token == null ? null : codeSessions.get(token);
    }

    /** The code the stand-in has "sent" to this phone or email in its latest code session, or null. */
    public synchronized String preRegisterCode(String identity) {
        String code = null;
        for (JSONObject session : codeSessions.values()) {
            if (session.optString("identity").equals(identity) && !session.optBoolean("used")) {
                code = session.optString("code");
            }
        }
        return code;
    }

    /** Issues a token that proves this email or phone is the caller's. */
    public synchronized String newProof(String type, String identity) throws JSONException {
        String token = randomHex(12);
        proofs.put(token, new JSONObject().put("type", type).put("identity", identity));
        return token;
    }

    /** Whether this token proves this email ("email") or phone ("whatsapp"). */
    public synchronized boolean hasProof(String token, String type, String identity) {
        JSONObject proof = token == null ? null : proofs.get(token);
        return proof != null && proof.optString("type").equals(type) && key(proof.optString("identity")).equals(key(identity));
    }

    public synchronized void dropProof(String token) {
        proofs.remove(token);
    }

    /** The user's list of this name (ledger, transactions, favorites), made empty when missing. */
    public synchronized JSONArray list(JSONObject user, String name) throws JSONException {
        if (!user.has(name)) {
            user.put(name, new JSONArray());
        }
        return user.getJSONArray(name);
    }

    /** The user's own value of a setting (settings set), or null. */
    public synchronized String setting(JSONObject user, String key) {
        JSONObject settings = user.optJSONObject("settings");
        return settings == null || !settings.has(key) ? null : settings.optString(key);
    }

    public synchronized void putSetting(JSONObject user, String key, String value) throws JSONException {
        if (!user.has("settings")) {
            user.put("settings", new JSONObject());
        }
        user.getJSONObject("settings").put(key, value);
    }

    /** Adds the amount (less than 0: a debit) to the balance with a ledger entry; refuses a debit over it. */
    public synchronized void book(JSONObject user, long amount, String description) throws JSONException, BackendServer.Refusal {
        long balance = user.getLong("balance") + amount;
        if (balance < 0) {
            throw new BackendServer.Refusal("Saldo Anda tidak mencukupi (saldo " + rupiah(user.getLong("balance")) + ").");
        }
        user.put("balance", balance);
        JSONArray ledger = list(user, "ledger");
        ledger.put(new JSONObject().put("id", ledger.length() + 1).put("type", amount < 0 ? "debet" : "kredit")
                .put("amount", Math.abs(amount)).put("balance", balance).put("description", description).put("date", now()));
    }

    /** Moves the amount from one user's balance to another's, both in their ledgers. */
    public synchronized void transfer(JSONObject from, JSONObject to, long amount, String debitText, String creditText)
            throws JSONException, BackendServer.Refusal {
        book(from, -amount, debitText);
        book(to, amount, creditText);
    }

    /** Gives the transaction the next id and adds it to the user's; paid by balance, debits its amount first. */
    public synchronized int addTransaction(JSONObject user, JSONObject transaction, String description)
            throws JSONException, BackendServer.Refusal {
        int id = 1;
        for (JSONObject other : users.values()) {
            JSONArray transactions = list(other, "transactions");
            for (int i = 0; i < transactions.length(); i++) {
                id = Math.max(id, transactions.getJSONObject(i).getInt("id") + 1);
            }
        }
        transaction.put("id", id);
        if (transaction.getString("payment").equals("balance") && transaction.getLong("amount") > 0) {
            book(user, -transaction.getLong("amount"), description + " (#" + id + ")");
        }
        list(user, "transactions").put(transaction);
        return id;
    }

    /** The user's transaction of this id, or null. */
    public synchronized JSONObject transaction(JSONObject user, String id) throws JSONException {
        JSONArray transactions = list(user, "transactions");
        for (int i = 0; i < transactions.length(); i++) {
            if (String.valueOf(transactions.getJSONObject(i).getInt("id")).equals(id.trim())) {
                return transactions.getJSONObject(i);
            }
        }
        return null;
    }

    /** Issues a code for resetting the user's PIN (the stand-in prints it instead of sending it). */
    public synchronized String newPinResetCode(JSONObject user) throws JSONException {
        String code = randomCode();
        user.put("pin_reset_code", code);
        System.out.println("backend: kode reset PIN untuk " + user.getString("username") + ": " + code);
        return code;
    }

    /** Now as the stand-in writes dates: 2025-01-31 13:45:00. */
    public static String now() {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }

    private String randomHex(int bytes) {
        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < bytes; i++) {
            hex.append(String.format("%02x", random.nextInt(256)));
        }
        return hex.toString();
    }

    private String randomCode() {
        return String.format("%05d", random.nextInt(100000));
    }

    /** Rupiah as the app shows it: Rp150.000. */
    public static String rupiah(long amount) {
        return "Rp" + String.format(Locale.ROOT, "%,d", amount).replace(',', '.');
    }
}
