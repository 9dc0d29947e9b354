/*
 * Pairs a recording with its backup state and an optional remote record identifier.
 */
package app.talsaria.mobile.domain.model

data class BackupArtifact(
    val recording: RecordingArtifact,
    val state: BackupState,
    val remoteRecordId: String?,
)
