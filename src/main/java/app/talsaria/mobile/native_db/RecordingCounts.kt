/*
 * Holds per-mode recording counts; forMode returns total for unknown modes.
 */
package app.talsaria.mobile.native_db

data class RecordingCounts(
    val total: Int,
    val shipping: Int,
    val returns: Int,
) {
    fun forMode(mode: String): Int = when (mode) {
        "shipping" -> shipping
        "return" -> returns
        else -> total
    }
}
