/*
 * A resource source that holds a list of URLs, or a single one.
 */
package app.ad.rendering

import io.bidmachine.rendering.model.ResourceSource

class UrlResourceSource(
    val urls: List<String>
) : ResourceSource {

    constructor(url: String) : this(listOf(url))

}
