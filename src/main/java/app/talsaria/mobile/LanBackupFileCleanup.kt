/*
 * Removes a backup's local file only when it is still the exact file that was backed up, and
 * reports which case applied.
 */
package app.talsaria.mobile

import java.io.File
import java.security.MessageDigest

@Suppress("EnumEntryName")
enum class LanBackupFileCleanupResult { deleted, missing, stale, failed }

object LanBackupFileCleanup {
    /** Deletes the file only while it still has the expected size, time and (when given) SHA-256. */
    fun deleteExpected(file: File, expectedLength: Long, expectedLastModified: Long, expectedSha256: String?): LanBackupFileCleanupResult = when {
        !file.exists() -> LanBackupFileCleanupResult.missing
        // The checks run in order: a missing file comes first, and size and time are compared
        // before the costly hash. The hash compare ignores case, so upper-case hex also matches.
        file.length() != expectedLength || file.lastModified() != expectedLastModified ||
            (expectedSha256 != null && !lanBackupSha256(file).equals(expectedSha256, true)) -> LanBackupFileCleanupResult.stale
        file.delete() -> LanBackupFileCleanupResult.deleted
        else -> LanBackupFileCleanupResult.failed
    }
}

internal fun lanBackupSha256(file: File): String {
    val digest = MessageDigest.getInstance("SHA-256")
    file.inputStream().use { input ->
        val buffer = ByteArray(1 shl 16)
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            digest.update(buffer, 0, read)
        }
    }
    // Each byte becomes two lower-case hex digits, so the result is always 64 characters.
    return digest.digest().joinToString("") { "%02x".format(it) }
}
