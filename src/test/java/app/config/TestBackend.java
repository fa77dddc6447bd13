package app.config;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.squareup.picasso.PicassoProvider;

import java.io.IOException;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import backend.BackendData;
import backend.BackendServer;
import util.ApiClient;

/**
 * The backend stand-in for a test: a fresh one on a free port with the app pointed at it, a signed-in user, and a
 * wait for replies (the app's ApiClient delivers them on the main looper). As a JUnit rule
 * ({@code @Rule public final TestBackend server = new TestBackend();}) it starts one before each test and stops it
 * after.
 */
public final class TestBackend extends ExternalResource {
    private String user;
    private boolean images;
    private BackendServer server;

    /** The rule with this stand-in user signed in before each test. */
    public static TestBackend signedIn(String user) {
        TestBackend backend = new TestBackend();
        backend.user = user;
        return backend;
    }

    /** The rule installs Picasso's provider before each test, as the manifest does on a device (Robolectric does not). */
    public TestBackend withImages() {
        images = true;
        return this;
    }

    @Override
    protected void before() throws IOException {
        // The server is started before signIn, because signIn reads its data to create the
        // session.
        server = start();
        if (images) {
            Robolectric.setupContentProvider(PicassoProvider.class);
        }
        if (user != null) {
            signIn(user);
        }
    }

    @Override
    protected void after() {
        // Clearing the property means a later test cannot reach this stopped port by mistake.
        server.stop();
        System.clearProperty("backend.url");
    }

    public String url() {
        return server.url();
    }

    public BackendData data() {
        return server.data();
    }

    /** Stores a session of this stand-in user, as a login does. */
    public AppDataStore signIn(String username) {
        return signIn(server, username);
    }

    /** Stores the stand-in's config as the app's start stores it. */
    public void saveConfig(AppDataStore store) throws JSONException {
        store.saveConfig(new JSONObject().put("config", BackendServer.ok(server.data().seed("config"))));
    }

    /** Starts a fresh stand-in and points the app at it; stop it when done (the rule does). */
    public static BackendServer start() throws IOException {
        // Port 0 lets the system pick a free port, so back-to-back runs do not collide.
        BackendServer server = BackendServer.start(0);
        System.setProperty("backend.url", server.url());
        return server;
    }

    /** Stores a session of this stand-in user, as a login does. */
    public static AppDataStore signIn(BackendServer server, String username) {
        // A fresh store, so the session is written into a new store and not into one left by an
        // earlier test.
        AppDataStore store = FreshStore.get();
        store.setUsername(username);
        store.setToken(server.data().createSession(username));
        return store;
    }

    /** Sends this request as the app does (its ApiClient) and returns the reply's body; a failed request fails the test. */
    public static String request(String url, Map<String, String> params) {
        // A one-element array, because the anonymous callback can only capture effectively final
        // locals. The reply is written while waitFor runs the main looper.
        String[] body = new String[1];
        new ApiClient(RuntimeEnvironment.getApplication()).request(url, params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                body[0] = response;
            }

            @Override
            public void onError(String message) {
                // The callback runs on the main looper, which waitFor drives from the test's
                // thread, so this error reaches the test.
                throw new AssertionError(message);
            }
        });
        // A null body never ends the wait and times out after twenty seconds.
        waitFor(() -> body[0] != null);
        return body[0];
    }

    /** Runs the main looper until the condition holds, for at most twenty seconds (a slow machine). */
    public static void waitFor(BooleanSupplier condition) {
        // The deadline is 20000 ms on the wall clock, not the looper's clock.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the app");
            }
            // Replies are posted to the main looper, so without this idle the condition would
            // never change. The 10 ms sleep gives background threads time to deliver.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
