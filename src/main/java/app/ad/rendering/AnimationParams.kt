/*
 * Describes one animation: its triggering event, style, optional timing function and duration;
 * direction reports Left when none was given.
 */
package app.ad.rendering

import io.bidmachine.rendering.model.AnimationDirectionType
import io.bidmachine.rendering.model.AnimationEventType
import io.bidmachine.rendering.model.AnimationFunctionType
import io.bidmachine.rendering.model.AnimationStyleType

class AnimationParams(
    private val event: AnimationEventType,
    val style: AnimationStyleType,
    val function: AnimationFunctionType?,
    val duration: Long,
    private val directionOrNull: AnimationDirectionType?
) {

    val direction: AnimationDirectionType get() = directionOrNull ?: AnimationDirectionType.Left

}
