/*
 * Two static helpers that tests call to undo state kept outside the per-test application: a system
 * property a test changed, and singleton instances held in static fields.
 */
package cn.zalnevik;

import java.lang.reflect.Field;

/**
 * Robolectric keeps static fields between tests while each test gets a new application and
 * database, so the singletons that hold the old database are dropped before a test.
 */
public class TestDb {
    /** Puts a system property back as it was before a test changed it (null: unset). */
    public static void restoreProperty(String key, String old) {
        if (old == null) {
            System.clearProperty(key);
        } else {
            System.setProperty(key, old);
        }
    }

    public static void resetSingletons(Class<?>... classes) throws Exception {
        for (Class<?> c : classes) {
            // Each class passed in must declare a field named instance, or getDeclaredField throws
            // NoSuchFieldException and the reset stops at that class.
            Field field = c.getDeclaredField("instance");
            field.setAccessible(true);
            // A null target works only because the field is static; nulling it makes the singleton
            // get built again the next time it is requested.
            field.set(null, null);
        }
    }
}
