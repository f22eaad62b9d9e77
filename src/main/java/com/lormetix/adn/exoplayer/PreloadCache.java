/*
 * Keeps one shared on-disk Media3 cache for videos and fills it ahead of playback. getCache lazily
 * builds the cache that both preloads and pooled players read. preloadAsync runs preloadSync on a
 * background executor. preloadSync skips content already cached; otherwise it writes the first
 * bytesToPreload bytes through a CacheWriter and reports the outcome to the optional listener.
 * activeWriters ties each URI to its running writer, so a repeat preload or cancelPreload can call
 * b() on it.
 */
package com.lormetix.adn.exoplayer;

import android.content.Context;
import android.os.SystemClock;

import androidx.media3.database.StandaloneDatabaseProvider;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.cache.Cache;
import androidx.media3.datasource.cache.CacheDataSink;
import androidx.media3.datasource.cache.CacheDataSource;
import androidx.media3.datasource.cache.CacheSpan;
import androidx.media3.datasource.cache.CacheWriter;
import androidx.media3.datasource.cache.ContentMetadata;
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor;
import androidx.media3.datasource.cache.SimpleCache;

import com.lormetix.adn.managers.LormeTixAdSdk;
import com.lormetix.adn.support.BackgroundExecutors;

import java.io.File;
import java.io.InterruptedIOException;
import java.util.NavigableSet;
import java.util.concurrent.ConcurrentHashMap;

public abstract class PreloadCache {

    /**
     * Keyed by source URI, which is also the cache key; at most one writer per URI stays
     * registered.
     */
    public static final ConcurrentHashMap activeWriters = new ConcurrentHashMap();
    public static final Object cacheLock = new Object();
    public static volatile Cache sharedCache;

    public interface PreloadListener {
        void onStarted(String url);

        void onAlreadyCached(String url, long cachedBytes);

        void onProgress(String url, long cachedBytes, long totalBytes);

        void onInterrupted(String url, long requestedBytes, long cachedBytes, long elapsedMs);

        void onError(String url, Exception error);

        void onCompleted(String url, long requestedBytes, long downloadedBytes, long elapsedMs);
    }

    public static File getCacheDir() {
        Context context = LormeTixAdSdk.getInstance().getContext();
        // getDir with mode 0 returns an app-private directory and creates it if it is absent.
        return context.getDir("odc_vid_cac", 0);
    }

    public static Cache getCache() {
        // The double check on the volatile field means only one SimpleCache is built for the
        // directory, even when threads race.
        if (sharedCache == null) {
            synchronized (cacheLock) {
                if (sharedCache == null) {
                    try {
                        File cacheDir = getCacheDir();
                        Context ctx = LormeTixAdSdk.getInstance().getContext();
                        StandaloneDatabaseProvider dbProvider = new StandaloneDatabaseProvider(ctx);
                        // The evictor drops the least recently used content once the cache passes
                        // 104857600 bytes, which is 100 MiB.
                        LeastRecentlyUsedCacheEvictor evictor = new LeastRecentlyUsedCacheEvictor(104857600L);
                        sharedCache = new SimpleCache(cacheDir, evictor, dbProvider);
                        String path = cacheDir.getAbsolutePath();
                    } catch (Exception e) {
                        String errMsg = e.getMessage();
                        // Leaving the field null lets the next getCache call retry, so callers
                        // must handle a null cache.
                        sharedCache = null;
                    }
                }
            }
        }

        return sharedCache;
    }

    public static long getCachedBytes(String cacheKey) {
        Cache cache = getCache();
        // Returns -1 when the cache could not be built; otherwise it counts cached bytes from
        // position 0 with a length of -1.
        return cache == null ? -1L : cache.getCachedBytes(cacheKey, 0L, -1L);
    }

    public static boolean isFullyCached(String cacheKey) {
        Cache cache = getCache();
        if (cache == null) {
            return false;
        } else {
            NavigableSet<CacheSpan> spans = cache.getCachedSpans(cacheKey);
            if (spans.isEmpty()) {
                return false;
            } else {
                ContentMetadata meta = cache.getContentMetadata(cacheKey);
                long contentLength = ContentMetadata.getContentLength(meta);
                // Content whose total length was never recorded in the metadata counts as not
                // fully cached, even if spans exist.
                return contentLength != -1L ? cache.isCached(cacheKey, 0L, contentLength) : false;
            }
        }
    }

    public static void preloadAsync(final String sourceUri, final long bytesToPreload, final long bitrateBps, final PreloadListener listener) {
        BackgroundExecutors.executor.execute(new Runnable() {
            public void run() {
                try {
                    PreloadCache.preloadSync(sourceUri, bytesToPreload, bitrateBps, listener);
                } catch (Exception e) {
                    if (listener != null) {
                        listener.onError(sourceUri, e);
                    }
                }

            }
        });
    }

