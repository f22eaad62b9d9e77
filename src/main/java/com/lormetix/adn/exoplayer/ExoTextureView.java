/*
 * Presents ExoPlayer as a TextureView behind the SDK's Player2 interface, turning Media3 player
 * callbacks into PlayerListener events. initPlayer takes a player wrapper from ExoPlayerPool and
 * free returns it there. In between, setDataSource loads media, and most controls forward to the
 * wrapper or do nothing while no player is held. Playback state is one of four reusable state
 * objects, chosen in onPlaybackStateChanged. The pendingStart, playRequested and surfaceReady
 * flags hold back starting until the player is ready and the surface has a size.
 */
package com.lormetix.adn.exoplayer;

import android.content.Context;
import android.os.Handler;
import android.view.TextureView;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;

import com.lormetix.adn.player.Player2;
import com.lormetix.adn.player.PlayerListener;

import java.util.Objects;

public class ExoTextureView extends TextureView implements Player2, Player.Listener {

    public final Context context;
    public final PlayerListener listener;
    public final boolean sharedPool;
    public String logTag = "ExoPlayerView-";
    public ExoPlayerWrapper player;
    public final IdleState idleState = new IdleState();
    public final BufferingState bufferingState = new BufferingState();
    public final ReadyState readyState = new ReadyState();
    public final EndedState endedState = new EndedState();
    public PlaybackState state;
    public boolean dataSourceSet;
    public boolean pendingStart;
    public boolean released;
    /**
     * Goes false when the surface reports a size of 0 by 0 and true on any other size; while it is
     * false, play only records the request.
     */
    public boolean surfaceReady;
    /**
     * Records that play was called and not since cancelled by pause or a lost surface, so play can
     * be retried when the surface returns.
     */
    public boolean playRequested;

    public ExoTextureView(Context context, PlayerListener listener, boolean sharedPool) {
        super(context);
        this.state = this.idleState;
        this.dataSourceSet = false;
        this.pendingStart = false;
        this.released = false;
        this.surfaceReady = true;
        this.playRequested = false;
        this.context = context;
        this.listener = listener;
        this.sharedPool = sharedPool;
    }

    public final void startWhenReady() {
        // In the ready state the start can be reported at once; otherwise the next ready
        // transition passes the pending start on through readyState.startPending.
        if (this.state instanceof ReadyState) {
            this.listener.onPlaybackStarted();
        } else {
            this.pendingStart = true;
        }

    }

    @Override
    public void setVolume(float left, float right) {
        if (this.player == null) {
            return;
        }
        // The wrapper takes a single volume, so the louder channel wins; 0.2 and 0.6 give 0.6.
        float v = Math.max(left, right);
        this.player.setVolume(v);
    }

    @Override
    public void seekTo(int position) {
        if (this.player == null) {
            return;
        }
        this.player.seekTo((long) position);
    }

    @Override
    public void free() {
        Objects.toString(this.player);
        if (this.player == null) {
            return;
        }
        this.released = true;
        // The listener is removed before recycling, so a pooled player later used by another view
        // no longer calls back into this one.
        this.player.removeListener(this);
        ExoPlayerPool.recycle(this.player, this.sharedPool);
        this.player = null;
    }

    @Override
    public int getCurrentPosition() {
        return this.player == null ? 0 : clampToInt(this.player.getCurrentPosition());
    }

    @Override
    public int getDuration() {
        if (this.player == null) {
            return 0;
        }
        long duration = this.player.getDuration();
        return duration == C.TIME_UNSET ? 0 : clampToInt(duration);
    }

    public static int clampToInt(long value) {
        // Only values above Integer.MAX_VALUE are capped; 3000000000 ms becomes 2147483647.
        if (value > 2147483647L) {
            return Integer.MAX_VALUE;
        }
        return (int) value;
    }

    @Override
    public int getPlayerVersion() {
        return 2;
    }

    @Override
    public void setWorkHandler(Handler handler) {
    }

    @Override
    public int getThreadType() {
        return 1;
    }

    @Override
    public void initPlayer() {
        try {
            this.player = ExoPlayerPool.acquire(this.context, this.sharedPool);
            this.player.setVideoTextureView(this);
            this.player.addListener(this);
        } catch (Throwable t) {
            // On failure the view is left without a player, so isValid returns false and the
            // controls become no-ops; throwables that are not Exceptions are wrapped, so the
            // listener always receives an Exception.
            ExoPlayerWrapper.reportError(t);
            this.player = null;
            Object exception = t instanceof Exception ? (Exception) t : new RuntimeException(t);
            this.listener.onError(9990, (Exception) exception);
        }

        this.released = false;
        this.surfaceReady = true;
        this.playRequested = false;
        this.readyState.reset();
    }

    @Override
    public void reinitialize() {
        if (this.player == null) {
            this.initPlayer();
        } else {
            this.reset();
        }

        this.playRequested = false;
    }

    @Override
    public boolean isDataSourceSet() {
        return this.dataSourceSet;
    }

