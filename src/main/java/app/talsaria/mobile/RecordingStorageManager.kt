package app.talsaria.mobile

import android.content.Context
import android.os.StatFs
import app.talsaria.mobile.storage.RecordingSpacePolicy
import java.io.File
import java.time.Instant
import org.json.JSONObject

/**
 * Checks the free space for recordings and, below the target, deletes local copies whose backup
 * the computer has verified, oldest first, until the target is reached or [isActive] turns false.
 */
class RecordingStorageManager(
    private val context: Context,
    private val store: LanBackupStateStore,
    private val isActive: () -> Boolean,
) {
    class Result(val values: Map<String, Any>)

    fun checkAndReclaim(): Result {
        var available = availableBytes()
        var deletedCount = 0
        var freedBytes = 0L
        for (job in store.jobs()) {
            if (available >= RecordingSpacePolicy.TARGET_BYTES || !isActive()) break
            if (job.optString("state") != "completed" || !job.isNull("localDeletedAt") || store.trustedCompletion(job) == null) continue
            val file = File(job.getString("filePath"))
            val length = file.length()
            val deleted = LanBackupStateStore.withJobLock {
                val current = store.readJob(job.getString("id"))
                    ?.takeIf { it.optString("generation") == job.optString("generation") } ?: return@withJobLock false
                val result = LanBackupFileCleanup.deleteExpected(
                    file,
                    current.getLong("totalBytes"),
                    current.getLong("lastModified"),
                    current.optString("contentSha256").takeIf { it.isNotEmpty() },
                )
                if (result != LanBackupFileCleanupResult.deleted) return@withJobLock false
                store.updateJob(current.getString("id"), current.getString("generation")) { row ->
                    row.put("localDeletedAt", Instant.now().toString())
                        .put("scheduledCleanupAt", JSONObject.NULL)
                        .put("waitingCleanup", false)
                        .put("cleanupReason", "手机空间不足，已清理电脑已验证的备份录像")
                    true
                }
                true
            }
            if (deleted) {
                deletedCount += 1
                freedBytes += length
                available = availableBytes()
            }
        }
        return Result(
            mapOf(
                "availableBytes" to available,
                "deletedCount" to deletedCount,
                "freedBytes" to freedBytes,
                "warning" to (available < RecordingSpacePolicy.WARNING_BYTES),
                "insufficient" to !RecordingSpacePolicy.hasRecordingHeadroom(available),
            ),
        )
    }

    private fun availableBytes(): Long = StatFs(context.filesDir.path).availableBytes
}
