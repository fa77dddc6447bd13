package app.config;

import android.app.Activity;
import android.content.Context;

import java.lang.reflect.Field;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * AppDataStore keeps the first Context it is given; this drops it, so a test gets a store on its own Application
 * (or, with on(..), on an Activity as the app's first screen makes it: handleUrl starts screens from that context).
 */
public final class FreshStore {
    public static AppDataStore get() {
        return on(RuntimeEnvironment.getApplication());
    }

    /** on(..) a plain Activity. */
    public static AppDataStore onActivity() {
        return on(Robolectric.buildActivity(Activity.class).create().get());
    }

    public static AppDataStore on(Context context) {
        try {
            Field instance = AppDataStore.class.getDeclaredField("instance");
            instance.setAccessible(true);
            // Clears the static field so getInstance below builds a new store on this context
            // instead of handing back one kept from an earlier test. A static field is set with a
            // null target.
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            // If the field is renamed, every test fails here at once rather than running on the
            // previous test's store.
            throw new AssertionError(e);
        }
        return AppDataStore.getInstance(context);
    }
}
