package com.pelvera.internal;

/**
 * A cache entry that expires getMaxAgeSeconds after it was created. DiskBackedCache keeps the
 * creation time beside the entry on disk.
 */
abstract class CachedObject<K> implements DiskBackedCache.DiskCachable<K> {

    long mCreatedMillis = System.currentTimeMillis();

    public abstract K getCacheKey();

    public abstract int getMaxAgeSeconds();

    boolean isExpired() {
        return System.currentTimeMillis() - mCreatedMillis > getMaxAgeSeconds() * 1000L;
    }
}