    public static void preloadSync(String sourceUri, long bytesToPreload, long bitrateBps, PreloadListener listener) {
        long startTime = SystemClock.elapsedRealtime();

        try {
            Cache cache = getCache();
            if (cache == null) {
                if (listener != null) {
                    listener.onError(sourceUri, new IllegalStateException("Failed to initialize cache"));
                }

                return;
            }

            // Counts only bytes inside the first bytesToPreload. For example, 300 KB cached of 500
            // KB requested still proceeds, unless those 300 KB are the whole content.
            long startBytes = cache.getCachedBytes(sourceUri, 0L, bytesToPreload);
            if (startBytes >= bytesToPreload || isFullyCached(sourceUri)) {
                if (listener != null) {
                    listener.onAlreadyCached(sourceUri, startBytes);
                }

                return;
            }

            if (listener != null) {
                listener.onStarted(sourceUri);
            }

            CacheWriter writer = createWriter(sourceUri, bytesToPreload, bitrateBps, listener, cache);
            // The map entry is replaced first, then b() is called on the previous writer for the
            // same URI, so only the newest preload stays registered.
            CacheWriter existing = (CacheWriter) activeWriters.put(sourceUri, writer);
            if (existing != null) {
                existing.b();
            }

            try {
                writer.a();
            } catch (InterruptedIOException e) {
                long elapsed = SystemClock.elapsedRealtime() - startTime;
                long bytesNow = getCachedBytes(sourceUri);
                if (listener != null) {
                    listener.onInterrupted(sourceUri, bytesToPreload, bytesNow, elapsed);
                }

                return;
            } finally {
                // The two-argument remove drops the entry only if it still maps to this writer, so
                // a newer writer registered meanwhile stays tracked.
                activeWriters.remove(sourceUri, writer);
            }

            long totalElapsed = SystemClock.elapsedRealtime() - startTime;
            // Counts bytes now cached in the requested range minus those cached before. For
            // example, 500 requested with 200 already cached and all written gives 300.
            long newBytes = cache.getCachedBytes(sourceUri, 0L, bytesToPreload) - startBytes;
            if (listener != null) {
                listener.onCompleted(sourceUri, bytesToPreload, newBytes, totalElapsed);
            }
        } catch (Exception e) {
            if (listener != null) {
                listener.onError(sourceUri, e);
            }
        }

    }

    /**
     * The duration argument receives bytesToPreload from preloadSync, and the URI doubles as the
     * cache key.
     */
    public static CacheWriter createWriter(String uri, long duration, long bitrateBps, final PreloadListener listener, Cache cache) {
        final String cacheKey = uri;
        DefaultHttpDataSource.Factory upstream = (new DefaultHttpDataSource.Factory()).setUserAgent("ExampleAds-Preload").b(10000).d(10000);
        CacheDataSource.Factory cacheBuilder = (new CacheDataSource.Factory()).setCache(cache).g(upstream);
        DataSpec.Builder spec = (new DataSpec.Builder()).j(uri).h(0L).g(duration).f(cacheKey);
        // With chunked caching on, the cache write sink splits data into fragments whose size
        // chunkSizeFor derives from the bitrate.
        if (FeatureFlags.isChunkedCacheEnabled()) {
            long chunkSize = chunkSizeFor(bitrateBps);
            CacheDataSink.Factory chunkedUpstream = (new CacheDataSink.Factory()).setCache(cache).setFragmentSize(chunkSize);
            cacheBuilder.setCacheWriteDataSinkFactory(chunkedUpstream);
            spec.b(4);
        }

        return new CacheWriter(cacheBuilder.createDataSource(), spec.build(), (byte[]) null, new CacheWriter.ProgressListener() {
            long lastReportMs = 0L;

            @Override
            public void onProgress(long requestLength, long bytesCached, long newBytesCached) {
                long now = SystemClock.elapsedRealtime();
                // Report progress at most every 500 ms
                if (now - this.lastReportMs >= 500L) {
                    this.lastReportMs = now;
                    if (listener != null) {
                        // The listener receives the cached bytes before the requested length, the
                        // reverse of this method's parameter order.
                        listener.onProgress(cacheKey, bytesCached, requestLength);
                    }
                }

            }
        });
    }

    public static void cancelPreload(String sourceUri) {
        // Does nothing unless the cancel feature flag is on, and nothing for a null URI.
        if (FeatureFlags.isPreloadCancelEnabled() && sourceUri != null) {
            CacheWriter writer = (CacheWriter) activeWriters.remove(sourceUri);
            if (writer != null) {
                writer.b();
            }
        }

    }

    public static long chunkSizeFor(long bitrateBps) {
        // An unknown or non-positive bitrate uses fragments of 65536 bytes.
        if (bitrateBps <= 0L) {
            return 65536L;
        } else {
            // Multiplies by 1000, divides by 8, then clamps to the range 16384 to 1048576. 1000
            // bps gives 125000; 100 bps gives 12500, which is raised to 16384; 2000000 bps gives
            // 250000000, which is lowered to 1048576.
            long size = bitrateBps * 1000L / 8L;
            if (size < 16384L) {
                return 16384L;
            } else {
                return size > 1048576L ? 1048576L : size;
            }
        }
    }
}
