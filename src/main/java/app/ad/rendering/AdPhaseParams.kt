/*
 * Collects everything one ad phase needs through a builder: media settings, ad and control
 * elements, method names, event arguments grouped by source and event type, custom and animation
 * parameters, and state groups. Callers build it up with chained builder calls and then call
 * build. The finished object exposes most parts directly, and looks up event arguments per source
 * name through getEventTypesForSource.
 */
package app.ad.rendering

import android.graphics.Color
import io.bidmachine.rendering.model.AnimationEventType
import io.bidmachine.rendering.model.EventType
import util.Utils

import java.util.ArrayList
import java.util.EnumMap
import java.util.HashMap

class AdPhaseParams(
    val index: Int,
    val mediaParams: MediaParams?,
    val duration: Int?,
    val ads: List<AdElement>,
    val controls: List<AdElement>,
    val methodParams: List<LowerCaseName>,
    private val sourceEventTypes: Map<String, Map<EventType, List<Any>>>,
    private val customParams: Map<String, String>,
    val animationParams: Map<AnimationEventType, Any>,
    val stateGroups: List<Any>
) {

    /**
     * Returns null when no events were added for that source name; the match is exact and
     * case-sensitive.
     */
    fun getEventTypesForSource(sourceName: String): Map<EventType, List<Any>>? {
        return sourceEventTypes[sourceName]
    }

    /**
     * Each adder returns the builder so calls can be chained; index is fixed when the builder is
     * created.
     */
    class AdPhaseParamsBuilder(private val index: Int) {

        private val ads: MutableList<AdElement> = ArrayList()
        private val controls: MutableList<AdElement> = ArrayList()
        private val methodParams: MutableList<LowerCaseName> = ArrayList()
        /**
         * Two levels of maps: source name, then event type, then the accumulated argument list;
         * inner maps and lists are created only when first needed.
         */
        private val sourceEventTypes: MutableMap<String, MutableMap<EventType, MutableList<Any>>> =
            HashMap()
        private val customParams: MutableMap<String, String> = HashMap()
        private val animationParams: MutableMap<AnimationEventType, Any> =
            EnumMap(AnimationEventType::class.java)
        private val stateGroups: MutableList<Any> = ArrayList()
        private var mediaParams: MediaParams? = null
        private var color: Int = Color.BLACK

        fun setMediaParams(mediaParams: MediaParams?): AdPhaseParamsBuilder {
            this.mediaParams = mediaParams
            return this
        }

        fun putAnimationParams(animationParams: Map<AnimationEventType, Any>?): AdPhaseParamsBuilder {
            Utils.putAll(this.animationParams, animationParams)
            return this
        }

        fun putCustomParams(customParams: Map<String, String>?): AdPhaseParamsBuilder {
            Utils.putAll(this.customParams, customParams)
            return this
        }

        fun setColor(color: Int): AdPhaseParamsBuilder {
            this.color = color
            return this
        }

        fun addAd(ad: AdElement): AdPhaseParamsBuilder {
            ads.add(ad)
            return this
        }

        fun addControl(control: AdElement): AdPhaseParamsBuilder {
            controls.add(control)
            return this
        }

        /**
         * Calls with an empty argument list return early, so they never create an empty entry for
         * a source or an event type. Repeated calls for the same source and event type append
         * rather than replace: arguments [a] and then [b] give [a, b], and duplicates are kept.
         */
        fun addSourceEvents(params: EventParams): AdPhaseParamsBuilder {
            val arguments = params.arguments
            if (arguments.isEmpty()) {
                return this
            }

            val sourceName = params.sourceName
            var eventTypes = sourceEventTypes[sourceName]
            if (eventTypes == null) {
                // An EnumMap is used because the keys are always EventType values.
                eventTypes = EnumMap(EventType::class.java)
                sourceEventTypes[sourceName] = eventTypes!!
            }
            val eventType = params.eventType
            var arg = eventTypes[eventType]
            if (arg == null) {
                arg = ArrayList()
                eventTypes[eventType] = arg
            }
            arg.addAll(arguments)
            return this
        }

        fun addMethodParam(method: LowerCaseName): AdPhaseParamsBuilder {
            methodParams.add(method)
            return this
        }

        fun addStateGroups(stateGroups: List<Any>?): AdPhaseParamsBuilder {
            Utils.addAll(this.stateGroups, stateGroups)
            return this
        }

        /**
         * The built object holds the builder's own collections rather than copies, so any builder
         * calls made after build also change what that object sees.
         */
        fun build(): AdPhaseParams {
            return AdPhaseParams(
                index,
                mediaParams,
                null,
                ads,
                controls,
                methodParams,
                sourceEventTypes,
                customParams,
                animationParams,
                stateGroups
            )
        }

    }

}
