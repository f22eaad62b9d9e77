/*
 * Builds ExoPlayer instances with fixed buffering and keeps at most one idle player for reuse.
 * acquire hands out the pooled player or a new one. recycle pauses and clears a player, then pools
 * it or releases it. preWarm fills an empty pool in the background. Every change this class makes
 * to the pool happens under the class lock. When the preload cache exists, players read media
 * through it, so bytes already preloaded come from the cache.
 */
package com.lormetix.adn.exoplayer;

import android.content.Context;
import android.os.SystemClock;

import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.cache.Cache;
import androidx.media3.datasource.cache.CacheDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;

import com.lormetix.adn.core.AppSession;
import com.lormetix.adn.threading.BackgroundRunner;

import java.util.ArrayDeque;
import java.util.Deque;

public abstract class ExoPlayerPool {

    public static final Deque pool = new ArrayDeque(1);

    public static ExoPlayer createPlayer(Context context) {

        // The minimum and maximum buffer are both 50 s; playback starts once 1 s is buffered, and
        // resumes after a rebuffer once 2 s is buffered.
        DefaultLoadControl loadControl = (new DefaultLoadControl.Builder())
                .setBufferDurationsMs(50000, 50000, 1000, 2000)
                .build();

        DefaultRenderersFactory renderersFactory = (new DefaultRenderersFactory(context)).m(2);

        ExoPlayer.Builder player = (new ExoPlayer.Builder(context)).setLoadControl(loadControl).setRenderersFactory(renderersFactory);

        Cache cache = PreloadCache.getCache();
        if (cache != null) {
            DefaultHttpDataSource.Factory httpFactory = new DefaultHttpDataSource.Factory();
            CacheDataSource.Factory cacheFactory = (new CacheDataSource.Factory()).setCache(cache).g(new DefaultDataSource.Factory(context, httpFactory)).f(2);
            // Without a cache the builder keeps its default media source factory, and playback
            // streams without using preloaded data.
            player.setMediaSourceFactory((new DefaultMediaSourceFactory(cacheFactory)));
        }

        return player.build();
    }

    public static synchronized ExoPlayerWrapper acquire(Context context, boolean allowReuse) {
        if (allowReuse && FeatureFlags.isPlayerPoolEnabled()) {
            Deque deque = pool;
            ExoPlayer candidate = (ExoPlayer) deque.pollFirst();
            if (candidate != null) {
                int size = deque.size();
                return new ExoPlayerWrapper(candidate);
            } else {
                long start = SystemClock.elapsedRealtime();
                // Once recycled into the static pool, a player can outlive the caller, so it is
                // built from the application context rather than the caller's context.
                ExoPlayer created = createPlayer(context.getApplicationContext());
                long elapsed = SystemClock.elapsedRealtime() - start;
                return new ExoPlayerWrapper(created);
            }

        } else {
            FeatureFlags.isPlayerPoolEnabled();

            // Players made on this path use the caller's context as given.
            return new ExoPlayerWrapper(createPlayer(context));
        }
    }

    public static synchronized void recycle(ExoPlayerWrapper wrapper, boolean allowReuse) {
        if (allowReuse && FeatureFlags.isPlayerPoolEnabled()) {
            // Emptying the pool first keeps it at one idle player at most, so a pre-warmed player
            // is released in favour of the returned one.
            releaseAll();

            try {
                // Pausing and clearing items before pooling keeps the next acquirer from
                // inheriting playback or the old media; if either call throws, the player is
                // released instead of pooled.
                wrapper.pause();
                wrapper.clearMediaItems();
                Deque deque = pool;
                deque.offerLast(wrapper.getPlayer());
                int size = deque.size();

            } catch (Throwable err) {
                String errMsg = err.getMessage();
                releasePlayer(wrapper.getPlayer());
            }
        } else {
            FeatureFlags.isPlayerPoolEnabled();
            releasePlayer(wrapper.getPlayer());
        }

    }

    public static void releasePlayer(ExoPlayer player) {
        if (player != null) {
            try {
                player.release();
            } catch (Throwable e) {
            }

        }
    }

    public static void preWarm() {
        if (FeatureFlags.isPreWarmEnabled()) {
            final Context ctx = AppSession.getInstance().getContext();
            if (ctx != null) {

                BackgroundRunner.post(new Runnable() {
                    public void run() {
                        Deque deque = pool;
                        // This check runs outside the lock only to skip needless work; the pool is
                        // checked again under the lock before the new player is added.
                        if (deque.isEmpty()) {
                            try {
                                long start = SystemClock.elapsedRealtime();
                                // The player is built outside the lock so that creating it doesn't
                                // block acquire and recycle; it is released if the pool was filled
                                // meanwhile or the pool flag is off.
                                ExoPlayer player = createPlayer(ctx);
                                long elapsed = SystemClock.elapsedRealtime() - start;
                                boolean pooled = false;
                                synchronized (ExoPlayerPool.class) {
                                    int size = deque.size();
                                    if (FeatureFlags.isPlayerPoolEnabled() && deque.isEmpty()) {
                                        deque.offerLast(player);
                                        pooled = true;
                                    }
                                }
                                if (!pooled) {
                                    releasePlayer(player);
                                }
                            } catch (Throwable err) {
                                String errMsg = err.getMessage();
                            }

                        }
                    }
                });
            }
        }
    }

    public static synchronized void releaseAll() {
        Deque deque = pool;

        while (!deque.isEmpty()) {
            ExoPlayer player = (ExoPlayer) deque.pollFirst();
            releasePlayer(player);
        }

    }
}
