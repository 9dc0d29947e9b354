/*
 * Declares recording storage: a flow of recent recordings, a suspend save that returns the stored
 * artifact, and attaching a backup record to a recording id.
 */
package app.talsaria.mobile.domain.repository

import app.talsaria.mobile.domain.model.BackupArtifact
import app.talsaria.mobile.domain.model.RecordingArtifact
import kotlinx.coroutines.flow.Flow

interface RecordingRepository {
    fun observeRecent(): Flow<List<RecordingArtifact>>
    suspend fun save(recording: RecordingArtifact): RecordingArtifact
    suspend fun markBackup(recordingId: String, backup: BackupArtifact): BackupArtifact
}
