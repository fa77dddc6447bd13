package app.config;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

/**
 * The backend stand-in for a test: a fresh one on a free port with the app pointed at it, a signed-in user, and a
 * wait for replies (the app's ApiClient delivers them on the main looper).
 */
public final class TestBackend {
    private TestBackend() {
    }

    /** Starts a fresh stand-in and points the app at it; stop it in @After. */
    public static BackendServer start() throws IOException {
        BackendServer server = BackendServer.start(0);
        System.setProperty("backend.url", server.url());
        return server;
    }

    /** Stores a session of this stand-in user, as a login does. */
    public static AppDataStore signIn(BackendServer server, String username) {
        AppDataStore store = FreshStore.get();
        store.setUsername(username);
        store.setToken(server.data().createSession(username));
        return store;
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the app");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
