package jp.co.privonia.gnadsdk.internal.mediation;

import android.app.Activity;
import android.os.Handler;

import java.util.ArrayList;
import java.util.LinkedList;

import jp.co.privonia.gnadsdk.common.GNAdLogger;
import jp.co.privonia.gnadsdk.common.GNSException;

/**
 * Mediator that prepares ads one source at a time in priority order
 */
class GNSMediatorImt extends GNSMediatorAbstract implements GNSIMediator {
	private final static String TAG = "Imt";

	public GNSMediatorImt() {}

	/**
	 * Requests generation of the next TmpAD on the UI thread while ad fetching is active
	 */
	private void requestNextPrepare() {
		mLog.debug(TAG, "TmpAD preparation execution request");

		// Work is posted only while the getting flag is on. Once it is turned off, the chain of
		// preparations stops.
		if (getPlayableGettingFlag()) {
			mLog.debug(TAG, "TmpAD preparation execution");
			// Each run handles only the head of mSourceList, so preparation continues only while
			// the adapter callbacks keep calling requestNextPrepare.
			mActivity.runOnUiThread(mGenerateTmpAd);
		}
	}

	/**
	 * @brief Prepares the first unprocessed source of the source list
	 */
	private Runnable mGenerateTmpAd = new Runnable() {
		@Override
		public void run() {
			mLog.debug(TAG, "TmpAD generation processing start");

			// Did it moved to the background?
			if (needTaskStop()) {
				mLog.debug(TAG, "it moved to the background so once it ended TmpAD generation task");
				return;
			}

			// Did the high priority AD obtained?
			if (isPriorityPlayableFlag()) {
				mLog.debug(TAG, "Since we already acquired a high priority AD, it ends. Since it is foreground, the load request flag is turned off");
				GNSAdaptee adaptee = getPriorityPlayable();
				// A set priority flag can still yield a null Adaptee, and then nothing is
				// delivered.
				if (adaptee != null) {
					adapterDidReceiveAd(adaptee);
				}
				return;
			}

			mLog.debug(TAG, "Number of unprocessed AD remaining " + mSourceList.size());

			if (mSourceList.size() > 0) {
				// Only the head source is handled per run. This method removes it only when no
				// Adaptee can be created for it.
				GNSZoneInfoSource source = mSourceList.get(0);

				// Playback standby AD already exists for this source
				mLog.debug(TAG, "Start TmpAD generation processing " + source.adnetworkName);
				GNSAdaptee playableAdaptee = findPlayableList(source);
				if (playableAdaptee != null) {
					// Put it back into the worker list before handling it as a received ad
					mWorkerList.add(playableAdaptee);
					mLog.debug(TAG, "Since it is already in playback standby AD, TmpAD is created there " + source.adnetworkName);
					adapterDidReceiveAd(playableAdaptee);
					return;
				}

				GNSAdaptee adaptee = findWorkerList(source);

				if (adaptee == null) {
					mLog.debug(TAG, "Create TmpAD " + source.adnetworkName);
					// createAdaptee may return null, which the else branch below treats as a load
					// failure.
					adaptee = createAdaptee(source);
				}

				if (adaptee != null) {
					if (adaptee.canShow()) {
						// Since there is an Ad stock, execute it
						mLog.debug(TAG, "There is already AD stock " + adaptee.getAdnetworkName());
						adapterDidReceiveAd(adaptee);
					} else {
						// Load request
						mLog.debug(TAG, "preload start " + adaptee.getAdnetworkName());
						adaptee.preload();
					}
				} else {
					// The Adaptee could not be created, so drop this source
					mLog.debug(TAG, "Deletion from unprocessed AD because creation failed " + source.adnetworkName);
					// The source must be removed before the failure is reported, because
					// didFailToLoadAdwithError reads mSourceList.size() to decide whether to
					// prepare the next source.
					mSourceList.remove(source);

					// Creation itself failed, so emulate a load error
					if (isCompatibilityAdapterVersion(source)) {
						didFailToLoadAdwithError(new GNSException(source.adnetworkName, 80001, null, source.asid));
					} else {
						didFailToLoadAdwithError(new GNSException(source.adnetworkName, 81011, null, source.asid));
					}
				}

			} else {
				// Failure was notified to all AD networks
				mLog.debug(TAG, "TmpAD geneation processing end");
				// With the flag off, later requestNextPrepare calls post nothing, so an empty
				// source list ends the chain.
				setPlayableGettingFlag(false);
			}
		}
	};

