/*
 * Abstracts a recording engine whose start, split and stop hand back a Result through callbacks
 * instead of return values.
 */
package app.talsaria.mobile.native_ui

import app.talsaria.mobile.domain.repository.FinalizedRecording
import app.talsaria.mobile.domain.repository.RotatedRecording

interface RecordingEnginePort : AutoCloseable {
    fun start(
        path: String,
        recordAudio: Boolean,
        trackingNumber: String,
        callback: (Result<StartedRecording>) -> Unit,
    )

    fun split(
        path: String,
        trackingNumber: String,
        callback: (Result<RotatedRecording>) -> Unit,
    )

    fun stop(callback: (Result<FinalizedRecording>) -> Unit)

    fun release(onReleased: () -> Unit)

    /**
     * close releases with an empty callback, so callers cannot tell when release completes.
     */
    override fun close() = release {}
}
