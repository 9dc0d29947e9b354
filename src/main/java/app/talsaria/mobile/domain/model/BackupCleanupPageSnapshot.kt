/*
 * Bundles a list of cleanup event snapshots with two revision values and a has-more flag.
 */
package app.talsaria.mobile.domain.model

data class BackupCleanupPageSnapshot(
    val latestRevision: Long,
    val nextAfterRevision: Long,
    val hasMore: Boolean,
    val events: List<BackupCleanupEventSnapshot>,
)
