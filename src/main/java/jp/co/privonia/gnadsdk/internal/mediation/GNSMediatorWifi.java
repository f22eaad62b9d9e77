package jp.co.privonia.gnadsdk.internal.mediation;

import android.app.Activity;
import android.os.Handler;

import java.util.ArrayList;
import java.util.LinkedList;

import jp.co.privonia.gnadsdk.common.GNAdLogger;
import jp.co.privonia.gnadsdk.common.GNSException;

/**
 * Mediator that starts preparation for every source in one pass, instead of waiting for each
 * result before trying the next.
 */
class GNSMediatorWifi extends GNSMediatorAbstract implements GNSIMediator {
	private final static String TAG = "Wifi";

	public GNSMediatorWifi() {}
	
	/**
	 * @brief Prepares all sources of the source list at once
	 */
	private Runnable mGenerateTmpAd = new Runnable() {
		@Override
		public void run() {
			mLog.debug(TAG, "TmpAD generation start");
			logWorkerList();
			logPlayableList();

			// Did it move to background?
			if (needTaskStop()) {
				mLog.debug(TAG, "it moved to the background so once it ended TmpAD generation task");
				return;
			}

			// Iterate over a copy, since failed sources are removed from mSourceList
			ArrayList<GNSZoneInfoSource> sourceArray = new ArrayList<GNSZoneInfoSource>(mSourceList);
			GNSAdaptee playableAdaptee = null;

			// The loop does not stop when a priority ad is obtained part way through; the
			// remaining sources are still prepared.
			for (GNSZoneInfoSource source : sourceArray) {
				// 再生準備済みAD
				playableAdaptee = findPlayableList(source);
				if (playableAdaptee != null) {
					// Put it back into the worker list before handling it as a received ad
					mWorkerList.add(playableAdaptee);
					mLog.debug(TAG, "Since it is already in playback standby AD, TmpAD is created there " + source.adnetworkName);
					adapterDidReceiveAd(playableAdaptee);
					continue;
				}

				// プリキャッシュAD
				GNSAdaptee adaptee = findWorkerList(source);

				if (adaptee == null) {
					mLog.debug(TAG, "TmpAD Create " + source.adnetworkName);
					adaptee = createAdaptee(source);
				}

				if (adaptee != null) {
					if (adaptee.canShow()) {
						// Execute
						mLog.debug(TAG, "There is already AD stock " + adaptee.getAdnetworkName());
						adapterDidReceiveAd(adaptee);
					} else {
						// preload
						mLog.debug(TAG, "preload start " + adaptee.getAdnetworkName());
						adaptee.preload();
					}
				} else {
					// The Adaptee could not be created, so drop this source
					mLog.debug(TAG, "Deletion from unprocessed AD because creation failed " + source.adnetworkName);
					// Removing from mSourceList is possible during the loop because it iterates a
					// copy. Removal must come before the failure report so the size check there
					// sees only the remaining sources.
					mSourceList.remove(source);

					// Creation itself failed, so emulate a load error
					if (isCompatibilityAdapterVersion(source)) {
						didFailToLoadAdwithError(new GNSException(source.adnetworkName, 80001, null, source.asid));
					} else {
						didFailToLoadAdwithError(new GNSException(source.adnetworkName, 81011, null, source.asid));
					}
				}
			}

			// All sources have been processed
			mLog.debug(TAG, "TmpAD generation end");
			logWorkerList();
			logPlayableList();
		}
	};

	@Override
	public void init(Activity activity, String zoneId, String userAgent, Handler handler, ArrayList<GNSAdaptee> workerList,
			LinkedList<GNSAdaptee> playableList, GNSAdaptee.GNSAdapteeListener adapteeListener, GNSAdMediator admediator) {
		// Initialization method
		mActivity = activity;
		mZoneId = zoneId;
		mUserAgent = userAgent;
		mHandler = handler;
		mWorkerList = workerList;
		mPlayableList = playableList;
		mWorkerListener = adapteeListener;
		mGNSAdMediator = admediator;

		mLog = GNAdLogger.getInstance();
		mSourceList = new ArrayList<GNSZoneInfoSource>();
	}

	@Override
	public synchronized void start() {
		mLog.debug(TAG, "start");

		if (mNewZoneInfo != null) {
			mLog.debug(TAG, "start New ZoneInfo worker");
			updateWorker(mNewZoneInfo);
			mNewZoneInfo = null;
		} else if (mZoneInfo != null) {
			mLog.debug(TAG, "start ZoneInfo task");

			// Sources are rebuilt from the existing zone info only if the getting flag is still on
			// from before. The flag is set only after this.
			if (getPlayableGettingFlag()) {
				updateWorker(mZoneInfo);
			}
		}

		// Turn on the flag
		setPlayableGettingFlag(true);
	}

	@Override
	public void stop() {
		super.stop();
	}

