/*
 * Maps any path to a file under the resource directory, named by its hash.
 */
package cn.zalnevik.io;

import cn.zalnevik.constant.StoragePaths;

public class CachePaths {
    public static String getCachePath(String path) {
        return StoragePaths.resDir + "/" + HashUtils.hash(path);
    }
}
