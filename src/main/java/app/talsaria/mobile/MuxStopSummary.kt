/*
 * Summary returned on stop: the output path, which may be null, and start/end times.
 */
package app.talsaria.mobile

internal data class MuxStopSummary(
    val path: String?,
    val startedAtMs: Long,
    val endedAtMs: Long,
)
