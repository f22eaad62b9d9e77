/*
 * A media source made of one or more URLs plus a delivery type. Two instances are equal when their
 * URL lists match element by element, in order, and their delivery types match. hashCode combines
 * the same two fields, so it stays consistent with equals.
 */
package app.ad.rendering

import io.bidmachine.rendering.model.MediaSource
import io.bidmachine.rendering.model.MediaSource.DeliveryType

class UrlMediaSource : MediaSource {

    override val deliveryType: DeliveryType
    val urls: List<String>

    /**
     * A single URL becomes a one-element list, so it is equal to the list form with that same URL.
     */
    constructor(url: String, deliveryType: DeliveryType) : this(listOf(url), deliveryType) {}
    constructor(urls: List<String>, deliveryType: DeliveryType) : super(deliveryType) {
        this.urls = urls
        this.deliveryType = deliveryType
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is UrlMediaSource) return false
        if (urls != other.urls) return false
        return deliveryType == other.deliveryType
    }

    /**
     * Standard 31-multiplier combination: the hash of the URL list first, then the hash of the
     * delivery type.
     */
    override fun hashCode(): Int {
        var result = urls.hashCode()
        result = 31 * result + deliveryType.hashCode()
        return result
    }

    override fun toString(): String {
        return "UrlMediaSource(urls=$urls, deliveryType=$deliveryType)"
    }

}
