/*
 * Wraps a name, keeping only its lower-case form in the English locale.
 */
package app.ad.rendering

import java.util.Locale

class LowerCaseName(
    name: String
) {

    val lowerName: String = name.toLowerCase(Locale.ENGLISH)

}
