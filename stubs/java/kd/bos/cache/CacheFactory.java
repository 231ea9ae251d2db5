/*
 * Stand-in for the platform's kd.bos.cache.CacheFactory: gives the common caches; here the temp-file cache,
 * whose folder is target/tempfiles under the working directory.
 */
package kd.bos.cache;

import java.nio.file.Paths;

public class CacheFactory {
    private static final CacheFactory COMMON = new CacheFactory();
    private final TempFileCache tempFileCache = new TempFileCache(Paths.get("target", "tempfiles"));

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public TempFileCache getTempFileCache() {
        return tempFileCache;
    }
}
