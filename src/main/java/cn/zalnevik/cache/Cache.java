/*
 * Contract for a key-based store of CacheEntry values with store and fetch.
 */
package cn.zalnevik.cache;

import cn.zalnevik.proxy.CacheEntry;

public interface Cache {
    void store(String key, CacheEntry entry);

    CacheEntry fetch(String key);
}
