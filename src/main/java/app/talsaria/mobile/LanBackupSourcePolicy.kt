/*
 * Sorts a queued recording's source file into missing, changed against the recorded size or time,
 * or available.
 */
package app.talsaria.mobile

import java.io.File

enum class LanBackupSourceStatus { AVAILABLE, MISSING, CHANGED }

object LanBackupSourcePolicy {
    /** A negative expected length or modification time is not compared. */
    fun inspect(file: File, expectedLength: Long, expectedLastModified: Long): LanBackupSourceStatus = when {
        // An empty file counts as missing, never as changed.
        !file.isFile || !file.canRead() || file.length() <= 0L -> LanBackupSourceStatus.MISSING
        (expectedLength >= 0L && file.length() != expectedLength) ||
            (expectedLastModified >= 0L && file.lastModified() != expectedLastModified) -> LanBackupSourceStatus.CHANGED
        else -> LanBackupSourceStatus.AVAILABLE
    }
}
