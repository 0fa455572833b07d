package cn.zalnevik;

import java.lang.reflect.Field;

/**
 * Robolectric keeps static fields between tests while each test gets a new application and
 * database, so the singletons that hold the old database are dropped before a test.
 */
public class TestDb {
    public static void resetSingletons(Class<?>... classes) throws Exception {
        for (Class<?> c : classes) {
            Field field = c.getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
    }
}
