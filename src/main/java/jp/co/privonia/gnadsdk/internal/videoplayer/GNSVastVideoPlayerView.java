/*
 * Plays a VAST video ad inside a FrameLayout and reports its progress to tracking URLs and to a
 * listener. Loading goes loadUrl or loadXml, then GNSVastRequest, then vastRequestListener, then
 * the disk cache or a media download, then onVideoReceiveSetting, which marks the ad ready. show
 * then builds the child views and starts an in-view check; the check's listener attaches those
 * views, and playback begins once the attached VideoView reports it is prepared. While playing, a
 * background thread polls the position every 250 ms to move the progress bar, fire start, progress
 * and quartile tracking, and request the end card shortly before the end; completion fires
 * complete tracking and then either shows the end card or replays. The main thread, that polling
 * thread and the download callbacks all share the playback state fields, and UI work from other
 * threads is posted through a main-looper Handler.
 */
package jp.co.privonia.gnadsdk.internal.videoplayer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import jp.co.privonia.gnadsdk.common.GNAdLogger;
import jp.co.privonia.gnadsdk.common.GNSException;
import jp.co.privonia.gnadsdk.common.GNUtil;
import jp.co.privonia.gnadsdk.internal.cache.GNSCacheService;
import jp.co.privonia.gnadsdk.internal.inview.GNSInViewCheck;
import jp.co.privonia.gnadsdk.internal.inview.GNSInViewCheckListener;
import jp.co.privonia.gnadsdk.internal.mediation.GNSPrefUtil;

public class GNSVastVideoPlayerView extends FrameLayout {

	private static final String TAG = "GNSVastVideoPlayerView";
	/**
	 * Same values as ViewGroup.LayoutParams.MATCH_PARENT (-1) and WRAP_CONTENT (-2); every addUi
	 * method below uses them.
	 */
	private static final int MP = -1;
	private static final int WC = -2;
	private VideoView videoView = null;
	private Activity mActivity;
	private ProgressBar customSeekbar;
	private ProgressBar loadingbar;
	private Button playButton;
	private Button pauseButton;
	private ImageButton closeButton;
	/**
	 * Bound to the main looper, so runnables posted here from the polling thread or from download
	 * threads run on the UI thread. The prepare retry runnable, the time label and the end-card
	 * HTML request all rely on this.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());
	private GNSVastVideoPlayerListener mListener;

	public enum StatusPlay {
		BEFOREPLAY, // 再生開始前
		PLAYING, // 再生中
		SUSPENDED, // バックグラウンドまたはこのActivityでない
		FINISHED, // 再生終了
	}
	/**
	 * 再生状態.
	 */
	private StatusPlay statusPlay = StatusPlay.BEFOREPLAY;

	/**
	 * Set to PLAY when the in-view check reports the view visible and to PAUSE when it leaves
	 * view. startVideo refuses to start unless it is PLAY, and isPlaying returns it.
	 */
	public enum StatusPlayInView {
		PLAY, PAUSE
	}
	/**
	 * 再生状態.
	 */
	private StatusPlayInView statusPlayInView = StatusPlayInView.PAUSE;

	public enum StatusPlayButton {
		PLAY, PAUSE
	}
	/**
	 * 画面状態.
	 */
	private StatusPlayButton statusPlayButton = StatusPlayButton.PLAY;

	/**
	 * 動画かどうか
	 */
	private static final Boolean IS_VIDEO = true;

	/**
	 * ミュート フラグ
	 */
	private boolean muted        = true;

	/**
	 * 現在の再生位置. 単位：ms
	 */
	private int currentPositionMs = 0;

	/**
	 * 動画全体の再生時間長. 単位：ms
	 */
	private int videoDurationMs = 0;

	/**
	 * トラッキング追加
	 * Impression トラッキング完了→true
	 * impTracked
	 * Start トラッキング完了→true
	 * startTracked
	 * 1st-Quartile トラッキング完了→true
	 * firstQuartileTracked
	 * Midpoint トラッキング完了→true
	 * midpointTracked
	 * 3rd-Quartile トラッキング完了→true
	 * thirdQuartileTracked
	 * Complete トラッキング完了→true
	 * finishTracked
	 */
	private boolean impTracked = false;
	/**
	 * Each of these flags guards one tracking event so it is sent at most once while the flag is
	 * false. initLoad clears them, but execReplay does not, so a replay of the same loaded ad does
	 * not resend start, quartile or complete.
	 */
	private boolean startTracked = false;
	private boolean firstQuartileTracked = false;
	private boolean midpointTracked = false;
	private boolean thirdQuartileTracked = false;
	private boolean finishTracked = false;
	// Complete3秒前にエンドカードを要求済みならtrue
	private boolean endcardRequestedFlag = false;
	/**
	 * Guards the creativeView tracking sent from startVideo. Unlike the flags above, initLoad does
	 * not reset it.
	 */
	private boolean creativeViewTracked = false;


	/**
	 * Both lists are re-read from vastXml each time createTrackThread starts a thread. trackEvent
	 * marks each entry with setExeced so each progress offset fires once.
	 */
	private List<GNSVastXmlParser.Tracking> trackingProgressMsecs;
	private List<GNSVastXmlParser.Tracking> trackingProgressPercents;

	/**
	 * 動画プレイヤーの読み込み完了フラグ
	 */
	private boolean bFinishLoad = false;

	/**
	 * ダウンロード設定完了フラグ
	 */
	private boolean receiveSetting = false;

	/**
	 * プレイヤーの広告準備完了フラグ
	 */
	private boolean adLoaded = false;

	/**
	 * 無限ループ再生
	 */
	private boolean autoLoop = false;

	/**
	 * 再生ボタン 表示設定（再生時は非表示）
	 */
	private boolean visibilityPlayButton = false;

	/**
	 * ミュートボタン 表示設定
	 */
	private boolean visibilityMuteButton = true;

	/**
	 * 再生時間 表示設定
	 */
	private boolean visibilityProgressbar = true;

	/**
	 * 再生時間文字表示設定
	 */
	private boolean visibilityCurrentTimeLabel = false;

	/**
	 * リプレイボタン 表示設定
	 */
	private boolean visibilityReplayButton = true;

	/**
	 * クローズボタン 表示設定
	 */
	private boolean visibilityCloseButton = false;

	/**
	 * 動画の幅、高さ<br>
	 * vastXml取得時にセットされるようにする<br>
	 */
	private int mediaFileHeight = 0;
	private int mediaFileWidth  = 0;
	private GNSVastXmlParser vastXml;

	/**
	 * InView計測クラス
	 */
	private GNSInViewCheck inViewCheck;

	/**
	 * InView計測 最小サイズ数値(100分率)
	 * 
	 */
	private int inview_minsize_proportion = 50;

	/**
	 * OutView計測 最小サイズ数値(100分率)
	 * 
	 */
	private int outview_minsize_proportion = 50;

	/**
	 * ログクラス
	 */
	private final GNAdLogger log;

	private Context mContext;

	private LinearLayout playtimeLayout;

	private TextView playTimeText;

	private TextView txtDuration;

	/**
	 * Holds the same duration as videoDurationMs, as a double. trackEvent divides by it to get a
	 * percentage, and the polling thread compares against it for the end-card threshold.
	 */
	private double videoLength;

	/**
	 * エンドカード表示用ImageView
	 */
	private ImageView bgImageView;

	/**
	 * インライン表示Webもどき endCardResource表示用WebView
	 */
	private WebView bgWebView;

	/**
	 * ミュートボタン
	 */
	private ImageButton muteButton;

	/**
	 * リプレイボタン
	 */
	private ImageButton replayButton;

	/**
	 * 動画再生要求時スレッド
	 */
	private Thread videoThread;

	private int runPreparedVideoPlayerErrorCount = 0;
	private final int runPreparedVideoPlayerErrorMaxCount = 30;
	/**
	 * Retries preparedVideoPlayer every 100 ms while it throws IllegalStateException, which
	 * happens when the player is not yet usable after a resume or replay. The count is reset on
	 * success. Failure counts 1 to 30 each post another try, so there are at most 31 attempts,
	 * about 3 s, before it gives up, resets the count, hides the loading bar and reports 9001.
	 */
	private final Runnable runnablePreparedVideoPlayer = new Runnable() {
		@Override
		public void run() {
			try {
				preparedVideoPlayer();
				runPreparedVideoPlayerErrorCount = 0;
			} catch (IllegalStateException ie) {
				runPreparedVideoPlayerErrorCount++;
				log.debug_i(TAG, "runPreparedVideoPlayerErrorCount = " + runPreparedVideoPlayerErrorCount + "/" + runPreparedVideoPlayerErrorMaxCount);
				if (runPreparedVideoPlayerErrorCount <= runPreparedVideoPlayerErrorMaxCount) {
					mHandler.postDelayed(runnablePreparedVideoPlayer, 100);
				}
				else {
					runPreparedVideoPlayerErrorCount = 0;
					loadingbar.setVisibility(View.GONE);
					log.debug_e(TAG, "run PreparedVideoPlayer error");
					log.debug_e(TAG, ie.getMessage());
					onVideoFailWithError(new GNSException(9001));
				}
			}
		}
	};

	//region Constructer
	//=========================================================================
	// Constructer
	//=========================================================================

	public GNSVastVideoPlayerView(final Context context) {
		super(context);
		mContext = context;
		log = GNAdLogger.getInstance();
		// Initialised here so that the containsKeyDiskCache and getFilePathDiskCache lookups used
		// during loading, show and replay have a cache to read.
		GNSCacheService.initialize(context);
	}

	//endregion

	//region Add View
	//=========================================================================
	// Add View
	//=========================================================================
	/**
	 * 動画表示Viewを追加.
	 */
	private void addUiVideoView() {
		// addView throws IllegalStateException when the child already has a parent. Each addUi
		// method catches that and only logs it, and addUiView also checks getParent before
		// calling.
		try {
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(MP, MP);
			lp.gravity = Gravity.CENTER;
			addView(videoView, lp);
		} catch (IllegalStateException ie) {
			log.debug_e(TAG, "IllegalStateException addUiVideoView " + ie.getMessage());
		}
	}

	/**
	 * シークバーを追加.
	 */
	private void addUiProgressbar() {
		try {
			// A full-width strip fixed at 5 pixels, not dp, pinned to the bottom edge.
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(MP, 5);
			lp.gravity = Gravity.BOTTOM;
			addView(customSeekbar, lp);
		} catch (IllegalStateException ie) {
			log.debug_e(TAG, "IllegalStateException addUiProgressbar " + ie.getMessage());
		}
	}

