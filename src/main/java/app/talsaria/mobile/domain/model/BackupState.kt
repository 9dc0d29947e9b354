/*
 * Declares five backup status values; ordinals follow declaration order, from UNKNOWN first to
 * FAILED last.
 */
package app.talsaria.mobile.domain.model

enum class BackupState {
    UNKNOWN,
    PENDING,
    UPLOADING,
    VERIFIED,
    FAILED,
}
