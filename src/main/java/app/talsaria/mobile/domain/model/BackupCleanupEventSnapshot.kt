/*
 * Carries one file-deletion event as immutable values, tagged with a revision number and a job id.
 */
package app.talsaria.mobile.domain.model

data class BackupCleanupEventSnapshot(
    val revision: Long,
    val eventId: String,
    val jobId: String,
    val filePath: String,
    val fileSizeBytes: Long,
    val deletedAtMs: Long,
    val reason: String,
)
