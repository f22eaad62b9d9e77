/*
 * A FrameLayout that holds one GNSVastVideoPlayerView child, built by every constructor, and
 * passes playback, loading, display and query calls on to that child. Loading goes through
 * loadExec, which calls the child's loadUrl or loadXml according to LoadType; load() reuses the
 * VAST XML stored earlier by setVastXml. Events from the child reach the vastVideoPlayerListener
 * field and are relayed to the current GNSVideoPlayerListener, with this view as the source. Most
 * methods check the child for null and fall back to false or 0; setters return this so calls can
 * be chained.
 */
package jp.co.privonia.gnadsdk.videoplayer;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import jp.co.privonia.gnadsdk.common.GNAdLogger;
import jp.co.privonia.gnadsdk.common.GNSException;
import jp.co.privonia.gnadsdk.internal.videoplayer.GNSVastVideoPlayerListener;
import jp.co.privonia.gnadsdk.internal.videoplayer.GNSVastVideoPlayerView;

public class GNSVideoPlayerView extends FrameLayout{

    /**
     * Tag passed to every logger call in this class.
     */
    private static final String TAG = "GNSVideoPlayerView";
    /** Log for debug */
    private GNAdLogger log;
    /** String : VastXML */
    private String mVastXml;
    /** GNSVideoPlayerListener : VideoPlayerListener */
    private GNSVideoPlayerListener videoListener;
    /** VastVideoPlayerView : VastVideoPlayerView */
    private GNSVastVideoPlayerView videoView;

    /**
     * Chooses which child load method loadExec calls; a null LoadType matches neither branch, so
     * nothing is loaded.
     */
    public static enum LoadType {
        URL,
        XML,
    }

    /**
     * Passes null attrs to the parent; every constructor ends by calling initVideoPlayer.
     */
    public GNSVideoPlayerView(Context context) {
        super(context, null);
        initVideoPlayer(context);
    }

