/*
 * Pairs a side type with a target name, storing the name lower-cased in the English locale.
 */
package app.ad.rendering

import io.bidmachine.rendering.model.SideType

import java.util.Locale

class SideTarget(targetSideType: SideType, targetName: String) {

    val sideType: SideType
    val targetName: String

    init {
        this.sideType = targetSideType
        this.targetName = targetName.toLowerCase(Locale.ENGLISH)
    }

}
