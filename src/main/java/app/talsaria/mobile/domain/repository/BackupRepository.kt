/*
 * Declares backup access: a flow of pending backup artifacts, plus suspend calls to enqueue a
 * backup or retry one by recording id.
 */
package app.talsaria.mobile.domain.repository

import app.talsaria.mobile.domain.model.BackupArtifact
import kotlinx.coroutines.flow.Flow

interface BackupRepository {
    fun observePending(): Flow<List<BackupArtifact>>
    suspend fun enqueue(backup: BackupArtifact): BackupArtifact
    suspend fun retry(recordingId: String): BackupArtifact
}
