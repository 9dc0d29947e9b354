/*
 * Describes a rotation: the finished segment, the next segment's path, and the boundary time in
 * milliseconds.
 */
package app.talsaria.mobile.domain.repository

data class RotatedRecording(
    val completed: FinalizedRecording,
    val nextPath: String,
    val boundaryAtMillis: Long,
)
