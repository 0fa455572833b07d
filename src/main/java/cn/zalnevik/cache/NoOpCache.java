/*
 * Cache that keeps nothing: store discards the entry and fetch always returns null.
 */
package cn.zalnevik.cache;

import cn.zalnevik.proxy.CacheEntry;

public class NoOpCache implements Cache {
    @Override
    public void store(String key, CacheEntry entry) {
    }

    @Override
    public CacheEntry fetch(String key) {
        return null;
    }
}
