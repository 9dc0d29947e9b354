/*
 * Pairs backup job snapshots with a list of missing paths under one revision number.
 */
package app.talsaria.mobile.domain.model

data class BackupJobsByPathsSnapshot(
    val revision: Long,
    val jobs: List<BackupJobSnapshot>,
    val missingPaths: List<String>,
)
