/*
 * Gathers the inputs for a cache request through a builder: the cache type, a queue of ad phase
 * parameters, visibility settings, an optional current ad phase, orientation, media settings and
 * custom parameters. build fills in defaults for the cache type and the visibility settings when
 * they were never set; everything else stays null or empty. The phase queue keeps the order in
 * which phases were added.
 */
package app.ad.rendering

import io.bidmachine.rendering.internal.k_2
import io.bidmachine.rendering.model.CacheType
import io.bidmachine.rendering.model.Orientation
import util.Utils

import java.util.HashMap
import java.util.LinkedList
import java.util.Queue

class CacheRequest(
    val cacheType: CacheType,
    val adPhaseParamsQueue: Queue<AdPhaseParams>,
    val visibilityParams: VisibilityParams,
    val adParams: AdPhaseParams?,
    val orientation: Orientation?,
    val mediaParams: MediaParams?,
    private val customParams: Map<String, String>
) {

    class CacheRequestBuilder {

        /**
         * A LinkedList queue, so phases come out first in, first out, in the order
         * addAdPhaseParams received them.
         */
        private val adPhaseParamsQueue: Queue<AdPhaseParams> = LinkedList()
        private val customParams: MutableMap<String, String> = HashMap()
        private var cacheType: CacheType? = null
        private var adParams: AdPhaseParams? = null
        private var visibilityParams: VisibilityParams? = null
        private var orientation: Orientation? = null
        private var mediaParams: MediaParams? = null

        fun setCacheType(cacheType: CacheType): CacheRequestBuilder {
            this.cacheType = cacheType
            return this
        }

        fun addAdPhaseParams(adPhaseParams: AdPhaseParams): CacheRequestBuilder {
            adPhaseParamsQueue.add(adPhaseParams)
            return this
        }

        fun putCustomParams(customParams: Map<String, String>?): CacheRequestBuilder {
            Utils.putAll(this.customParams, customParams)
            return this
        }

        fun setOrientation(orientation: Orientation?): CacheRequestBuilder {
            this.orientation = orientation
            return this
        }

        fun setAdParams(adParams: AdPhaseParams?): CacheRequestBuilder {
            this.adParams = adParams
            return this
        }

        /**
         * Passing null here is allowed; build then creates default visibility settings.
         */
        fun setVisibilityParams(visibilityParams: VisibilityParams?): CacheRequestBuilder {
            this.visibilityParams = visibilityParams
            return this
        }

        fun setMediaParams(mediaParams: MediaParams?): CacheRequestBuilder {
            this.mediaParams = mediaParams
            return this
        }

        /**
         * If no cache type was set, the value comes from k_2.a.d(). A missing visibility setting
         * gets a freshly built default VisibilityParams. The queue and the custom map passed on
         * are the builder's own instances, not copies.
         */
        fun build(): CacheRequest {
            return CacheRequest(
                cacheType ?: k_2.a.d(),
                adPhaseParamsQueue,
                visibilityParams ?: VisibilityParams.Builder().build(),
                adParams,
                orientation,
                mediaParams,
                customParams
            )
        }

    }

}