    public GNSVideoPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initVideoPlayer(context);
    }

    public GNSVideoPlayerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initVideoPlayer(context);
    }

    /**
     * Initialize method
     *
     * @param context Context : Context
     */
    private GNSVideoPlayerView initVideoPlayer(Context context) {
        // Guard so a second call cannot create and add a second child.
        if (videoView == null) {
            log = GNAdLogger.getInstance();
            // Runs before the first debug_i call, so the logger gets the context before anything
            // is logged.
            log.setManifestMetaData(context);
            log.debug_i(TAG, "initVideoPlayer videoView == null");
            videoView = new GNSVastVideoPlayerView(context);
            // vastVideoPlayerListener is already non-null here because field initializers run
            // after super() returns and before the constructor body calls this method.
            videoView.setListener(vastVideoPlayerListener);
            // The child fills the width and sizes its own height.
            addView(videoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        // The constructors ignore this return value.
        return this;
    }

    /**
     * loadURLまたはloadXMLを使って、contentを読み込む
     *
     * @param loadType
     *            LoadType : 読み込むタイプ<br>
     *            LoadType.URL の場合は、URLを読み込む<br>
     *            LoadType.XML の場合は、Vast XMLを読み込む<br>
     * @param contentUrlOrXml
     *            String : URLまたはVastXML<br>
     * @return GNSVideoPlayerView
     */
    private synchronized GNSVideoPlayerView loadExec(String contentUrlOrXml, LoadType loadType) {
        // Synchronized on this view; the public load methods that call it are synchronized too,
        // and the lock is reentrant.
        log.debug_i(TAG, "loadExec loadType=" + loadType);
        if (videoView != null) {
            log.debug_i(TAG, "loadExec videoView != null");
            // The same string is read as a URL or as VAST XML depending only on loadType, with no
            // check of its content.
            if (loadType == LoadType.URL) {
                videoView.loadUrl(contentUrlOrXml);
            }
            else if (loadType == LoadType.XML) {
                videoView.loadXml(contentUrlOrXml);
            }
        }
        else {
            // With no child the request is only logged and dropped.
            log.debug_i(TAG, "loadExec videoView == null");
        }
        return this;
    }

    /**
     * キャッシュデータを削除する。
     *
     * @return GNSVideoPlayerView
     */
    @Deprecated
    public GNSVideoPlayerView clearCache() {
        // Forwards to the child and returns this even when there is no child.
        if (videoView != null) {
            videoView.clearCache();
        }
        return this;
    }

    /**
     * ビデオの初期化。
     */
    public void create() {
        // Logs before the null check, so log must already be set, as it is once construction
        // finishes.
        log.debug_i(TAG, "create call");
        if (videoView != null) {
            videoView.create();
        }
    }

    /**
     * 現在ビデオのオートループモードの判定
     *
     * @return boolean : オートループモードであればtrue,それ以外false
     */
    public boolean getAutoLoop() {
        if (videoView != null) {
            return videoView.getAutoLoop();
        }
        // No child means auto-loop reports off.
        return false;
    }

    /**
     * 再生位置を取得する。
     *
     * @return float : 再生位置
     */
    public float getCurrentPosition() {
        if (videoView != null) {
            return videoView.getCurrentPosition();
        }
        // Unlike getAutoLoop and getMuted, a missing child is logged as an error before returning
        // 0.
        log.debug_e(TAG, "getCurrentPosition videoView is null");
        return 0f;
    }

    /**
     * ビデオの再生時間を取得する。
     *
     * @return float : ビデオの再生時間
     */
    public float getDuration() {
        if (videoView != null) {
            return videoView.getDuration();
        }
        log.debug_e(TAG, "getDuration videoView is null");
        return 0f;
    }

    /**
     * VideoPlayerListenerを取得する
     *
     * @return GNSVideoPlayerListener : VideoPlayerListener
     */
    public GNSVideoPlayerListener getListener() {
        // Returns the listener stored by setListener, which may be null.
        return videoListener;
    }

    /**
     * ビデオのアスペクトを取得する。 (ビデオの横幅 / ビデオの縦幅)
     *
     * @return float : ビデオのアスペクト ( ビデオの横幅 / ビデオの縦幅)
     */
    public float getMediaFileAspect() {
        if (videoView != null) {
            int width = videoView.getMediaFileWidth();
            int height = videoView.getMediaFileHeight();
            // The cast makes this a float division, e.g. 1280 / 720 gives about 1.78; a height of
            // 0 gives Infinity, or NaN when width is also 0, rather than an exception.
            return (float) width / (float) height;
        }
        log.debug_e(TAG, "getMediaFileAspect videoView is null");
        // 0 stands for no child here, not for a zero-size video.
        return 0f;
    }

    /**
     * ビデオの縦幅を取得する。
     *
     * @return int : ビデオの縦幅
     */
    public int getMediaFileHeight() {
        if (videoView != null) {
            return videoView.getMediaFileHeight();
        }
        log.debug_e(TAG, "getMediaFileHeight videoView is null");
        return 0;
    }

    /**
     * ビデオの横幅を取得する。
     *
     * @return int : ビデオの横幅
     */
    public int getMediaFileWidth() {
        if (videoView != null) {
            return videoView.getMediaFileWidth();
        }
        log.debug_e(TAG, "getMediaFileWidth videoView is null");
        return 0;
    }

    /**
     * Muteの状態を取得する。
     *
     * @return boolean : ビデオがミュートであるか。
     */
    public boolean getMuted() {
        if (videoView != null) {
            return videoView.getMuted();
        }
        return false;
    }

    /**
     * Each visibility getter reports false when there is no child.
     */
    public boolean getVisibilityCurrentTimeLabel() {
        if (videoView != null) {
            return videoView.getVisibilityCurrentTimeLabel();
        }
        return false;
    }

    public boolean getVisibilityMuteButton() {
        if (videoView != null) {
            return videoView.getVisibilityMuteButton();
        }
        return false;
    }

    public boolean getVisibilityProgressbar() {
        if (videoView != null) {
            return videoView.getVisibilityProgressbar();
        }
        return false;
    }

    public boolean getVisibilityReplayButton() {
        if (videoView != null) {
            return videoView.getVisibilityReplayButton();
        }
        return false;
    }

    /**
     * ビデオが再生中であるかどうかを返す。
     *
     * @return boolean : ビデオが再生中ならtrue、それ以外false
     */
    public boolean isPlaying() {
        // Logs an error on a missing child, then returns false.
        if (videoView != null) {
            return videoView.isPlaying();
        }
        log.debug_e(TAG, "isPlaying videoView is null");
        return false;
    }

    /**
     * ビデオがready状態であるかどうかを返す。
     *
     * @return boolean : ビデオがready状態ならtrue、それ以外false
     */
    public boolean isReady() {
        // False both when the child is not ready and when there is no child.
        if (videoView != null) {
            return videoView.isReady();
        }
        return false;
    }

    /**
     * 設定済みのVastXMLを、VastVideoPlayerViewに読み込む
     *
     * @return GNSVideoPlayerView
     */
    public synchronized GNSVideoPlayerView load() {
        log.debug_i(TAG, "load");
        // Passes the stored XML as LoadType.XML; call setVastXml first, or a null string reaches
        // the child.
        loadExec(mVastXml, LoadType.XML);
        return this;
    }

    /**
     * VideoUrlを使って、VastVideoPlayerViewにURLを読み込む
     *
     * @param videoUrl
     *            String : String Url
     * @return GNSVideoPlayerView
     */
    public synchronized GNSVideoPlayerView loadUrl(String videoUrl) {
        log.debug_i(TAG, "loadUrl url=" + videoUrl);
        // Goes through loadExec with LoadType.URL, so the child's loadUrl receives videoUrl
        // unchanged.
        loadExec(videoUrl, LoadType.URL);
        return this;
    }

    /**
     * VastXMLを使って、VastVideoPlayerViewにVastXMLを読み込む
     *
     * @param vastXml
     *            String : VastXML
     * @return GNSVideoPlayerView
     */
    public synchronized GNSVideoPlayerView loadXml(String vastXml) {
        log.debug_i(TAG, "loadXml");
        // Unlike load(), takes the XML as an argument and does not store it in mVastXml.
        loadExec(vastXml, LoadType.XML);
        return this;
    }

    /**
     * ビデオの一時停止。
     */
    public void pause() {
        log.debug_i(TAG, "pause call");
        if (videoView != null) {
            videoView.pause();
        }
    }

    /**
     * ビデオの削除。
     */
    public void remove() {
        log.debug_i(TAG, "remove call");
        if (videoView != null) {
            videoView.remove();
        }
    }

    /**
     * リプレイ
     *
     * @return GNSVideoPlayerView
     */
    public synchronized GNSVideoPlayerView replay() {
        if (videoView != null) {
            // Synchronized like the loaders, while pause, resume, start and stop are not.
            videoView.replay();
        }
        return this;
    }

    /**
     * ビデオの再開。
     */
    public void resume() {
        log.debug_i(TAG, "resume call");
        if (videoView != null) {
            videoView.resume();
        }
    }

    /**
     * Activityを設定する
     *
     * @param activity
     *            Activity : Activity
     * @return GNSVideoPlayerView
     */
    public GNSVideoPlayerView setActivity(Activity activity) {
        // Calls the child with no null check; the constructors always create the child, so it is
        // set by the time this can be called.
        videoView.setActivity(activity);
        return this;
    }

    /**
     * ビデオのオートループモードの設定
     *
     * @param isAutoLoop
     *            boolean : オートループモードの設定(true:on,false:off)
     * @return GNSVideoPlayerView
     */
    public GNSVideoPlayerView setAutoLoop(boolean isAutoLoop) {
        if (videoView != null) {
            videoView.setAutoLoop(isAutoLoop);
        }
        return this;
    }

    /**
     * setListener
     *
     * @param listener
     *            GNSVideoPlayerListener
     * @return GNSVideoPlayerView
     */
    public GNSVideoPlayerView setListener(GNSVideoPlayerListener listener) {
        // Stores the caller's listener; the child is never given it directly.
        this.videoListener = listener;

        if (videoView != null) {
            // Registers the same relay again rather than the new listener; the relay picks up
            // videoListener when each event fires.
            videoView.setListener(vastVideoPlayerListener);
        }
        return this;
    }

    /**
     * ビデオのミュート設定をする。
     *
     * @param muted
     *            boolean : mute
     * @return GNSVideoPlayerView
     */
    public GNSVideoPlayerView setMuted(boolean muted) {
        if (videoView != null) {
            videoView.setMuted(muted);
        }
        return this;
    }

    /**
     * vastXMLを設定する。
     *
     * @param vastXml
     *            String : VastXML
     * @return GNSVideoPlayerView
     */
    public GNSVideoPlayerView setVastXml(String vastXml) {
        // Only stores the XML; nothing reaches the child until load() is called.
        this.mVastXml = vastXml;
        return this;
    }

    /**
     * The visibility setters change nothing without a child but still return this.
     */
    public GNSVideoPlayerView setVisibilityCurrentTimeLabel(boolean isVisibilityCurrentTimeLabel) {
        if (videoView != null) {
            videoView.setVisibilityCurrentTimeLabel(isVisibilityCurrentTimeLabel);
        }
        return this;
    }

    public GNSVideoPlayerView setVisibilityMuteButton(boolean isVisibilityMuteButton) {
        if (videoView != null) {
            videoView.setVisibilityMuteButton(isVisibilityMuteButton);
        }
        return this;
    }

    public GNSVideoPlayerView setVisibilityProgressbar(boolean isVisibilityProgressbar) {
        if (videoView != null) {
            videoView.setVisibilityProgressbar(isVisibilityProgressbar);
        }
        return this;
    }

    public GNSVideoPlayerView setVisibilityReplayButton(boolean isVisibilityReplayButton) {
        if (videoView != null) {
            videoView.setVisibilityReplayButton(isVisibilityReplayButton);
        }
        return this;
    }

    /**
     * ビデオの描画
     *
     * @return GNSVideoPlayerView
     */
    public synchronized GNSVideoPlayerView show() {
        // Synchronized on the same lock as the load methods.
        if (videoView != null) {
            videoView.show();
        }
        return this;
    }

    /**
     * ビデオの再生を開始する。
     */
    public void start() {
        log.debug_i(TAG, "start call");
        if (videoView != null) {
            videoView.start();
        }
    }

    /**
     * ビデオの停止
     */
    public void stop() {
        log.debug_i(TAG, "stop call");
        if (videoView != null) {
            videoView.stop();
        }
    }

    /**
     * Relays each child event to videoListener, passing this outer view so the caller knows which
     * player raised it.
     */
    private GNSVastVideoPlayerListener vastVideoPlayerListener = new GNSVastVideoPlayerListener() {
        // ビデオ再生を完了する
        @Override
        public void onVideoPlayComplete() {
            // Copied to a local so the null check and the call use the same listener even if
            // setListener runs between them.
            GNSVideoPlayerListener listener = videoListener;
            if (listener != null) {
                listener.onVideoPlayComplete(GNSVideoPlayerView.this);
            }
        }

        @Override
        public void onVideoPlayClose() {
            GNSVideoPlayerListener listener = videoListener;
            if (listener != null) {
                // The child's onVideoPlayClose is delivered as onVideoClose.
                listener.onVideoClose(GNSVideoPlayerView.this);
            }
        }

        // ビデオ再生の失敗
        @Override
        public void onVideoFailWithError(GNSException error) {
            GNSVideoPlayerListener listener = videoListener;
            if (listener != null) {
                // The error object from the child is forwarded unchanged.
                listener.onVideoFailWithError(GNSVideoPlayerView.this, error);
            }
        }

        // ビデオ再生開始
        @Override
        public void onVideoStartPlaying() {
            GNSVideoPlayerListener listener = videoListener;
            if (listener != null) {
                // Fires only if a listener is set when the child starts playing; earlier events
                // are not stored.
                listener.onVideoStartPlaying(GNSVideoPlayerView.this);
            }
        }

        // VASTの設定を受け取る
        @Override
        public void onVideoReceiveSetting() {
            GNSVideoPlayerListener listener = videoListener;
            if (listener != null) {
                // Passes only this view; the setting itself is not forwarded by this relay.
                listener.onVideoReceiveSetting(GNSVideoPlayerView.this);
            }
        }

    };

}
