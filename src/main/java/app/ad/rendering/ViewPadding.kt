/*
 * Extension that sets a view's padding, converting each dp edge to pixels through the view's
 * context; null leaves the padding unchanged.
 */
package app.ad.rendering

import android.view.View
import util.Utils

fun View.applyPadding(padding: Padding?) {
    if ((padding) == null) return

    val left = Utils.dpToPx(context, padding.left)
    val top = Utils.dpToPx(context, padding.top)
    val right = Utils.dpToPx(context, padding.right)
    val bottom = Utils.dpToPx(context, padding.bottom)

    setPadding(left, top, right, bottom)
}
