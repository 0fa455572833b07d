package cn.zalnevik.cache;

import android.content.Context;

/**
 * Static factory for Cache instances: a NoOpCache by default, or a ContextCache built from an
 * Android Context.
 */
public class CacheFactory {
    public static Cache createDefault() {
        return new NoOpCache();
    }

    public static Cache createForContext(Context context) {
        return new ContextCache(context);
    }
}
