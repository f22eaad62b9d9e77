/*
 * Contract for a mediation strategy. init hands it the activity, zone, user agent, handler, the
 * worker and playable adaptee lists, the adaptee listener and the owning GNSAdMediator. The other
 * methods drive its lifecycle, give it zone info, set its notify and playable-fetch flags, and
 * pass in each adapter's load result.
 */
package jp.co.privonia.gnadsdk.internal.mediation;

import android.app.Activity;
import android.os.Handler;

import java.util.ArrayList;
import java.util.LinkedList;

import jp.co.privonia.gnadsdk.common.GNSException;

/**
 * A way of walking the zone's ad sources (one at a time, or all at once).
 */
public interface GNSIMediator {
    void init(Activity activity, String zoneId, String userAgent, Handler handler, ArrayList<GNSAdaptee> workerList,
              LinkedList<GNSAdaptee> playableList, GNSAdaptee.GNSAdapteeListener adapteeListener, GNSAdMediator admediator);

    void start();

    void stop();

    void pause();

    void destroy();

    void setZoneInfo(GNSZoneInfo zoneInfo);

    void resetZoneInfo();

    void setNeedNotify(boolean need);

    boolean getNeedNotify();

    void setPlayableGettingFlag(boolean value);

    boolean getPlayableGettingFlag();

    void adapterDidReceiveAd(GNSAdaptee adaptee);

    void didFailToLoadAdwithError(GNSException e);
}