	@Override
	public void pause() {
		mLog.debug(TAG, "pause");
	}

	@Override
	public void adapterDidReceiveAd(final GNSAdaptee adaptee) {
		mLog.debug(TAG, "Ad loading success " + adaptee.getAdnetworkName());

		if (!mGNSAdMediator.getPreloadStarting()) {
			mLog.debug(TAG, "Since the load request has not been made, the reproduction standby AD generation processing is stopped " + adaptee.getAdnetworkName());
			return;
		}

		// if it can not be reproduced, the processing ends
		if (!adaptee.canShow()) {
			mLog.e(TAG, "Because there is no stock, stop playback standby AD generation processing. Apart from occurring in the mock, this pattern usually does not exist "
					+ adaptee.getAdnetworkName());
			return;
		}

		// Registered in the reproduction standby AD list
		execAddPlayable(adaptee);

		mLog.debug(TAG, "Determining whether it was possible to acquire a high priority AD from successful video advertisement loading " + adaptee.getAdnetworkName());
		// A success never requests further work here, since every source was already started.
		if (isPriorityPlayableFlag()) {
			// Turn off the loadRequest flag
			setPlayableGettingFlag(false);

			if(needTaskStop())
				mLog.debug(TAG, "Since it is background, do not turn off the load request flag");
			else {
				mLog.debug(TAG, "Since it is foreground, the load request flag is turned off");
				mGNSAdMediator.setPreloadStarting(false);
			}
		}
	}

	@Override
	public void didFailToLoadAdwithError(GNSException e) {
		mLog.debug(TAG, "Ad loading failure " + e.getAdnetworkName() + " " + e.getCode() + ":" + e.getMessage());

		// LoadRequestOFF because you have not made a load request
		if (!mGNSAdMediator.getPreloadStarting()) {
			mLog.debug(TAG, "Since load request has not been issued, load processing is stopped");
			return;
		}

		mLog.debug(TAG, "Ad loading failure " + e.getAdnetworkName());

		loadAdWithError(e);

		mLog.debug(TAG, "Determine whether it was possible to acquire a high priority AD from ad load failure " + e.getAdnetworkName());

		// If there is a remaining AD and a high priority AD can not be acquired
		if (mSourceList.size() != 0 && !isPriorityPlayableFlag()) {
			// Continue processing until the end
		} else {
			// While workers are still initializing and success is not yet notified, both flags are
			// left unchanged.
			if (hasInitWorkers() && mNeedNotify) {
				// Workers are still initializing and success has not been
				// notified yet
			} else {
				// Turn off the load request flag
				setPlayableGettingFlag(false);

				if (needTaskStop()) {
					// In the background, the load request is cleared only once success has been
					// notified.
					if (!mNeedNotify) {
						mLog.debug(TAG, "Background and Successfully notified, so please turn off the load request flag");
						mGNSAdMediator.setPreloadStarting(false);
					} else {
						mLog.debug(TAG, "Do not turn off load request flag during background and success succeeded");
					}
				} else {
					mLog.debug(TAG, "Since it is foreground, the load request flag is turned off");
					// In the foreground the load request is cleared even when a priority playable
					// exists.
					mGNSAdMediator.setPreloadStarting(false);
				}
			}
		}
	}

	@Override
	public void destroy() {
		mLog.debug(TAG, "destroy");
	}

	@Override
	public void resetZoneInfo() {
		mLog.debug(TAG, "Zone information reset");
		// An empty GNSZoneInfo is used rather than null, so start() still takes the mZoneInfo !=
		// null branch.
		mZoneInfo = new GNSZoneInfo();		
	}

	@Override
	public void setZoneInfo(GNSZoneInfo zoneInfo) {
		// While in the background, the update is deferred until start()
		if (!needTaskStop()) {
			updateWorker(zoneInfo);
		} else {
			mNewZoneInfo = zoneInfo;
		}
	}

	private synchronized void updateWorker(GNSZoneInfo newZoneInfo) {
		// Null zone information is ignored
		if (newZoneInfo != null) {
			// There is no identity check: passing the same object again still rebuilds the source
			// list and reposts the generation task.
			mZoneInfo = newZoneInfo;

			mLog.debug(TAG, "ZoneInfo update");

			// Create a Source List
			createSourceList();

			// A new generation task is posted for every accepted zone info.
			mActivity.runOnUiThread(mGenerateTmpAd);
		}
	}

	@Override
	public void setNeedNotify(boolean need) {
		mNeedNotify = need;
	}

	@Override
	public void setPlayableGettingFlag(boolean value) {
		super.setPlayableGettingFlag(value);
	}

	@Override
	public boolean getPlayableGettingFlag() {
		return super.getPlayableGettingFlag();		
	}

	@Override
	public boolean getNeedNotify() {
		return mNeedNotify;
	}
}
