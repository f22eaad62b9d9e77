/*
 * A placeholder source that is identified only by its name.
 */
package app.ad.rendering

import io.bidmachine.rendering.model.PlaceholderSource

class NamedPlaceholder(
    val name: String
) : PlaceholderSource