	/**
	 * ローディング表示を追加.
	 */
	private void addUiLoadingBar() {
		try {
			log.debug_i(TAG, "addUiLoadingBar");
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(WC, WC);
			lp.gravity = Gravity.CENTER;
			addView(loadingbar, lp);
		} catch (IllegalStateException ie) {
			log.debug_e(TAG, "IllegalStateException addUiLoadingBar " + ie.getMessage());
		}
	}

	/**
	 * 等倍表示するために大きめのテキストBox追加
	 */
	private void addUiDummyText() {
		// Adds an empty TextView in the bottom-right corner. createUiView calls this before any
		// other child is attached, so it sits lowest in the FrameLayout's drawing order.
		try {
			RelativeLayout rl = new RelativeLayout(mContext);
			rl.setLayoutParams(new RelativeLayout.LayoutParams(MP, MP));

			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(WC, WC);
			lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			rl.addView(new TextView(mContext), lp);
			addView(rl);
		} catch (IllegalStateException ie) {
			log.debug_e(TAG, "IllegalStateException addUiDummyText " + ie.getMessage());
		}
	}

	/**
	 * ミュートボタンを追加.
	 */
	private void addUiMuteButton() {
		try {
			RelativeLayout rl = new RelativeLayout(mContext);
			rl.setLayoutParams(new RelativeLayout.LayoutParams(MP, MP));

			// The mute button is a 50 dp square in the bottom-right corner, converted to pixels
			// for the current density.
			int mutePSize = GNUtil.convertDpToPxInt(50, getContext());
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(mutePSize, mutePSize);
			lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			rl.addView(muteButton, lp);
			addView(rl);
		} catch (IllegalStateException ie) {
			log.debug_e(TAG, "IllegalStateException addUiMuteButton " + ie.getMessage());
		}
	}

	/**
	 * 再生ボタンを追加.
	 */
	private void addUiPlayButton() {
		try {
			RelativeLayout rl = new RelativeLayout(mContext);
			rl.setLayoutParams(new RelativeLayout.LayoutParams(MP, MP));

			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(WC, WC);
			lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			rl.addView(playButton, lp);
			addView(rl);
		} catch (IllegalStateException ie) {
			log.debug_e(TAG, "IllegalStateException addUiPlayButton " + ie.getMessage());
		}
	}

	/**
	 * 一時停止ボタンを追加.
	 */
	private void addUiPauseButton() {
		try {
			RelativeLayout rl = new RelativeLayout(mContext);
			rl.setLayoutParams(new RelativeLayout.LayoutParams(MP, MP));

			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(WC, WC);
			lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			rl.addView(pauseButton, lp);
			addView(rl);
		} catch (IllegalStateException ie) {
			log.debug_e(TAG, "IllegalStateException addUiPauseButton " + ie.getMessage());
		}
	}

	/**
	 * リプレイボタンを追加.
	 */
	private void addUiReplayButton() {
		try {
			RelativeLayout rl = new RelativeLayout(mContext);
			rl.setLayoutParams(new RelativeLayout.LayoutParams(MP, MP));

			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(WC, WC);
			lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			rl.addView(replayButton, lp);
			addView(rl);
		} catch (IllegalStateException ie) {
			log.debug_e(TAG, "IllegalStateException addUiReplayButton " + ie.getMessage());
		}
	}

	/**
	 * 終了ボタンを追加.
	 */
	private void addUiCloseButton() {
		try {
			RelativeLayout rl = new RelativeLayout(mContext);
			rl.setLayoutParams(new RelativeLayout.LayoutParams(MP, MP));

			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(WC, WC);
			lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			rl.addView(closeButton, lp);
			addView(rl);
		} catch (IllegalStateException ie) {
			log.debug_e(TAG, "IllegalStateException addUiCloseButton " + ie.getMessage());
		}
	}

	/**
	 * 再生時間を表示.
	 */
	private void addUiPlaytimeLabel() {
		try {
			RelativeLayout rl = new RelativeLayout(mContext);
			rl.setLayoutParams(new RelativeLayout.LayoutParams(MP, MP));

			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(WC, WC);
			lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			// Keeps the time label 5 pixels above the bottom edge.
			lp.setMargins(0, 0, 0, 5);
			rl.addView(playtimeLayout, lp);
			addView(rl);
		} catch (IllegalStateException ie) {
			log.debug_e(TAG, "IllegalStateException addUiPlaytimeLabel " + ie.getMessage());
		}
	}

	/**
	 * 背景用Viewを追加.
	 */
	private void addUiBgImageView() {
		try {
			RelativeLayout rl = new RelativeLayout(mContext);
			rl.setLayoutParams(new RelativeLayout.LayoutParams(MP, MP));

			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(MP, MP);
			lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
			lp.addRule(RelativeLayout.CENTER_VERTICAL);
			rl.addView(bgImageView, lp);
			addView(rl);
		} catch (IllegalStateException ie) {
			log.debug_e(TAG, "IllegalStateException addUiBgImage " + ie.getMessage());
		}
	}

	/**
	 * Uses the same full-size, centred layout as addUiBgImageView. Whichever end-card view
	 * onCompletion makes visible covers the hidden VideoView.
	 */
	private void addUiBgWebView() {
		try {
			RelativeLayout rl = new RelativeLayout(mContext);
			rl.setLayoutParams(new RelativeLayout.LayoutParams(MP, MP));

			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(MP, MP);
			lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
			lp.addRule(RelativeLayout.CENTER_VERTICAL);
			rl.addView(bgWebView, lp);
			addView(rl);
		} catch (IllegalStateException ie) {
			log.debug_e(TAG, "IllegalStateException addUiBgWeb " + ie.getMessage());
		}
	}


	//endregion

	//region Create View
	//=========================================================================
	// Create View
	//=========================================================================

    @SuppressWarnings("deprecation")
	private void createUiView() {
		// Each create method builds a detached view, and only the dummy text is attached here. The
		// other views are attached later by addUiView when the in-view listener first reports the
		// view visible. vastXml must already be set, because the background-view methods read from
		// it.
		log.debug_i(TAG, "createUiView call");
		setBackgroundColor(Color.WHITE);
		createUiVideoView();
		createUiProgressbar();
		createUiLoadingBar();
		createUiPlayButton();
		createUiPauseButton();
		createUiMuteButton();
		createUiReplayButton();
		createUiCloseButton();
		createUiPlaytimeLabel();
		createUiBgImageView();
		createUiBgWebView();
		addUiDummyText();
	}

	/**
	 * 動画再生 View作成
	 */
	private void createUiVideoView() {
		videoView = new VideoView(mContext);
		// On API 26 and above, AUDIOFOCUS_NONE stops VideoView from requesting audio focus when
		// playback starts. A muted ad then does not interrupt other audio.
		if (android.os.Build.VERSION.SDK_INT >= 26) {
            videoView.setAudioFocusRequest(AudioManager.AUDIOFOCUS_NONE);
        }
		videoView.setVisibility(View.VISIBLE);
		videoViewSetVastXml();
	}

	/**
	 * シークバー作成
	 */
	private void createUiProgressbar() {
		// Horizontal, determinate bar. preparedVideoPlayer sets its maximum to the duration in ms,
		// and refreshProgress sets its progress to the current position in ms.
		customSeekbar = new ProgressBar(mContext, null,
				android.R.attr.progressBarStyleHorizontal);
		customSeekbar.setIndeterminate(false);
		customSeekbar.setMinimumHeight(1);
		customSeekbar.setVisibility(View.INVISIBLE);
	}

	/**
	 * ローディングを表示.
	 */
	private void createUiLoadingBar() {
		log.debug_i(TAG, "createUiLoadingBar");
		loadingbar = new ProgressBar(mContext);
		loadingbar.setVisibility(View.GONE);
	}

