package app.config;

import java.lang.reflect.Field;

import org.robolectric.RuntimeEnvironment;

/**
 * AppDataStore keeps the first Context it is given; this drops it, so a test gets a store on its own Application.
 */
public final class FreshStore {
    public static AppDataStore get() {
        try {
            Field instance = AppDataStore.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        return AppDataStore.getInstance(RuntimeEnvironment.getApplication());
    }
}
