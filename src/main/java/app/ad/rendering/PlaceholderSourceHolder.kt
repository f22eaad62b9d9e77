/*
 * Wraps a placeholder source in a holder that has no other state.
 */
package app.ad.rendering

import io.bidmachine.rendering.model.PlaceholderSource

class PlaceholderSourceHolder(
    val source: PlaceholderSource
)