    @Override
    public boolean isPlaying() {
        return this.player == null ? false : this.player.isPlaying();
    }

    @Override
    public boolean isValid() {
        return this.player != null;
    }

    @Override
    public void destroy() {
        this.free();
        this.dataSourceSet = false;
    }

    @Override
    public void onPlaybackStateChanged(int playbackState) {
        if (this.player == null) {
            return;
        }
        VideoSize videoSize = this.player.getVideoSize();
        int width = videoSize.a;
        PlaybackState prevState = this.state;
        // The values follow Media3's Player states: 1 idle, 2 buffering, 3 ready, 4 ended. Any
        // other value leaves state unchanged but still re-enters it below.
        switch (playbackState) {
            case 1:
                this.state = this.idleState;
                break;
            case 2:
                this.state = this.bufferingState;
                break;
            case 3:
                // If the player becomes ready with no usable surface, playback is paused, and
                // readyState is marked unable to play with no start pending.
                if (!this.surfaceReady) {
                    if (this.isPlaying()) {
                        this.pause();
                    }

                    this.readyState.canPlay = false;
                    this.readyState.startPending = false;
                } else {
                    this.readyState.startPending = this.pendingStart;
                    this.readyState.canPlay = true;
                }

                this.pendingStart = false;
                this.state = this.readyState;
                break;
            case 4:
                this.endedState.released = this.released;
                this.state = this.endedState;
        }

        // onEnter runs on every callback, including those that repeat the current state, and
        // receives the previous state and the video size fields a and b.
        this.state.onEnter(this.listener, prevState, videoSize.a, videoSize.b);
    }

    @Override
    public void onPlayerError(PlaybackException error) {
        // Each player error counts toward ExoPlayerGate's fail limit before the listener hears of
        // it.
        ExoPlayerGate.handleFailure(error.errorCode, error);
        this.listener.onError(error.errorCode, error);
    }

    @Override
    public void onSurfaceSizeChanged(int width, int height) {
        // A size of 0 by 0 is taken as a lost surface: playback pauses, any play request is
        // dropped and the listener is told the view is gone.
        if (width == 0 && height == 0) {
            this.surfaceReady = false;
            this.playRequested = false;
            if (this.isPlaying()) {
                this.pause();
            }

            this.listener.onViewDestroy();
        } else {
            this.surfaceReady = true;
        }

        // Resumes a play call made while the surface had no size, once a non-zero size arrives.
        if (this.playRequested && this.surfaceReady) {
            this.play();
        }

    }

    @Override
    public void onVideoSizeChanged(VideoSize videoSize) {
        if (this.player == null) {
            return;
        }
        int width = this.player.getVideoSize().a;
        this.listener.onVideoSizeChanged(videoSize.a, videoSize.b);
    }

    @Override
    public void pause() {
        this.playRequested = false;
        if (this.player == null) {
            return;
        }
        this.player.pause();
    }

    @Override
    public void play() {
        this.playRequested = true;
        if (this.player != null && this.surfaceReady) {
            // The wrapper reports a failed play as false instead of throwing, and that is passed
            // on as a listener error.
            if (this.player.play()) {
                this.startWhenReady();
            } else {
                this.listener.onError(9990, new RuntimeException("ExoPlayer.play() linkage error"));
            }

        }
    }

    @Override
    public void reset() {
        if (this.player == null) {
            return;
        }
        this.released = true;
        this.player.stop();
    }

    @Override
    public void setDataSource(String url) {
        if (this.player != null) {
            this.dataSourceSet = true;
            this.playRequested = false;
            // Any preload still writing this URL is cancelled, when the cancel flag allows, before
            // the player loads it.
            PreloadCache.cancelPreload(url);

            try {
                MediaItem mediaItem = MediaItem.fromUri(url);
                if (!this.player.setMediaItem(mediaItem)) {
                    this.listener.onError(9990, new RuntimeException("ExoPlayer.setMediaItem() linkage error"));
                    return;
                }

                // onPreparing fires only after the media item was accepted and before prepare;
                // dataSourceSet stays true even if a later step fails.
                this.listener.onPreparing();
                if (!this.player.prepare()) {
                    this.listener.onError(9990, new RuntimeException("ExoPlayer.prepare() linkage error"));
                    return;
                }
            } catch (Exception e) {
                this.listener.onError(9990, e);
            }

        }
    }

    @Override
    public void setLooping(boolean looping) {
        if (this.player == null) {
            return;
        }
        this.player.setRepeatMode(looping ? 2 : 0);
    }

    @Override
    public void setSpeed(float speed) {
        if (this.player == null) {
            return;
        }
        // Speeds of zero or below fall back to 1.0 and speeds above 100 are capped, so 0 plays at
        // 1.0 and 250 plays at 100.
        if (speed <= 0.0F) {
            speed = 1.0F;
        }

        if (speed > 100.0F) {
            speed = 100.0F;
        }

        this.player.setPlaybackSpeed(speed);
    }
}
