/*
 * The result of a finished recording: its path, start and finish milliseconds, watermark
 * disposition and optional video codec.
 */
package app.talsaria.mobile.domain.repository

data class FinalizedRecording(
    val path: String,
    val startedAtMillis: Long,
    val finishedAtMillis: Long,
    val watermarkDisposition: String,
    val videoCodec: String? = null,
)
