/*
 * Immutable value describing one backup job at a given revision: upload progress in bytes, file
 * and job timestamps, content hash, failure details, cleanup scheduling and destination computer.
 */
package app.talsaria.mobile.domain.model

/**
 * Callers must always pass the fields without defaults, including waitingCleanup and
 * destinationComputerId; the rest default to null.
 */
data class BackupJobSnapshot(
    val revision: Long,
    val id: String,
    val filePath: String,
    val state: String,
    val uploadedBytes: Long,
    val totalBytes: Long,
    val lastModifiedMs: Long? = null,
    val contentSha256: String? = null,
    val errorMessage: String? = null,
    val failureKind: String? = null,
    val fileCreatedAtMs: Long? = null,
    val backupCompletedAtMs: Long? = null,
    val scheduledCleanupAtMs: Long? = null,
    val localDeletedAtMs: Long? = null,
    val waitingCleanup: Boolean,
    val remoteRecordId: Long? = null,
    val destinationComputerId: String,
    val cleanupReason: String? = null,
)
