/*
 * Holds one segment rotation: the finished file, the next path, and two timestamps.
 */
package app.talsaria.mobile

internal data class MuxSegmentRotation(
    val completedPath: String,
    val nextPath: String,
    val completedStartedAtMs: Long,
    val boundaryAtMs: Long,
)
