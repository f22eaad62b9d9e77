/*
 * Pairs a name with an optional map of untyped keys and values.
 */
package app.ad.rendering

class NamedParams(
    val name: String,
    val params: Map<*, *>?
)
