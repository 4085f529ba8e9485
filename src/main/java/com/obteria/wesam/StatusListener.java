/*
 * The filename argument receives the item's uri, as AudioCacheMap.setItemStatus passes it, and the
 * listener is called outside the map's lock.
 */
package com.obteria.wesam;

import com.obteria.wesam.CacheItem.CacheItemStatus;

/** Told of each status that an {@link AudioCacheMap} sets on one of its items. */
public interface StatusListener {
    void onStatusChanged(String filename, CacheItemStatus status);
}
