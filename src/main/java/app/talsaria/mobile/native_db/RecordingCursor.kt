/*
 * Immutable pair of a Long time and a String id.
 */
package app.talsaria.mobile.native_db

data class RecordingCursor(
    val time: Long,
    val id: String,
)
