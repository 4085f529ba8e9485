/*
 * Names the uri-keyed cache operations that a bound client may call. The results come only from
 * the implementing service; the interface holds no state of its own.
 */
package com.obteria.wesam;

import android.app.PendingIntent;

/** The cache API that {@link AudioCacheService} offers to the clients that bind it. */
public interface AudioCacheController {

    void setItemDownloaded(String uri, boolean downloaded);

    boolean download(String uri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent);

    boolean queueDownload(String uri);

    boolean isItemTracked(String uri);

    boolean isItemCached(String uri);

    String getItemPath(String uri);

    String getItemFileName(String uri);
}
