/*
 * Holds one immutable snapshot of backup state: revision numbers, device and computer identity,
 * per-state item counts, unfinished byte totals, and optional active and problem job snapshots.
 */
package app.talsaria.mobile.domain.model

/**
 * As a data class, equality and copy cover every property. Only the nullable properties default to
 * null, so callers must supply the others.
 */
data class BackupSummarySnapshot(
    val schemaVersion: Long,
    val revision: Long,
    val completedRevision: Long,
    val cleanupHighWatermark: Long,
    val deviceId: String,
    val deviceName: String,
    val baseUrl: String? = null,
    val computerId: String? = null,
    val computerName: String? = null,
    val lastConnectedAtMs: Long? = null,
    val preferredHostId: String? = null,
    val preferredHostName: String? = null,
    val totalCount: Long,
    val pendingCount: Long,
    val uploadingCount: Long,
    val pausedCount: Long,
    val completedCount: Long,
    val failedCount: Long,
    val waitingCleanupCount: Long,
    val localDeletedCount: Long,
    val unfinishedUploadedBytes: Long,
    val unfinishedTotalBytes: Long,
    val dominantFailureKind: String? = null,
    val activeJob: BackupJobSnapshot? = null,
    val problemJob: BackupJobSnapshot? = null,
)
