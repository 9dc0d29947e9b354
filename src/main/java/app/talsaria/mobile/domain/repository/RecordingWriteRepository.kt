/*
 * Declares the write steps of one recording. reserve claims the recording under a duplicate-scan
 * rule that defaults to BLOCK and reports success as a Boolean. started records the path and start
 * time. rotated closes the current segment and hands over to a new recording id. finish stores the
 * final result, and interrupted marks an abnormal end.
 */
package app.talsaria.mobile.domain.repository

import app.talsaria.mobile.domain.model.DuplicateScanRule
import app.talsaria.mobile.domain.model.RecordingArtifact

interface RecordingWriteRepository {
    suspend fun reserve(
        recording: RecordingArtifact,
        duplicateRule: DuplicateScanRule = DuplicateScanRule.BLOCK,
    ): Boolean
    suspend fun started(recordingId: String, path: String, startedAtMillis: Long)
    suspend fun rotated(
        recordingId: String,
        nextRecordingId: String,
        result: RotatedRecording,
    )

    suspend fun finish(recordingId: String, result: FinalizedRecording)
    suspend fun interrupted(recordingId: String)
}
