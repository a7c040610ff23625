/*
 * Stand-in for AndroidVideoCache (com.danikula.videocache). Its only releases were on JCenter,
 * which is gone, and no registry this build reaches serves it. The app uses nothing of it but
 * this listener interface, which VideoPlayerActivity implements (and nothing registers).
 */
package com.danikula.videocache;

import java.io.File;

/**
 * Told how much of a video has been cached so far.
 */
public interface CacheListener {
    void onCacheAvailable(File cacheFile, String url, int percentsAvailable);
}
