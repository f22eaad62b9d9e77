/*
 * Holds one ad element as a tree node, with optional child elements. Its name is kept only in
 * lower case, and resolvedValue falls back to the raw value when none is given.
 */
package app.ad.rendering

import io.bidmachine.rendering.measurer.MeasurerFactory
import io.bidmachine.rendering.model.AdElementType
import io.bidmachine.rendering.model.AnimationEventType

import java.util.EnumMap
import java.util.HashMap
import java.util.Locale

class AdElement(
    val type: AdElementType,
    name: String,
    val source: ResourceSourceHolder? = null,
    val value: String? = null,
    val description: String? = null,
    resolvedValue: String? = null,
    val layoutParams: ElementLayoutParams,
    val appearanceParams: AppearanceParams,
    val customParams: Map<String, String> = HashMap(),
    val animationParams: Map<AnimationEventType, Any> = EnumMap(AnimationEventType::class.java),
    val measurerFactory: MeasurerFactory? = null,
    val elements: List<AdElement>? = null,
    val extraParams: ExtraParams? = null,
) {

    val lowerName: String
    val resolvedValue: String?

    init {
        // Lower-casing with the English locale keeps the result the same whatever the device
        // locale is.
        lowerName = name.toLowerCase(Locale.ENGLISH)
        // For example, resolvedValue null and value "x" gives "x"; a non-null resolvedValue always
        // wins.
        this.resolvedValue = resolvedValue ?: value
    }

    fun getCustomParam(key: String): String? {
        return customParams[key]
    }

}
