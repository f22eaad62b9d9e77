/*
 * Wraps a resource source in a holder that has no other state.
 */
package app.ad.rendering

import io.bidmachine.rendering.model.ResourceSource

class ResourceSourceHolder(
    val source: ResourceSource
)
