/*
 * A resource source holding a raw XML string that is kept private.
 */
package app.ad.rendering

import io.bidmachine.rendering.model.ResourceSource

class XmlResourceSource(
    private val xml: String
) : ResourceSource
