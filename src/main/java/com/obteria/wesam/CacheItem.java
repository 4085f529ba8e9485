/*
 * A mutable record whose fields are public and have no locking of their own; AudioCacheMap changes
 * them only inside its synchronized methods.
 */
package com.obteria.wesam;

/** One audio file tracked by an {@link AudioCacheMap}, keyed by the uri it is downloaded from. */
public class CacheItem {

    public enum CacheItemStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    /**
     * EMPTY has an empty uri and an empty file name, so any path built from it is empty.
     */
    private static final CacheItem EMPTY = new CacheItem("");

    public final String uri;
    /** Name of the file inside the cache directory; "" until one is assigned. */
    public String fileName = "";
    public boolean downloaded;
    public CacheItemStatus status = CacheItemStatus.READY;
    public int progress;

    public CacheItem(String uri) {
        this.uri = uri;
    }

    /** The item answered for a uri that is not tracked. */
    public static CacheItem empty() {
        return EMPTY;
    }
}