	/**
	 * 再生ボタン
	 */
	private void createUiPlayButton() {
		playButton = new Button(mContext);
		playButton.setBackgroundColor(Color.TRANSPARENT);
		playButton.setText(">");

		playButton.setTextColor(Color.WHITE);
		playButton.setVisibility(View.INVISIBLE);
		// Tapping play only restarts the in-view check. Playback itself resumes through the
		// check's listener calling startVideo.
		playButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				statusPlayButton = StatusPlayButton.PLAY;
				startGNSInViewCheck();
			}
		});
	}

	/**
	 * 一時停止ボタン
	 */
	private void createUiPauseButton() {
		pauseButton = new Button(mContext);
		pauseButton.setBackgroundColor(Color.TRANSPARENT);
		pauseButton.setText("||");
		pauseButton.setTextColor(Color.WHITE);
		pauseButton.setVisibility(View.INVISIBLE);
		// Tapping pause stops and discards the in-view check; the VideoView is not paused directly
		// here.
		pauseButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				statusPlayButton = StatusPlayButton.PAUSE;
				stopGNSInViewCheck();
			}
		});
	}

	/**
	 * Reports the end-card image download result. A failure goes through onVideoFailWithError, so
	 * error tracking is sent and the listener is told even though the video itself played.
	 */
	private GNSImageRequestTaskListener mEndCardRequestTaskListener = new GNSImageRequestTaskListener() {
		@Override
		public void onDownloadSuccess() {
			log.debug_i(TAG, "image downloadSuccess");
		}

		@Override
		public void onDownloadFailed(GNSException e) {
			log.debug_e(TAG, "image downloadFailed exception occurred." + " Err:" + e.getCode() + " " + e.getMessage());
			onVideoFailWithError(e);
		}
	};

	/**
	 * ミュートボタン
	 */
	private void createUiMuteButton() {
		muteButton = new ImageButton(mContext);
		muteButton.setBackgroundColor(Color.TRANSPARENT);
		muteButton.setVisibility(View.INVISIBLE);

		// Flips muted, applies it to the MediaPlayer through volumeSetting, then swaps the icon
		// between the mute and unmute bitmaps.
		muteButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				muted = ! muted;
				volumeSetting();
				refreshVisibilityMuteButton();
			}
		});

		// MULTIPLY with a mid grey darkens the white icon bitmaps, so they stay visible over light
		// video frames.
		muteButton.setColorFilter(Color.parseColor("#ABABAB"), PorterDuff.Mode.MULTIPLY);
		muteButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
	}

	/**
	 * リプレイボタン
	 */
	private void createUiReplayButton() {
		replayButton = new ImageButton(mContext);
		replayButton.setBackgroundColor(Color.TRANSPARENT);
		replayButton.setImageBitmap(GNSVideoPlayerIcon.getBitmapReplay());
		replayButton.setVisibility(View.INVISIBLE);

		// Replay is ignored unless playback has reached FINISHED. This stops a tap while the
		// button is hidden or mid-play from resetting the position.
		replayButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				log.debug_i(TAG, "replay statusPlay=" + statusPlay);
				if (statusPlay == StatusPlay.FINISHED) {
					execReplay();
				}
			}
		});
	}

	/**
	 * 再生時間を表示.
	 */
	private void createUiPlaytimeLabel() {
		playtimeLayout = new LinearLayout(mContext);
		// Alpha 128 of 255 gives a half-transparent dark box behind the "current / duration" text.
		playtimeLayout.setBackgroundColor(Color.argb(128, 16, 16, 16));

		LinearLayout.LayoutParams paramsChild = new LinearLayout.LayoutParams(
				WC, WC);
		paramsChild.setMargins(5, 2, 5, 2);

		playTimeText = new TextView(mContext);
		playTimeText.setTextColor(Color.WHITE);
		playTimeText.setText("0:00");
		playtimeLayout.addView(playTimeText, paramsChild);

		TextView textLabel = new TextView(mContext);
		textLabel.setTextColor(Color.WHITE);
		textLabel.setText("/");
		playtimeLayout.addView(textLabel, paramsChild);

		txtDuration = new TextView(mContext);
		txtDuration.setTextColor(Color.WHITE);
		txtDuration.setText("0:00");

		playtimeLayout.addView(txtDuration, paramsChild);

		playtimeLayout.setVisibility(View.INVISIBLE);

		// Both labels start from the current position and duration fields, which are 0 after
		// executeShow, so they read 0:00.
		updateCurTime(getDurationText(currentPositionMs / 1000));
		txtDuration.setText(getDurationText(videoDurationMs / 1000));
	}

	/**
	 * 閉じるボタン
	 */
	private void createUiCloseButton() {
		closeButton = new ImageButton(mContext);
		closeButton.setBackgroundColor(Color.TRANSPARENT);
		closeButton.setImageBitmap(GNSVideoPlayerIcon.getBitmapClose());
		closeButton.setVisibility(View.GONE);

		// Pauses, then moves to SUSPENDED so the polling loop exits on its next check. It waits up
		// to 100 ms for that thread, stops the in-view check and notifies the listener. mListener
		// is used here without a null check.
		closeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				videoView.pause();
				changePlayStatus(StatusPlay.SUSPENDED);

				if (videoThread != null && videoThread.isAlive()) {
					try {
						videoThread.join(100);
					} catch (InterruptedException ie) {
						log.debug_e(TAG, "onClick CloseButton InterruptedException Error");
					}
				}
				stopGNSInViewCheck();
				mListener.onVideoPlayClose();
			}
		});
	}

	private void createUiBgImageView() {
		bgImageView = new ImageView(mContext);
		bgImageView.setVisibility(View.INVISIBLE);

		// Only logs the URL. The image itself is fetched by downloadEndCardStillImageFile about 3
		// seconds before the video ends.
		final String endCardUrl = vastXml.getEndCardUrl();
		log.debug_i(TAG, "createUiBgImageView endCardUrl=" + endCardUrl);
	}

	private void createUiBgWebView() {
		bgWebView = new WebView(mContext);
		bgWebView.setVisibility(View.INVISIBLE);

		final String endCardResourceUrl = vastXml.getEndCardUrl();
		log.debug_i(TAG, "createUiBgWebView endCardResourceUrl=" + endCardResourceUrl);

	}

	//endregion

	//region Create Thread
	//=========================================================================
	// Create Thread
	//=========================================================================

	/**
	 * URIを用意し、VideoViewをURIに設定.
	 */
	private void videoViewSetMediaUrl() {
		// Plays from the cached file path when the media URL is in the disk cache, and otherwise
		// streams from the URL.
		final GNSMediaDownloader downloader = new GNSMediaDownloader(mContext);
		final String url = this.vastXml.getMediaFileUrl();
		log.debug_i(TAG, "vast xml MediaFilePath = " + url);

		if (GNSCacheService.containsKeyDiskCache(url)) {
			final String filePathDiskCache = GNSCacheService.getFilePathDiskCache(url);
			log.debug_i(TAG, "containsKeyDiskCache ok filePathDiskCache=" + filePathDiskCache);
			File file = new File( filePathDiskCache );
			log.debug_i(TAG, " filecache size=" + file.length() + "bytes");
			videoView.setVideoPath(filePathDiskCache);
		} else {
			log.debug_e(TAG, "MediaFile was not cached.");
			videoView.setVideoURI(Uri.parse(url));
		}
	}

	/**
	 * VideoViewをVastのリスナーと連動させ同期を取る.
	 */
	private void videoViewSetVastXml() {
		log.debug_i(TAG, "videoViewSetVastXml");

		// タッチイベント処理
		setOnTouchListener( new View.OnTouchListener() {
	        @Override
	        public boolean onTouch(View v, MotionEvent event) {
	        	if (event.getAction() == MotionEvent.ACTION_UP) {
	        		log.debug_i(TAG, "onTouch: ACTION_UP");
	        	}
	            switch (event.getActionMasked()) {
	            case MotionEvent.ACTION_DOWN:// 0 タッチした時
	        		log.debug_i(TAG, "onTouch: ACTION_DOWN");
	                break;
	            case MotionEvent.ACTION_MOVE:// 2 タッチした指が動いている時
	        		log.debug_i(TAG, "onTouch: ACTION_MOVE");
	                break;
	            case MotionEvent.ACTION_UP:// 1 タッチした指がViewから離れた時
	        		log.debug_i(TAG, "onTouch: ACTION_UP");
	        		log.debug_i(TAG, "onTouch: Link URL");
	        		performClickingOnView();
	                break;
	            case MotionEvent.ACTION_CANCEL:// 3
	        		log.debug_i(TAG, "onTouch: ACTION_CANCEL");
	                break;
	            default:
	                break;
	            }
	            return true;
	        }
	    } );

		// Runs on the main thread when the video ends. It sets FINISHED first, so the polling loop
		// stops and the refresh methods below hide mute and show replay. It also pins the position
		// to the full duration so the bar and label read complete.
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				log.debug_i(TAG, "onCompletion");
				loadingbar.setVisibility(View.GONE);
				changePlayStatus(StatusPlay.FINISHED);
				currentPositionMs = videoDurationMs;
				refreshProgress();

				// CompleteのTrackingRequestを投げる
				if (!finishTracked) {
					finishTracked = true;
					final List<String> trackingUrls = vastXml.getTrackingByType(6);
					log.debug_i(TAG, "tracking-event " + trackingUrls.size() + " event_complete tracking requests.");
					if (trackingUrls.size() > 0) {
						final String[] urls = trackingUrls.toArray(new String[trackingUrls.size()]);
						trackingRequestExecute("complete", urls);
					}
				}

				updateCurTime(getDurationText(currentPositionMs / 1000));

				stopGNSInViewCheck();

				log.debug_i(TAG, "autoLoop=" + autoLoop);
				// With autoLoop the video restarts at once. Otherwise the end-card view is chosen
				// by the same empty-resource-URL test the polling thread used to fetch it, so the
				// view shown matches what was requested, and the VideoView is hidden beneath it.
				if (autoLoop) {
					execReplay();
				}
				else {
					final String endCardResourceUrl = vastXml.getEndCardResourceUrl();
					if (!TextUtils.isEmpty(endCardResourceUrl)) {
						log.debug_i(TAG, "BgWebView Visible.");
						bgWebView.setVisibility(View.VISIBLE);
					}
					else {
						log.debug_i(TAG, "BgImageView Visible.");
						bgImageView.setVisibility(View.VISIBLE);
					}

					videoView.setVisibility(View.INVISIBLE);
				}
				refreshVisibilityMuteButton();
				refreshVisibilityReplayButton();

				if (mListener != null) {
					mListener.onVideoPlayComplete();
					log.i(TAG, "Video playback is completed.");
				}
			}
		});

		// Stores the MediaPlayer so preparedVideoPlayer and volumeSetting can read the duration
		// and set the volume. preparedVideoPlayer returns early while this field is null.
		videoView.setOnPreparedListener(new  MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				log.debug_i(TAG, "onPrepared");
				mediaPlayer = mp;
				preparedVideoPlayer();
			}
		});

		// Returning true marks the error as handled, so MediaPlayer does not also call the
		// completion listener. The media URL is added to a persistent blacklist, and a later load
		// of the same URL fails in vastRequestListener before any download.
		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(final MediaPlayer mp, final int what, final int extra) {
				log.debug_e(TAG, "onError");
				if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
					videoView.stopPlayback();
				}
				if (mListener != null) {
					final GNSException exception = new GNSException("error", what);
					mListener.onVideoFailWithError(exception);
				}

				GNSPrefUtil.addMediaURLToBlackList(getContext(), vastXml.getMediaFileUrl());

				return true;
			}
		});
	}
	//endregion

	//region Thread
	//=========================================================================
	// Thread
	//=========================================================================

	// VideoLoad完了通知
	private MediaPlayer mediaPlayer;

	/**
	 * Called from onPrepared and, with retries, from runnablePreparedVideoPlayer after resume or
	 * replay. It throws IllegalStateException when the player cannot yet report its duration, and
	 * the runnable catches that. It reads the duration, applies mute, marks the player loaded and
	 * refreshes the buttons.
	 */
	private void preparedVideoPlayer() {
		log.debug_i(TAG, "preparedVideoPlayer call");

		if (mediaPlayer==null) {
			log.debug_e(TAG, "preparedVideoPlayer mediaPlayer not found");
			return;
		}

		final int duration = mediaPlayer.getDuration();
		videoDurationMs = duration;
		videoLength = (double)duration;
		if (visibilityProgressbar && customSeekbar != null) {
			customSeekbar.setMax(duration);
		}
		loadingbar.setVisibility(View.GONE);
		volumeSetting();
		bFinishLoad = true;

		txtDuration.setText(getDurationText(videoDurationMs / 1000));

		refreshVisibilityMuteButton();
		refreshVisibilityReplayButton();
		refreshVisibilityCloseButton();

		// When playback already FINISHED, for example when the player prepares again while the end
		// card is showing, this does not restart playback. Otherwise it moves to PLAYING before
		// creating the polling thread, because that thread exits at once unless the state is
		// PLAYING.
		if (statusPlay != StatusPlay.FINISHED) {
			changePlayStatus(StatusPlay.PLAYING);
			createTrackThread();
			startVideo();
		}
	}

	/**
	 * 動画の再生処理を走らせるスレッドを作成
	 * - 250ms毎に現在の再生位置をUI上のプログレスバーに表示する。
	 * - 再生位置に応じてTrackingRequestを呼び出し、終了3秒前にエンドカードを要求する。
	 */
	private void createTrackThread() {

		log.debug_i(TAG, "createTrackThread call");
		// Creates at most one polling thread at a time. A thread still alive from an earlier play
		// is reused until it notices the state change and exits.
		if (statusPlay == StatusPlay.PLAYING && (videoThread == null || ! videoThread.isAlive() ) ) {
			log.debug_i(TAG, "create video thread");

			trackingProgressMsecs = vastXml.getTrackingProgressMsecs();
			trackingProgressPercents = vastXml.getTrackingProgressPercents();
			videoThread = new Thread(new Runnable() {
				@Override
				public synchronized void run() {
					// Loops until statusPlay leaves PLAYING, which pause, close, completion and
					// remove all cause, or until remove nulls videoView.
					for(;;) {
						if (statusPlay != StatusPlay.PLAYING) {
							break;
						}
						log.debug_i(TAG, "run currentPositionMs=" + currentPositionMs);

						if ( videoView == null) {
							log.debug_w(TAG, "videoView is null");
							return;
						}
						if ( videoView.isPlaying() ) {
							log.debug_i(TAG, "run videoView.isPlaying() true");
							// A stored position of 0 with a live position above 0 is taken to mean
							// the first frame has been shown. The controls and the start callback
							// are then posted to the main thread once.
							if (currentPositionMs == 0 && videoView.getCurrentPosition() > 0) {
								log.debug_i(TAG, "run loadingbar.setVisibility(View.GONE)");
								loadingbar.setVisibility(View.GONE);
								mHandler.post(new Runnable() {
									@Override
									public synchronized void run() {
										refreshVisibilityMuteButton();
										refreshVisibilityProgressbar();
										refreshVisibilityCurrentTimeLabel();
										refreshVisibilityReplayButton();

										if (mListener != null) {
											log.i(TAG, "Video playback started.");
											mListener.onVideoStartPlaying();
										}
									}
								});
							}
							currentPositionMs = videoView.getCurrentPosition();
							log.debug_i(TAG, "run currentPositionMs=" + currentPositionMs);
							refreshProgress();
							log.debug_i(TAG, "run currentPositionMs % 1000=" + currentPositionMs % 1000);
							// Tracking checks run only on samples in the first 250 ms of each
							// second. With 250 ms polling that is about once per second; for
							// example 12130 ms gives 130 and runs, while 12380 ms gives 380 and
							// skips.
							if (currentPositionMs % 1000 < 250) {
								trackEvent();
							}

							// Complete3秒前に達したら
							if (currentPositionMs > videoLength - 3000 &&
									!endcardRequestedFlag) {
								final String endCardResourceUrl = vastXml.getEndCardResourceUrl();
								if (TextUtils.isEmpty(endCardResourceUrl)) {
									downloadEndCardStillImageFile();
								}
								else {
									mHandler.post(new Runnable() {
										@Override
										public void run() {
											requestEndCardHtml();
										}
									});
								}
								endcardRequestedFlag = true;
							}
						}
						else {
							log.debug_i(TAG, "run videoView.isPlaying() false");
						}

						if ( videoView == null ) {
							log.debug_w(TAG, "videoView is null");
							return;
						}
						else {
							log.debug_i(TAG, "run videoView width = " + GNUtil.convertPxToDpInt(videoView.getWidth(), mContext) + "dp , height = " + GNUtil.convertPxToDpInt(videoView.getHeight(), mContext) + "dp");
						}
						// Sets the 250 ms polling period that the progress bar, the tracking
						// window above and the end-card timing all depend on.
						try {
							Thread.sleep(250);
							log.debug_i(TAG, "run thread alive statusPlay=" + statusPlay );
						} catch (InterruptedException e) {
							log.debug_e(TAG, "run thread error");
						}
					}
					log.debug_i(TAG, "run video thread exit");
				}
			}, "PrivoniaThread");
			videoThread.start();
			log.debug_i(TAG, "video thread Start");
		}
	}

	//endregion

	//region Request
	//=========================================================================
	// Request
	//=========================================================================

	private void requestEndCardHtml() {

		// URLの読み込み
		bgWebView.setWebViewClient(new WebViewClient());
		bgWebView.loadUrl(vastXml.getEndCardResourceUrl());
		bgWebView.getSettings().setJavaScriptEnabled(true);
		log.debug_i(TAG, "requestEndCardHtml urlendcardResource=" + vastXml.getEndCardResourceUrl());
	}

	/**
	 * Starts a GNSImageRequestTask on a new thread that loads the image into bgImageView. Its
	 * result is reported to mEndCardRequestTaskListener through mHandler. A null end-card URL
	 * skips the download without an error.
	 */
	private void downloadEndCardStillImageFile() {

		log.debug_i(TAG, "downloadEndCardStillImageFile start");

		final String url = vastXml.getEndCardUrl();
		if (url == null) {
			log.debug_i(TAG, "downloadEndCardStillImageFile url is null");
			return;
		}

		log.debug_i(TAG, "downloadEndCardStillImageFile url=" + url);

		GNSImageRequestTask task= new GNSImageRequestTask(mContext);
		task.setUrl(url);
		task.setUiHandler(mHandler);
		task.setListener(mEndCardRequestTaskListener);
		if(bgImageView!=null) {
			task.setImageView(bgImageView);
			log.debug_i(TAG, "EndCard ImageFile setImageView");
		}

		log.debug_i(TAG, "EndCard ImageFile download execute.");
		Thread thread = new Thread(task);
		thread.start();
	}

	/**
	 * Both success and "not preload" end loading the same way, by posting onVideoReceiveSetting to
	 * the main thread. In the not-preload case videoViewSetMediaUrl later streams from the URL
	 * because nothing is cached.
	 */
	private GNSMediaDownloaderListener mMediaDownloaderListener = new GNSMediaDownloaderListener() {
		@Override
		public void onDownloadSuccess() {
			log.debug_i(TAG, "media downloadSuccess");
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					log.debug_i(TAG, "Video load setting is complete. VastXml Mediafile downloadSuccess");
					onVideoReceiveSetting();
				}
			});
		}

		@Override
		public void onDownloadFailed(GNSException e) {
			log.debug_e(TAG, "media downloadFailed exception occurred." + " Err:" + e.getCode() + " " + e.getMessage());
			onVideoFailWithError(e);
		}

		@Override
		public void onNotPreload() {
			log.debug_i(TAG, "media notPreload");
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					log.debug_i(TAG, "Video load setting is complete. VastXml Mediafile notPreload");
					onVideoReceiveSetting();
				}
			});
		}
	};

	/**
	 * When the media URL is already cached, onVideoReceiveSetting runs at once on the calling
	 * thread. Otherwise a GNSMediaDownloader runs on a new thread and reports back through
	 * mMediaDownloaderListener.
	 */
	private void downloadMediaFile() {
		// 動画読み込み
		final String url = vastXml.getMediaFileUrl();
		log.debug_i(TAG, "downloadMediaFile url=" + url);

		final GNSMediaDownloader downloader = new GNSMediaDownloader(mContext);
		downloader.setUrl(url);
		if (GNSCacheService.containsKeyDiskCache(url)) {
			log.debug_i(TAG, "MediaFile exists. no download required.");
			onVideoReceiveSetting();
		} else {
			downloader.setUiHandler(mHandler);
			downloader.setListener(mMediaDownloaderListener);
			log.debug_i(TAG, "MediaFile download execute.");
			Thread thread = new Thread(downloader);
			thread.start();
		}
	}

	/**
	 * Failure of any tracking request is reported through onVideoFailWithError, the same path as
	 * playback errors.
	 */
	private GNSTrackingRequestListener mTrackingRequestListener = new GNSTrackingRequestListener() {
		@Override
		public void onLoadSuccess() {
			log.debug_i(TAG, "tracking loadSucess");
		}

		@Override
		public void onLoadFailed(GNSException e) {
			log.debug_e(TAG, "tracking loadFailed exception occurred." + " Err:" + e.getCode() + " " + e.getMessage());
			onVideoFailWithError(e);
		}
	};

	/**
	 * Fills the macros in each URL, then sends all of them from one GNSTrackingRequest on a new
	 * thread so the network call stays off the caller's thread. The urls array is rewritten in
	 * place.
	 */
	private void trackingRequestExecute(final String strName, final String... urls) {

		GNSTrackingRequest request = new GNSTrackingRequest(mContext);
		request.setUiHandler(mHandler);
		request.setName(strName);
	    request.setListener(mTrackingRequestListener);

	    int index = 0;
	    for (String url : urls) {
	    	// The timestamp is substituted first, then the content playhead from
	    	// currentPositionMs, then the in-view ratio. Each replacement only runs when its macro
	    	// is present in the URL.
	    	final boolean isTimeStamp = GNSVastMacro.isUrlTimeStampByUrl(urls[index]);
	    	if (isTimeStamp) {
				urls[index] = GNSVastMacro.replaceUrlTimeStampByUrl(urls[index]);
			}

			final boolean isContentPlayHead = GNSVastMacro.isUrlContentPlayheadByUrl(urls[index]);
			if (isContentPlayHead) {
				urls[index] = GNSVastMacro.replaceUrlContentPlayheadByUrlAndMs(urls[index], currentPositionMs);
			}

			boolean isInviewRatio = GNSVastMacro.isUrlInviewRatioByUrl(urls[index]);
			if (isInviewRatio) {
				// Reads the field once into a local, because the main thread can set inViewCheck
				// to null while the polling thread is building URLs.
				final GNSInViewCheck currentInViewCheck = inViewCheck;
				if (currentInViewCheck != null) {
					urls[index] = GNSVastMacro.replaceUrlInviewRatioByUrlAndViewAbleRatio(urls[index], currentInViewCheck.getViewAbleRatio());
				}
				else {
					log.debug_w(TAG, "trackingRequestExecute [" + strName + "] inViewCheck IS NULL");
					// With no running check, a temporary GNSInViewCheck measures the current
					// visible ratio once. Its timer is then stopped.
					GNSInViewCheck gnsInViewCheck = new GNSInViewCheck(mContext, this, log, inview_minsize_proportion, 1, IS_VIDEO);
					urls[index] = GNSVastMacro.replaceUrlInviewRatioByUrlAndViewAbleRatio(urls[index], gnsInViewCheck.getRealViewAbleRatio());
					gnsInViewCheck.stopInViewCheckTimer();
				}
			}

	    	log.debug_i(TAG, "trackingRequestExecute [" + strName + "] url=" + urls[index]);
	    	index++;
	    }
	    
		ArrayList<String> urlList = new ArrayList<String>();

	    for (String url : urls) {
	    	urlList.add(url);
	    }
		request.setUrls( urlList );

		Thread thread = new Thread(request);
		thread.start();
	}

	/**
	 * エラー発生時のトラッキング、引数にエラーコードを持つ
	 * @param gnsErrorCode
	 * @param urls
	 */
	private void trackingRequestExecuteWithErrorCode(final int gnsErrorCode, final String... urls) {
		// Fills the error-code macro with the GNSException code, then sends the URLs under the
		// name "error" through trackingRequestExecute, which fills the remaining macros.
		int index = 0;
		for (String url : urls) {
			final boolean isErrorCode = GNSVastMacro.isUrlErrorCodeByUrl(urls[index]);
			if (isErrorCode) {
				urls[index] = GNSVastMacro.replaceUrlErrorCodeByUrlAndGnsErrorCode(urls[index], gnsErrorCode);
			}

			log.debug_i(TAG, "trackingRequestExecuteWithErrorCode url=" + urls[index]);
	    	index++;
		}

		trackingRequestExecute("error", urls);
	}

	//endregion

	//region refresh
	//=========================================================================
	// refresh
	//=========================================================================

	/**
	 * シークバー、再生時間の再計算と更新を行う
	 */
	private void refreshProgress() {
		// Called from both the polling thread and the main thread. The time label update is posted
		// to the main thread by updateCurTime; the progress bar is set directly.
		if (visibilityProgressbar && customSeekbar != null) {
			customSeekbar.setProgress(currentPositionMs);
		}
		// Show the current play time
		updateCurTime(getDurationText(currentPositionMs / 1000));
	}

	private void refreshVisibilityCurrentTimeLabel() {
		if (visibilityCurrentTimeLabel && playtimeLayout != null) {
			playtimeLayout.setVisibility(View.VISIBLE);
		}
		else if (playtimeLayout != null) {
			playtimeLayout.setVisibility(View.INVISIBLE);
		}
	}

	private void refreshVisibilityMuteButton() {

		// Mute is shown only when enabled and playback has not FINISHED. The icon follows muted,
		// so it stays correct after setMuted or a tap.
		if (visibilityMuteButton && statusPlay != StatusPlay.FINISHED ) {
			if (muteButton != null) {
				muteButton.setVisibility(View.VISIBLE);

				if (muted) {
					muteButton.setImageBitmap(GNSVideoPlayerIcon.getBitmapMute());
				}
				else {
					muteButton.setImageBitmap(GNSVideoPlayerIcon.getBitmapUmmute());
				}
			}
		}
		else {
			if (muteButton != null) {
				muteButton.setVisibility(View.INVISIBLE);
			}
		}
	}

	private void refreshVisibilityProgressbar() {
		if (visibilityProgressbar) {
			if (customSeekbar != null) {
				customSeekbar.setVisibility(View.VISIBLE);
			}
		}
		else {
			if (customSeekbar != null) {
				customSeekbar.setVisibility(View.INVISIBLE);
			}
		}
	}



	private void refreshVisibilityReplayButton() {

		// Replay appears only after playback FINISHED. Any other state hides it even when the
		// option is enabled.
		if (visibilityReplayButton && statusPlay == StatusPlay.FINISHED ) {
			if (replayButton != null) {
				replayButton.setVisibility(View.VISIBLE);
			}
		}
		else {
			if (replayButton != null) {
				replayButton.setVisibility(View.INVISIBLE);
			}
		}
	}

	private void refreshVisibilityCloseButton() {

		if (visibilityCloseButton) {
			if (closeButton != null) {
				closeButton.setVisibility(View.VISIBLE);
			}
		}
		else {
			if (closeButton != null) {
				closeButton.setVisibility(View.INVISIBLE);
			}
		}
	}

	//endregion

	//region else
	//=========================================================================
	// else
	//=========================================================================

	/**
	 * 初期化.
	 */
	private void initLoad() {
		// Resets the player for a new load. It clears the state, the per-load tracking flags and
		// the once-only guards for receiveSetting and the end card, and removes every child view
		// so show rebuilds them.
		statusPlay = StatusPlay.BEFOREPLAY;
		removeAllView( (this) );
		impTracked = false;
		startTracked = false;
		finishTracked = false;
		firstQuartileTracked = false;
		midpointTracked = false;
		thirdQuartileTracked = false;

		receiveSetting = false;
		endcardRequestedFlag = false;
	}

	/**
	 * アクティビティを指定できるようにするやつ.
	 * @param activity
	 */
	public void setActivity(Activity activity) {
		mActivity = activity;
	}

	/**
	 * オートループを設定.
	 * @param autoLoop
	 */
	public void setAutoLoop(boolean autoLoop) {
		this.autoLoop = autoLoop;
	}

	/**
	 * オートループの状態を取得.
	 * @return autoLoop
	 */
	public boolean getAutoLoop() {
		return autoLoop;
	}

	/**
	 * ミュートを設定.
	 * @param mute
	 */
	public void setMuted(boolean mute) {
		muted = mute;
		refreshVisibilityMuteButton();
		volumeSetting();
	}

	/**
	 * ミュートの状態を取得.
	 * @return mute
	 */
	public boolean getMuted() {
		return muted;
	}


	/**
	 * ミュートボタンの表示を取得.
	 * @return visibilityMuteButton
	 */
	public boolean getVisibilityMuteButton() {
		return visibilityMuteButton;
	}


	/**
	 * ミュートボタンの表示・非表示を設定.
	 * @param visibility
	 */
	public void setVisibilityMuteButton(boolean visibility) {
		visibilityMuteButton = visibility;
		refreshVisibilityMuteButton();
	}

	/**
	 * リプレイボタンの表示を設定.
	 * @param visibility
	 */
	public void setVisibilityReplayButton(boolean visibility) {
		visibilityReplayButton = visibility;
		refreshVisibilityReplayButton();
	}

	/**
	 * リプレイボタンの表示の取得.
	 * @return visibilityReplayButton
	 */
	public boolean getVisibilityReplayButton() {
		return visibilityReplayButton;
	}

	/**
	 * プログレスバーの表示を設定.
	 * @param visibility
	 */
	public void setVisibilityProgressbar(boolean visibility) {
		visibilityProgressbar = visibility;
		refreshVisibilityProgressbar();
	}

	/**
	 * プログレスバーの表示の取得.
	 * @return visibilityProgressbar
	 */
	public boolean getVisibilityProgressbar() {
		return visibilityProgressbar;
	}

	/**
	 * 再生残時間ラベルの表示を設定.
	 * @param visibility
	 */
	public void setVisibilityCurrentTimeLabel(boolean visibility) {
		visibilityCurrentTimeLabel = visibility;
		refreshVisibilityCurrentTimeLabel();
	}

	/**
	 * 再生残時間ラベルの表示を取得.
	 * @return visibilityCurrentTimeLabel
	 */
	public boolean getVisibilityCurrentTimeLabel() {
		return visibilityCurrentTimeLabel;
	}

	/**
	 * クローズボタンの表示を設定.
	 * @param visibility
	 */
	public void setVisibilityCloseButton(boolean visibility) {
		visibilityCloseButton = visibility;
		refreshVisibilityCloseButton();
	}

	/**
	 * クローズボタンの表示を取得.
	 * @return visibilityCloseButton
	 */
	public boolean getVisibilityCloseButton() {
		return visibilityCloseButton;
	}

	/**
	 * create, start and stop only log. Playback is driven by show, resume and the in-view
	 * listener.
	 */
	public void create() {
		log.debug_i(TAG, "create call");
	}

	/**
	 * 再生開始.
	 * 自動再生していなかった場合に呼び出して下さい
	 */
	public void start() {
		log.debug_i(TAG, "start call");
	}

	/**
	 * 再生停止
	 * 自動再生していた場合に呼び出して下さい。
	 * activityのonStopまたはfragmentのonStopが呼ばれた場合はこのメソッドをコールして下さい。
	 */
	public void stop() {
		log.debug_i(TAG, "stop call");
	}

	/**
	 * 再生停止
	 * activityのonPauseまたはfragmentのonPauseが呼ばれた場合はこのメソッドをコールして下さい。
	 * 自動再生していた場合に呼び出して下さい。
	 */
	public void pause() {
		// Stopping the in-view check first prevents its listener from restarting the video after
		// pauseVideoPlayer has paused it and saved the position.
		log.debug_i(TAG, "pause call");
		stopGNSInViewCheck();
		pauseVideoPlayer();
		log.debug_i(TAG, "Suspending video activity.");
	}

	/**
	 * 再生再開
	 * 再生を許可する場合に呼び出して下さい。
	 * activityのonResumeまたはfragmentのonResumeが呼ばれた場合はこのメソッドをコールして下さい。
	 */
	public void resume() {
		log.debug_i(TAG, "resume call");
		// The in-view check restarts here. resumeVideoPlayer only acts when pause had left the
		// state SUSPENDED, so a finished or never-started ad is not restarted.
		startGNSInViewCheck();
		resumeVideoPlayer();
	}

	/**
	 * 終了
	 * 再生を終了する場合に呼び出して下さい。
	 * activityのonDestroyまたはfragmentのonDestroyが呼ばれた場合はこのメソッドをコールして下さい。
	 */
	public void remove() {
		// Moving to SUSPENDED makes the polling loop exit, and nulling videoView also ends it.
		// After this call the MediaPlayer is released, the views are detached and the WebView is
		// destroyed, so this instance cannot play again.
		stopGNSInViewCheck();
		log.debug_i(TAG, "remove call");

		changePlayStatus(StatusPlay.SUSPENDED); // 再生終了を念のため出しておく
		videoThread = null;
		if (videoView != null) {
			if (videoView.isPlaying()) {
				videoView.pause();
			}
			videoView = null;
		}
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		removeAllView( (this) );
		if (bgWebView != null) {
			bgWebView.destroy();
		}
	}

	/**
	 * InView判定を開始.<br>
	 * 他でstartGNSInViewCheckを実行しているときに実行すると無視します.
	 */
	public void startGNSInViewCheck() {
		// Does nothing while a check already exists, so repeated calls never create a second
		// timer. A new check starts with the default 50% size threshold and full alpha, then
		// inOutViewProportionSet applies any ratios from the VAST data.
		if (inViewCheck == null) {
			log.debug_i(TAG, "Start GNSInView check");
			final float minAlphaProportion = 1.0f;
			inViewCheck = new GNSInViewCheck(mContext, GNSVastVideoPlayerView.this, log, inview_minsize_proportion, minAlphaProportion, IS_VIDEO);
		    if(inViewCheck.getInViewCheckListener() == null) {
		    	inViewCheck.setInViewCheckListener(inViewCheckListener);
		    }
		    inViewCheck.startInViewCheckTimer();
		    inOutViewProportionSet();
		}
	}

	/**
	 * InView判定を停止.
	 */
	public void stopGNSInViewCheck() {
		// Removes the listener as well as stopping the timer and clearing the field. No later
		// in-view callback can start or pause the video, and the next startGNSInViewCheck creates
		// a fresh check.
		if (inViewCheck != null) {
			log.debug_i(TAG, "Stop GNSInView check");
			inViewCheck.stopInViewCheckTimer();
		    if(inViewCheck.getInViewCheckListener() != null) {
		    	inViewCheck.removeInViewCheckListener();
		    }
		    inViewCheck = null;
		}
	}

	/**
	 * Refuses to show with no connection, while PLAYING or SUSPENDED, or before loading has
	 * finished. Each refusal is routed through onVideoFailWithError and returns false.
	 */
	public boolean show() {
		try {
			if (!GNUtil.isConnected(mContext)) {
				throw new GNSException(1001);
			}

			log.debug_i(TAG, "show statusPlay=" + statusPlay);
			if (statusPlay == StatusPlay.PLAYING || statusPlay == StatusPlay.SUSPENDED) {
				throw new GNSException(10521);
			}

			log.debug_i(TAG, "show adLoaded=" + adLoaded);
			if (vastXml == null || ! adLoaded) {
				log.debug_w(TAG, "Ad not Ready!");
				throw new GNSException(10511);
			}

			executeShow();

			return true;
		}
		catch (final GNSException exception) {
			log.debug_e(TAG, "show exception occurred. Err:" + exception.getCode() + " " + exception.getMessage());
			onVideoFailWithError(exception);
			return false;
		}
	}

	/**
     * 再生状態を変更
     * @param status 変更する再生状態
     */
    private void changePlayStatus(StatusPlay status) {
    	// Assigns and logs only when the state actually changes.
    	if (status != statusPlay) {
    		log.debug_i(TAG, "change StatusPlay:" + statusPlay + " => " + status );
    		statusPlay = status;
    	}
    }

	/**
	 * 指定したViewGroup配下のViewを再帰的に削除.
	 * @param p
	 */
	private void removeAllView(ViewGroup p) {
		// Recurses into every child before clearing this group. Children that are not ViewGroups,
		// such as VideoView, throw ClassCastException on the cast, which is ignored.
		log.debug(TAG, "removeAllView:" + p.toString());
		for (int i = 0; i < p.getChildCount(); i++) {
			try {
				removeAllView((ViewGroup) p.getChildAt(i));
			} catch (Exception e) {
				// VideoView等はClassCastExceptionが発生
			}
		}
		try {
			p.removeAllViews();
		} catch(IllegalStateException ie) {
			log.debug_w(TAG, "removeAllView " + ie.getMessage());
		}
	}

	/**
	 * 再生準備ができたか.
	 * @return adLoaded
	 */
	public boolean isReady() {
		// True only between onVideoReceiveSetting and the next executeShow, which clears adLoaded.
		return vastXml != null && adLoaded;
	}

	/**
	 * 音量設定.
	 */
	private void volumeSetting(){
		// Muted sets both channels to 0 and unmuted to 1. Before onPrepared the field is null and
		// nothing is applied; preparedVideoPlayer calls this again once the player exists.
		if (mediaPlayer!=null){
			try {
				float mLeft;
				float mRight;
				if (muted) {
					mLeft = 0;
					mRight = 0;
				}
				else {
					mLeft = 1;
					mRight = 1;
				}
				mediaPlayer.setVolume(mLeft, mRight);
			} catch (IllegalStateException ie) {
				log.debug_e(TAG, "setVolume Err: " + ie.getMessage());
			}
		}
	}

	/**
	 * Acts only after the player has prepared. It fills the timestamp, playhead and in-view macros
	 * in the click-through URL the same way tracking does, and opens it with ACTION_VIEW from the
	 * activity passed to setActivity, logging an error when none was set. Click tracking is sent
	 * in either case.
	 */
	public void performClickingOnView() {
		if (bFinishLoad) {
			String url = vastXml.getClickThroughUrl();
			final boolean isTimeStamp = GNSVastMacro.isUrlTimeStampByUrl(url);
	    	if (isTimeStamp) {
				url = GNSVastMacro.replaceUrlTimeStampByUrl(url);
			}
	    	final boolean isContentPlayHead = GNSVastMacro.isUrlContentPlayheadByUrl(url);
			if (isContentPlayHead) {
				url = GNSVastMacro.replaceUrlContentPlayheadByUrlAndMs(url, currentPositionMs);
			}

			final boolean isInviewRatio = GNSVastMacro.isUrlInviewRatioByUrl(url);
			if (isInviewRatio) {
				if (inViewCheck != null) {
					url = GNSVastMacro.replaceUrlInviewRatioByUrlAndViewAbleRatio(url, inViewCheck.getViewAbleRatio());
				}
				else {
					log.debug_w(TAG, "onTouch inViewCheck IS NULL");
					GNSInViewCheck gnsInViewCheck = new GNSInViewCheck(mContext, this, log, inview_minsize_proportion, 1, IS_VIDEO);
					url = GNSVastMacro.replaceUrlInviewRatioByUrlAndViewAbleRatio(url, gnsInViewCheck.getRealViewAbleRatio());
					gnsInViewCheck.stopInViewCheckTimer();
				}
			}

			final Uri uriUrl = Uri.parse(url);
			log.debug_i(TAG, "vast clickThroughUrl=" + url);
			Intent intent = new Intent(Intent.ACTION_VIEW, uriUrl);
			if (mActivity != null) {
				mActivity.startActivity(intent);
			}
			else {
				log.e(TAG, "There is no activity. Please set activity");
			}

			// クリック時のトラッキング
			List<String> clickTrackingUrls = vastXml.getClickTrackingUrls();
			log.debug_i(TAG, "tracking-event " + clickTrackingUrls.size() + " ClickTracking requests");
			if (clickTrackingUrls.size() > 0) {
				String [] urls = (String[])clickTrackingUrls.toArray(new String[clickTrackingUrls.size()]);
				trackingRequestExecute("ClickTracking", urls);
			}
		}
	}

	/**
	 * The in-view check calls onChangeInView as visibility changes. Entering view attaches any
	 * detached child views and allows playback; leaving view pauses the VideoView and blocks
	 * startVideo.
	 */
	private GNSInViewCheckListener inViewCheckListener = new GNSInViewCheckListener() {
		@Override
		public void onInViewImp() {
			log.debug_i(TAG, "onInViewImp");
		}

		@Override
		public Boolean onChangeInView(Boolean isInView) {
			log.debug_i(TAG, "onChangeInView isInView=" + isInView);

			if (isInView) {
				addUiView();
				if (videoView != null) {
					log.debug_i(TAG, "statusPlayInView=" + statusPlayInView);
					if (statusPlayInView == StatusPlayInView.PAUSE) {
						statusPlayInView = StatusPlayInView.PLAY;
					}
					// Before the first prepare or after completion, becoming visible only enables
					// playback. preparedVideoPlayer or execReplay is what then starts it.
					if (statusPlay != StatusPlay.BEFOREPLAY && statusPlay != StatusPlay.FINISHED) {
						startVideo();
					}
				}
				else {
					log.debug_w(TAG, "onChangeInView videoView null isInView=true");
				}
			}
			else {
				if (videoView != null) {
					videoView.pause();
					statusPlayInView  = StatusPlayInView.PAUSE;
				}
				else {
					log.debug_w(TAG, "onChangeInView videoView null isInView=false");
				}
			}
			return true;
		}
	};

	/**
	 * Starts only when in view and not already playing, seeking back to the saved position first.
	 * For example, after pausing at 12000 ms it resumes from 12000 ms. Synchronized on this view,
	 * because the in-view listener and preparedVideoPlayer both call it.
	 */
	private synchronized void startVideo() {
		if (statusPlayInView != StatusPlayInView.PLAY) {
			return;
		}
		if (videoView != null && !videoView.isPlaying()) {
			if (currentPositionMs != 0) {
				videoView.seekTo(currentPositionMs);
			}
			videoView.start();

			// インプレッションによるトラッキング
			if (!impTracked) {
				List<String> impressionTrackerUrls = vastXml.getImpressionTrackerUrls();
				log.debug_i(TAG, "tracking-event " + impressionTrackerUrls.size() + " impression tracking requests. currentPositionMs=" + currentPositionMs);
				if (impressionTrackerUrls.size() > 0) {
					String[] urls = new String[impressionTrackerUrls.size()];
					urls = impressionTrackerUrls.toArray(new String[impressionTrackerUrls.size()]);
					trackingRequestExecute("impression", urls);
				}
				impTracked = true;
			}

			if (!creativeViewTracked) {
				final List<String > creativeViewUrls = vastXml.getTrackingByType(13);
				log.debug_i(TAG, "tracking-event " + creativeViewUrls.size() + " creativeView tracking requests. ");
				if (creativeViewUrls.size() > 0) {
					String[] urls = new String[creativeViewUrls.size()];
					urls = creativeViewUrls.toArray(new String[creativeViewUrls.size()]);
					trackingRequestExecute("creativeView", urls);
				}
				creativeViewTracked = true;
			}

			log.debug_i(TAG, "videoView startVideo");
		}
	}

	// Start、progress、Quartileのトラッキングを送出
	private void trackEvent() {
		// The percentage is position over duration times 100; for example 7500 ms of a 30000 ms
		// video gives 25.0, which fires the first quartile.
		final double percentPlayed = ((double)currentPositionMs / videoLength) * 100.0d;

		log.debug_i(TAG, "percentPlayed=" + Double.toString(percentPlayed));
		if (currentPositionMs > 0 && !startTracked) {
			List<String> startUrls = vastXml.getTrackingByType(2);
			log.debug_i(TAG, "tracking-event " + startUrls.size() + " start tracking requests. currentPositionMs=" + currentPositionMs);
			if (startUrls.size() > 0) {
				String[] urls = new String[startUrls.size()];
				urls = startUrls.toArray(new String[startUrls.size()]);
				trackingRequestExecute("start", urls);
			}
			startTracked = true;
		}
		// msec progress
		if (trackingProgressMsecs != null && trackingProgressMsecs.size() > 0) {
			for(GNSVastXmlParser.Tracking tracking : trackingProgressMsecs) {
				if(tracking != null && !tracking.getExeced()) {
					// A progress entry fires on the first checked sample after its millisecond
					// offset, so it can fire up to about a second late because of the
					// once-per-second check window.
					if (currentPositionMs > tracking.getEventOffsetMsec()) {
						log.debug_i(TAG, "tracking-event " + trackingProgressMsecs.size() + " progress msec tracking requests. offset=" + tracking.getEventOffsetMsec() + " currentPositionMs=" + currentPositionMs);
						trackingRequestExecute("progress", tracking.getUrl());
						tracking.setExeced(true);
					}
				}
			}
		}
		// percent progress
		if (trackingProgressPercents != null && trackingProgressPercents.size() > 0) {
			for(GNSVastXmlParser.Tracking tracking : trackingProgressPercents) {
				if(tracking != null && !tracking.getExeced()) {
					if (percentPlayed > tracking.getEventOffsetPercent()) {
						log.debug_i(TAG, "tracking-event " + trackingProgressPercents.size() + " progress percent tracking requests. offset=" + tracking.getEventOffsetPercent() + "% percentPlayed=" + percentPlayed);
						trackingRequestExecute("progress", tracking.getUrl());
						tracking.setExeced(true);
					}
				}
			}
		}

		// Quartiles use the type 3, 4 and 5 tracking URLs. Each flag is set even when the list is
		// empty, so a quartile is never checked again for that load.
		if (percentPlayed >= 25 && !firstQuartileTracked) {
			final List<String> trackingUrls = vastXml.getTrackingByType(3);
			firstQuartileTracked = true;
			log.debug_i(TAG, "tracking-event " + trackingUrls.size() + " event_firstQuartile tracking requests. percentPlayed=" + percentPlayed);
			if (trackingUrls.size() > 0) {
				String[] urls = new String[trackingUrls.size()];
				urls = trackingUrls.toArray(new String[trackingUrls.size()]);
				trackingRequestExecute("firstQuartile", urls);
			}
		}
		if (percentPlayed >= 50 && !midpointTracked) {
			final List<String> trackingUrls = vastXml.getTrackingByType(4);
			midpointTracked = true;
			log.debug_i(TAG, "tracking-event " + trackingUrls.size() + " event_midpoint tracking requests. percentPlayed=" + percentPlayed);
			if (trackingUrls.size() > 0) {
				String[] urls = new String[trackingUrls.size()];
				urls = trackingUrls.toArray(new String[trackingUrls.size()]);
				trackingRequestExecute("midpoint", urls);
			}
		}
		if (percentPlayed >= 75 && !thirdQuartileTracked) {
			final List<String> trackingUrls = vastXml.getTrackingByType(5);
			thirdQuartileTracked = true;
			log.debug_i(TAG, "tracking-event " + trackingUrls.size() + " event_thirdQuartile tracking requests. percentPlayed=" + percentPlayed);
			if (trackingUrls.size() > 0) {
				String[] urls = new String[trackingUrls.size()];
				urls = trackingUrls.toArray(new String[trackingUrls.size()]);
				trackingRequestExecute("thirdQuartile", urls);
			}
		}
	}

	/**
	 * 親を持たないUI部品をこのViewに追加する
	 */
	private void addUiView() {
		// Attaches only views that have no parent yet, so repeated in-view changes do not re-add
		// them. The order sets the drawing order: video at the bottom, then the two end-card
		// views, then the bars and buttons on top.
		if (videoView != null && videoView.getParent() == null) {
			addUiVideoView();
		}

		if (bgImageView.getParent() == null) {
			addUiBgImageView();
		}

		if (bgWebView.getParent() == null) {
			addUiBgWebView();
		}

		if(customSeekbar.getParent() == null) {
			addUiProgressbar();
		}

		if(loadingbar.getParent() == null) {
			addUiLoadingBar();
		}

		if (playButton.getParent() == null) {
			addUiPlayButton();
		}

		if (pauseButton.getParent() == null) {
			addUiPauseButton();
		}

		if (muteButton.getParent() == null) {
			addUiMuteButton();
		}

		if (replayButton.getParent() == null) {
			addUiReplayButton();
		}

		if (closeButton.getParent() == null) {
			addUiCloseButton();
		}

		if (playtimeLayout.getParent() == null) {
			addUiPlaytimeLabel();
		}
	}

	/**
	 * Takes the parsed vastXml from the request and records the declared media size. It fails at
	 * once when the media URL is blacklisted, and otherwise starts the media download and applies
	 * the in-view ratios.
	 */
	private GNSVastRequestListener vastRequestListener = new GNSVastRequestListener() {

		@Override
		public void onLoadSuccess() {
			log.debug_i(TAG, "loadSucess");
			if (mVastRequest == null) {
				log.debug_e(TAG, "loadSuccess mVastRequest == null");
				return;
			}
			vastXml = mVastRequest.vastXml;
			if (vastXml == null) {
				log.debug_e(TAG, "loadSuccess vastXml == null");
				return;
			}

			// vast.xmlの解析終了時点で動画サイズを設定しておく
			mediaFileWidth = vastXml.getMediaFileWidth();
			mediaFileHeight = vastXml.getMediaFileHeight();
			log.debug_i(TAG, "vast width=" + mediaFileWidth);
			log.debug_i(TAG, "vast height=" + mediaFileHeight);

			if(isMediaUrlBlacklisted( vastXml.getMediaFileUrl() ) ) {
				if( mListener != null ) {
					mListener.onVideoFailWithError(new GNSException("Media URL error", 21012));
					log.debug_e(TAG, "Media URL error: 21012");
				}
			} else {
				downloadMediaFile();
				inOutViewProportionSet();
			}
		}

		@Override
		public void onLoadFailed(GNSException e) {
			// The failed request's vastXml is kept, so onVideoFailWithError can still send its
			// error tracking when the XML was parsed.
			vastXml = mVastRequest.vastXml;
			log.debug_e(TAG, "loadFailed exception occurred." + " Err:" + e.getCode() + " " + e.getMessage());
			onVideoFailWithError(e);
		}
	};

	/**
	 * Marks the ad ready only once per load, and only when a listener is set, so setListener must
	 * come before loading for show to succeed. It first refines the media size from the cached
	 * file, then notifies the listener.
	 */
	private void onVideoReceiveSetting() {
		if (mListener != null && !receiveSetting) {
			log.i(TAG, "Video load setting is complete.");
			adLoaded = true;
			receiveSetting = true;
			updMediaFileWidthHeight();
			mListener.onVideoReceiveSetting();
		}
	}

	/**
	 * InView計測 閾値管理.<br>
	 * 
	 */
	private void inOutViewProportionSet() {

		if(vastXml == null) {
			return;
		}

		float inviewRatio = vastXml.getInviewRatio();
		float outviewRatio = vastXml.getOutviewRatio();

		log.debug_i(TAG, "vastXml inviewRatio=" + inviewRatio );
		log.debug_i(TAG, "vastXml outViewRatio=" + outviewRatio );

		if (inViewCheck != null) {

			// 0またはNaNの場合は設定しない
			if (inviewRatio > 0.0f || inviewRatio < 0.0f) {
				// A ratio of 0.5 becomes a proportion of 50 and is passed to the check unchanged.
				// A zero or NaN ratio keeps the existing threshold.
				inview_minsize_proportion = (int)(inviewRatio * 100);
				inViewCheck.setInViewDisplayRatio(inviewRatio);
			} else {
				log.debug_i(TAG, "vastXml inviewRatio is NaN");
			}

			if (outviewRatio > 0.0f || outviewRatio < 0.0f) {
				log.debug_i(TAG, "vastXml (outViewRatio):" + outviewRatio);
				// The out-view ratio is inverted before it is passed on; for example 0.3 gives
				// (100 - 30) / 100 = 0.7.
				inViewCheck.setOutViewDisplayRatio((100 - (int)(outviewRatio * 100)) / 100.0f);
			} else {
				log.debug_i(TAG, "vastXml outviewRatio is NaN");
			}
		} else {
			log.debug_e(TAG, "inOutViewProportionSet inViewCheck is NaN");
		}
	}

	/**
	 * Matches only exact string equality with a stored entry. A null list or an empty URL counts
	 * as not blacklisted.
	 */
	private boolean isMediaUrlBlacklisted(String url) {
		Set<String> urlBlackList = GNSPrefUtil.getMediaURLBlackList(getContext());

		if(urlBlackList == null || TextUtils.isEmpty(url)) {
			return false;
		}

		boolean result = false;
		for(String item: urlBlackList) {
			if(url.equals(item)) {
				result = true;
				break;
			}
		}

		return result;
	}

	/**
	 * Rewinds to 0 and resets the end-card request, then restarts the in-view check from scratch.
	 * It hides both end-card views so the video is visible again.
	 */
	private void execReplay() {
		log.debug_i(TAG, "exec replay");
		currentPositionMs = 0;
		endcardRequestedFlag = false;
		changePlayStatus(StatusPlay.BEFOREPLAY);
		stopGNSInViewCheck();
		startGNSInViewCheck();
		inOutViewProportionSet();

		final String url = vastXml.getMediaFileUrl();
		if (bgImageView != null) {
			bgImageView.setVisibility(View.INVISIBLE);
		}
		
		if (bgWebView != null) {
			bgWebView.setVisibility(View.INVISIBLE);
		}

		// With the file cached, the existing VideoView is reused. The prepare runnable then moves
		// BEFOREPLAY to PLAYING and starts the polling thread and playback.
		if (GNSCacheService.containsKeyDiskCache(url)) {
			videoView.setVisibility(View.VISIBLE);
			videoView.seekTo(currentPositionMs);

			refreshProgress();
			mHandler.postDelayed(runnablePreparedVideoPlayer, 100);
		}
		else {
			log.debug_i(TAG, "Because there is no cache, reexecute the execShow method.");

			// 今あるViewをすべて取り払う
			removeAllView((ViewGroup) GNSVastVideoPlayerView.this);
			if (mediaPlayer != null) {
				mediaPlayer.release();
				mediaPlayer = null;
			}

			executeShow();
			return;
		}
	}

	/**
	 * Clearing adLoaded means each load can be shown once. The views and media source are rebuilt
	 * only from BEFOREPLAY or FINISHED; playback starts later through the in-view listener and
	 * onPrepared.
	 */
	private void executeShow() {
		adLoaded = false;
		currentPositionMs = 0;

		if (statusPlay == StatusPlay.BEFOREPLAY || statusPlay == StatusPlay.FINISHED) {
			createUiView();
			videoViewSetMediaUrl();
		}

		if (videoView != null) {
			videoView.seekTo(currentPositionMs);
		}

		// ローディングの表示
		if (loadingbar != null) {
			log.debug_i(TAG, "show loadingbar VISIBLE");
			loadingbar.setVisibility(View.VISIBLE);
		}

		log.debug_i(TAG, "show startGNSInViewCheck");
		startGNSInViewCheck();
	}

	/**
	 * Saves the live position so startVideo can seek back to it. It moves PLAYING to SUSPENDED so
	 * the polling loop exits, and waits up to 100 ms for that thread without blocking longer.
	 */
	private void pauseVideoPlayer() {
		log.debug_i(TAG, "pauseVideoPlayer()");
		// ActivityがBackGroundに回ったときの事象
		if (videoView != null && videoView.isPlaying() ) {
			try {
				currentPositionMs = videoView.getCurrentPosition();
				log.debug_i(TAG, "onPause call");
			} catch (IllegalStateException e) {
				log.debug_e(TAG, "onPause IllegalStateException Error");
			}
		}

		if (statusPlay == StatusPlay.PLAYING) {
			changePlayStatus(StatusPlay.SUSPENDED);
		}
		log.debug_i(TAG, "pause() statusPlay=" + statusPlay);

		if (videoView != null) {
			videoView.pause();
			log.debug_i(TAG, "videoView getCurrentPosition: " + currentPositionMs);
		}
		if (videoThread != null && videoThread.isAlive()) {
			try {
				videoThread.join(100);
			} catch (InterruptedException e) {
				log.debug_e(TAG, "onStop InterruptedException Error");
			}
		}
	}

	/**
	 * Shows the loading indicator and starts the prepare retry loop. That loop restarts the
	 * polling thread and playback from the saved position once the player responds.
	 */
	private void resumeVideoPlayer() {
		log.debug_i(TAG, "resumeVideoPlayer() statusPlay=" + statusPlay);
		if (statusPlay == StatusPlay.SUSPENDED) {
			if (videoView != null) {
				log.debug_i(TAG, "resumeVideoPlayer setVisibility(View.VISIBLE");
				loadingbar.setVisibility(View.VISIBLE);
				mHandler.postDelayed(runnablePreparedVideoPlayer, 100);
			}
		}
	}

	/**
	 * キャッシュを削除.<br>
	 */
	@Deprecated
	public void clearCache()
	{
		// Clears the shared media cache, so the next load or replay downloads or streams the file
		// again.
		GNSCacheService.clearCache();
	}

	/**
	 * Overrides the VAST-declared size with the real dimensions read from the cached file, keeping
	 * each value only when it is above 0. A missing metadata value makes Integer.valueOf throw,
	 * which is caught and leaves the VAST size in place.
	 */
	private
	void updMediaFileWidthHeight() {
		log.debug_i(TAG, "updMediaFileWidthHeight");
		try {
            final String url = vastXml.getMediaFileUrl();
            if (GNSCacheService.containsKeyDiskCache(url)) {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource(GNSCacheService.getFilePathDiskCache(url));
                    int width = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                    int height = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                    if( width > 0 ) {
                        this.mediaFileWidth = width;
                        log.debug_i(TAG, "MediaFile upd width=" + width);
                    }
                    if( height > 0 ) {
                        this.mediaFileHeight = height;
                        log.debug_i(TAG, "MediaFile upd height=" + height);
                    }
                } finally {
                    retriever.release();
                }
            }
        }
		catch (IOException | RuntimeException e) {
            log.debug_e(TAG, "updMediaFileWidthHeight exception: " + e.getMessage());
        }
	}

	/**
	 * Formats whole seconds as minutes and two-digit seconds; for example 125 gives 2 and 125 -
	 * 120 = 5, shown as "2:05".
	 */
	private String getDurationText(final int duration) {
		return String.format("%d:%02d", duration / 60, duration - (duration / 60 * 60));
	}

	/**
	 * 再生時間表示.
	 * @param label
	 */
	private void updateCurTime(final String label) {
		// Posts the text change to the main thread, so the polling thread can update the label.
		if (mHandler != null) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					playTimeText.setText(label);
				}
			});
		}
	}

	//endregion

	//region getter method
	/**
	 * ステータス取得.
	 * @return statusPlay
	 */
	public StatusPlay getPlayStatus() {
		return statusPlay;
	}

	/**
	 * 動画の横幅を取得.
	 * @return mediaFileWidth
	 */
	public int getMediaFileWidth() {
		return mediaFileWidth;
	}

	/**
	 * 動画の縦幅を取得.
	 * @return mediaFileHeight
	 */
	public int getMediaFileHeight() {
		return mediaFileHeight;
	}

	/**
	 * 再生中かどうか.
	 * @return true 再生中
	 */
	public boolean isPlaying() {
		// Reports the in-view play flag, not whether the VideoView is actually playing.
		return statusPlayInView == StatusPlayInView.PLAY;
	}

	/**
	 * 動画の長さを取得（秒）.
	 * @return seconds
	 */
	public float getDuration() {
		// Before the player has prepared, videoDurationMs is 0, so the duration declared in the
		// VAST data is returned instead.
		float d = this.videoDurationMs / 1000.0f;
		if(d == 0 && this.vastXml != null) {
			d = this.vastXml.getDurationSec();
		}
		return d;
	}

	/**
	 * 再生位置を取得（秒）.
	 * @return seconds
	 */
	public float getCurrentPosition() {
		return currentPositionMs / 1000.0f;
	}

	/**
	 * 文字列Urlデータ（vastXmlファイルAddress）を基に動画取得します。
	 * @param vastUrl 動画情報が記載されたvastXmlファイルAddress
	 */
	public void loadUrl(final String vastUrl) {
		// Checks connectivity, that no playback is active or suspended, and that the URL is not
		// null. Any failure is routed to onVideoFailWithError; otherwise it resets the state and
		// fetches and parses the VAST document asynchronously.
		try {
			if (!GNUtil.isConnected(mContext)) {
				throw new GNSException(1001);
			}

			if (statusPlay == StatusPlay.PLAYING || statusPlay == StatusPlay.SUSPENDED) {
				throw new GNSException(10521);
			}
			if (vastUrl == null) {
				log.debug_e(TAG, "loadUrl vastUrl is null");
				throw new GNSException(20011);
			}
			log.debug_i(TAG, "loadUrl url=" + vastUrl);

			initLoad();
			mVastRequest = new GNSVastRequest(mContext);
			mVastRequest.setListener(vastRequestListener);
			mVastRequest.execUrl(vastUrl);
		}
		catch (final GNSException exception) {
			log.debug_e(TAG, "loadUrl exception occurred. Err:" + exception.getCode() + " " + exception.getMessage());
			onVideoFailWithError(exception);
		}
	}

	/**
	 * vastxmlを基に動画取得します。
	 * @param vastXml vastxmlデータ
	 */
	public void loadXml(final String vastXml) {
		// Same checks and reset as loadUrl, but parses the given VAST XML text instead of fetching
		// it.
		try {
			if (!GNUtil.isConnected(mContext)) {
				throw new GNSException(1001);
			}

			if (statusPlay == StatusPlay.PLAYING || statusPlay == StatusPlay.SUSPENDED) {
				throw new GNSException(10521);
			}

			if (vastXml == null) {
				log.debug_e(TAG, "loadXml vastXml is null");
				throw new GNSException(20011);
			}
			log.debug_i(TAG, "loadXml xml=" + vastXml);

			initLoad();
			mVastRequest = new GNSVastRequest(mContext);
			mVastRequest.setListener(vastRequestListener);
			mVastRequest.execXml(vastXml);
		}
		catch (final GNSException exception) {
			log.debug_e(TAG, "loadXml exception occurred. Err:" + exception.getCode() + " " + exception.getMessage());
			onVideoFailWithError(exception);
		}
	}

	private GNSVastRequest mVastRequest;

	/**
	 * Does nothing until show has created a VideoView; otherwise it runs the same replay as the
	 * replay button, without its FINISHED check.
	 */
	public void replay() {
		if (videoView != null) {
			execReplay();
		}
	}

	//endregion

	//region リスナー
	//=========================================================================
	// リスナー
	//=========================================================================

	/**
	 * イベントリスナー設定.
	 * @param listener
	 */
	public void setListener(GNSVastVideoPlayerListener listener) {
		// Must be set before loadUrl or loadXml, because onVideoReceiveSetting only marks the ad
		// ready when a listener is present.
		mListener = listener;
	}

	/**
	 * エラーイベント時通知.
	 * @param error エラー
	 */
	private void onVideoFailWithError(GNSException error) {
		// Every error except code 20021 sends the VAST error tracking, when vastXml exists, and is
		// passed to the listener. Code 20021 produces only the log line.
		log.debug_e(TAG, "onVideoFailWithError" + " Err:" + error.getCode() + " " + error.getMessage());

		if(error.getCode() != 20021) {
			// エラーコード20021の場合は無視
			if (vastXml != null) {
				final List<String> errorTrackerUrls = vastXml.getErrorTrackerUrls();
				log.debug_e(TAG, "onVideoFailWithError tracking-event " + errorTrackerUrls.size() + " error tracking requests. gnsErrorCode=" + error.getCode());
				if (errorTrackerUrls.size() > 0) {
					String[] urls = new String[errorTrackerUrls.size()];
					urls = errorTrackerUrls.toArray(new String[errorTrackerUrls.size()]);
					trackingRequestExecuteWithErrorCode(error.getCode(), urls);
				}
			}
			else {
				log.debug_e(TAG, "onVideoFailWithError tracking-event vastXml is null");
			}

			if (mListener != null) {
				mListener.onVideoFailWithError(error);
			}
		}
	}

	//endregion

}
