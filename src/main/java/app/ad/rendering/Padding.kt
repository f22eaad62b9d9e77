/*
 * Stores padding for four edges, which applyPadding treats as dp, and parses it from
 * comma-separated text.
 */
package app.ad.rendering

class Padding(
    val left: Float,
    val top: Float,
    val right: Float,
    val bottom: Float
) {

    /**
     * Exact float comparison, so a value such as 0.0001 makes the padding non-empty.
     */
    fun isEmpty(): Boolean {
        return left == 0f
                && top == 0f
                && right == 0f
                && bottom == 0f
    }


    companion object {

        // Expects comma-separated values in the order left, top, right, bottom.
        fun parse(source: String?): Padding? {
            val splits = source?.split(",")
            // A null source, or fewer than four parts, gives null; parts after the fourth are
            // ignored, so "1,2,3,4,5" gives 1, 2, 3, 4.
            if (splits == null || splits.size < 4) {
                return null
            }
            // If any of the first four parts isn't a number, the whole parse returns null, not a
            // partial padding.
            return try {
                Padding(
                    splits[0].trim().toFloat(),
                    splits[1].trim().toFloat(),
                    splits[2].trim().toFloat(),
                    splits[3].trim().toFloat()
                )
            } catch (e: Exception) {
                null
            }
        }

    }

}
