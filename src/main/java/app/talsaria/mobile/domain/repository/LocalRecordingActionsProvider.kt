/*
 * Declares suspend actions to edit a local recording's tracking number, operation mode and remark,
 * or to delete it by id.
 */
package app.talsaria.mobile.domain.repository

interface LocalRecordingActionsProvider {
    suspend fun editLocalRecording(
        recordingId: String,
        trackingNumber: String,
        operationMode: String,
        remark: String,
    )

    suspend fun deleteLocalRecording(recordingId: String)
}