	@Override
	public void init(Activity activity, String zoneId, String userAgent, Handler handler, ArrayList<GNSAdaptee> workerList,
			LinkedList<GNSAdaptee> playableList, GNSAdaptee.GNSAdapteeListener adapteeListener, GNSAdMediator admediator) {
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

		// A zone info deferred while in the background is applied once and then cleared. Otherwise
		// existing zone info just resumes preparation.
		if (mNewZoneInfo != null) {
			updateWorker(mNewZoneInfo);
			mNewZoneInfo = null;
		} else if (mZoneInfo != null) {
			requestNextPrepare();
		}

		// The flag is set after the calls above, so a requestNextPrepare they trigger posts work
		// only if the flag was already on.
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

		// Results that arrive after the mediator's load request was turned off are ignored and
		// never become playable.
		if (!mGNSAdMediator.getPreloadStarting()) {
			mLog.debug(TAG, "Since the load request has not been made, the reproduction standby AD generation processing is stopped " + adaptee.getAdnetworkName());
			return;
		}

		if (!adaptee.canShow()) {
			// if it can not be reproduced, the processing ends
			mLog.e(
				TAG,
				"Because there is no stock, stop playback standby AD generation processing. Apart from occurring in the mock, this pattern usually does not exist " + adaptee.getAdnetworkName()
			);
			return;
		}

		// Registered in the reproduction standby AD list
		execAddPlayable(adaptee);

		// A priority playable ends the chain. The mediator's load request is cleared only in the
		// foreground.
		if (isPriorityPlayableFlag()) {
			setPlayableGettingFlag(false);

			// Did it move to the background?
			if (needTaskStop()) {
				mLog.debug(TAG, "Since it is background, do not turn off the load request flag");
				return;				
			}

			// Since the high priority AD has been acquired, the load request flag is turned off
			mLog.debug(TAG, "Since it is foreground, the load request flag is turned off");
			mGNSAdMediator.setPreloadStarting(false);
		}else {
			mLog.debug(TAG, "Since a high priority AD can not be acquired, the next TmpAD is generated");
			requestNextPrepare();
		}
	}

	@Override
	public void didFailToLoadAdwithError(GNSException e) {
		mLog.debug(TAG, "Ad loading failed " + e.getAdnetworkName() + " " + e.getCode() + ":" + e.getMessage());

		if (!mGNSAdMediator.getPreloadStarting()) {
			mLog.debug(TAG, "Since load request has not been issued, load processing is stopped");
			return;
		}

		mLog.debug(TAG, "Ad loading failed " + e.getAdnetworkName());

		loadAdWithError(e);

		// If there is a remaining AD and a high priority AD can not be acquired
		if (mSourceList.size() > 0 && !isPriorityPlayableFlag()) {
			// Continue processing until the end
			mLog.debug(TAG, "Since there is an unprocessed AD and a high-priority AD can not be acquired, the next TmpAD is generated");
			requestNextPrepare();
			return;
		}

		// While workers are still initializing and success is not yet notified, both flags are
		// left unchanged.
		if (hasInitWorkers() && mNeedNotify) {
			// Workers are still initializing and success has not been notified yet
			return;
		}

		setPlayableGettingFlag(false);

		// Did it move to the background?
		if (needTaskStop()) {			
			// In the background, the load request is cleared only after success has been notified
			// (mNeedNotify false).
			if (!mNeedNotify) {
				// Since it has been notified once, you can turn off the load request flag the second time 
				mLog.debug(TAG, "Since the background and success notification has been completed, the load request flag is turned off");
				mGNSAdMediator.setPreloadStarting(false);
			} else {
				mLog.debug(TAG, "Do not turn off load request flag during background and success succeeded");
			}
		} else {
			// Since it is foreground, turn off the load request flag
			mLog.debug(TAG, "Since it is foreground, the load request flag is turned off");

			if (!isPriorityPlayableFlag()) {
				mGNSAdMediator.setPreloadStarting(false);
			} else {
				// The priority playable is delivered through adapterDidReceiveAd, which clears the
				// load request itself. If the ad can no longer show, the load request stays on.
				GNSAdaptee adaptee = getPriorityPlayable();
				if (adaptee != null) {
					adapterDidReceiveAd(adaptee);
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
			mLog.debug(TAG, "Zone information immediate update");
			updateWorker(zoneInfo);
		} else {
			mLog.debug(TAG, "Update zone information after returning from background");
			mNewZoneInfo = zoneInfo;
		}
	}

	/**
	 * It perform Worker update. Null or unchanged zone information is ignored.
	 * 
	 * @param newZoneInfo
	 *            Zone information
	 */
	private synchronized void updateWorker(GNSZoneInfo newZoneInfo) {
		// This compares references, not contents: a distinct object with equal data still rebuilds
		// the source list.
		boolean fEqual = mZoneInfo == newZoneInfo;

		if (newZoneInfo != null && !fEqual) {
			mZoneInfo = newZoneInfo;

			mLog.debug(TAG, "ZoneInfo update");
			mLog.debug(TAG, "ZoneInfo adSource count=" + mZoneInfo.zoneInfoSourceArray.size());

			// Create a Source List
			createSourceList();

			// Since Zone information has been updated, also prepare the next AD
			requestNextPrepare();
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
