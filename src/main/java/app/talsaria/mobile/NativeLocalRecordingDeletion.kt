/*
 * Deletes a finished or interrupted recording's local .mp4 file and marks its database row as
 * manually deleted, but only after a chain of ownership and state checks passes. The work runs on
 * the IO dispatcher without cancellation, inside the recording management lock and a Room
 * transaction. The backup job lock is nested inside those, so the file checks, the deletion and
 * the backup job update happen as one step. A LAN backup job for the same file, if one exists, is
 * reconciled and checked against the recording's identity and upload state, then stamped with
 * deletion details. The cleanup scheduler resumes afterwards, and the database lease and state
 * store are closed on every path.
 */
package app.talsaria.mobile

import android.content.Context

import androidx.room.withTransaction

import app.talsaria.mobile.domain.model.NativeBackupException
import app.talsaria.mobile.native_db.NativeRecordingDatabase

import java.io.File
import java.security.MessageDigest
import java.time.Instant
import java.util.Locale

import kotlin.text.Charsets

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

import org.json.JSONObject

class NativeLocalRecordingDeletion(private val context: Context) {
    suspend fun delete(recordingId: String) {
        // NonCancellable keeps a cancelled caller from stopping the work between deleting the file
        // and marking the row.
        withContext(NonCancellable + Dispatchers.IO) {
            val lease = NativeRecordingDatabase.acquire(context)
            val db = lease.database
            val backupStateStore = LanBackupStateStore(context)
            try {
                db.withRecordingManagementLock {
                    db.withTransaction {
                        val dao = db.recordingDao()
                        val row = dao.find(recordingId) ?: throw NativeBackupException("missing_record", "录像记录不存在")
                        // This returns from the transaction lambda only, so markManuallyDeleted is
                        // skipped while the scheduler call below still runs.
                        if (row.captureState == "DELETED") return@withTransaction
                        if (row.captureState !in setOf("FINISHED", "INTERRUPTED")) {
                            throw NativeBackupException("recording_active", "请先结束并保存录像")
                        }

                        // Only delete .mp4 files that live inside the app's own storage roots.
                        val file = File(row.filePath).canonicalFile
                        // Both the file and the roots are canonical paths, so the prefix test
                        // compares resolved locations, and the appended separator stops a sibling
                        // such as "files2" from matching the root "files".
                        val allowedRoots = listOf(
                            context.filesDir.canonicalFile,
                            File(context.applicationInfo.dataDir, "app_flutter").canonicalFile,
                        )
                        val inAllowedRoot = allowedRoots.any { root ->
                            file.path.startsWith(root.path + File.separator)
                        }
                        if (file.extension.lowercase(Locale.ROOT) != "mp4" || !inAllowedRoot) {
                            throw NativeBackupException("unsafe_source", "录像文件归属需要检查，未删除文件")
                        }

                        // A nonzero count of other rows using this canonical path blocks deletion,
                        // so a file shared with another recording is left in place.
                        val ownerCount = dao.otherFileOwners(file.path, recordingId)
                        if (ownerCount != 0) {
                            throw NativeBackupException("unsafe_source", "录像文件归属需要检查，未删除文件")
                        }
                        // The receipt name is the lowercase hex SHA-256 of the UTF-8 recording id,
                        // which is 64 characters, so any id maps to a fixed-length file name.
                        val receiptDigest = MessageDigest.getInstance("SHA-256")
                            .digest(recordingId.toByteArray(Charsets.UTF_8))
                            .joinToString("") { byte -> "%02x".format(byte) }
                        val pendingReceipt = File(context.filesDir, "native-recording-receipts/$receiptDigest.json")
                        // Either the receipt or its .bak copy counts as a pending save that must
                        // be recovered first.
                        if (pendingReceipt.exists() || File("${pendingReceipt.path}.bak").exists()) {
                            throw NativeBackupException("receipt_pending", "录像还有待恢复的保存记录，请先返回工作台完成恢复")
                        }
                        // These values are taken before the job lock and handed to deleteExpected,
                        // whose stale result becomes changed_source.
                        val expectedLength = file.length()
                        val expectedLastModified = file.lastModified()
                        LanBackupStateStore.withJobLock {
                            val backupId = LanBackupStateStore.stableId(file.path)
                            val backupJob = backupStateStore.readJob(backupId)
                            if (backupJob != null) {
                                backupStateStore.reconcileCompletion(backupJob)
                                val sessions = backupJob.optJSONArray("sessions")
                                val session = sessions?.optJSONObject(0)
                                // The job must hold exactly one session whose id and
                                // trackingNumber match this row; zero sessions or several sessions
                                // count as a conflict.
                                val sameRecording = sessions != null && sessions.length() == 1 &&
                                    session?.optString("id") == recordingId &&
                                    session.optString("trackingNumber") == row.trackingNumber
                                if (!sameRecording) {
                                    throw NativeBackupException("backup_conflict", "备份任务与录像身份不一致，未删除文件")
                                }
                                // The upload check comes after reconcileCompletion, so it reads
                                // the job after reconciliation.
                                if (backupJob.optString("state") == "uploading") {
                                    throw NativeBackupException("upload_active", "录像正在上传，请等待上传结束后再删除")
                                }
                            }
                            when (LanBackupFileCleanup.deleteExpected(
                                file,
                                expectedLength,
                                expectedLastModified,
                                null,
                            )) {
                                // A file that is already missing is handled like a deleted one, so
                                // the job is stamped and the row is still marked.
                                LanBackupFileCleanupResult.deleted, LanBackupFileCleanupResult.missing -> {
                                    if (backupJob != null) {
                                        // The generation read earlier is passed with the edit, and
                                        // the lambda returns true.
                                        backupStateStore.updateJob(backupId, backupJob.getString("generation")) { job ->
                                            job.put("localDeletedAt", Instant.now().toString())
                                                .put("scheduledCleanupAt", JSONObject.NULL)
                                                .put("waitingCleanup", false)
                                                .put("cleanupReason", "用户删除本机录像")
                                            // Completed and evidence_pending jobs keep their
                                            // state; any other job becomes cancelled with
                                            // failureKind source_deleted.
                                            if (job.optString("state") !in setOf("completed", "evidence_pending")) {
                                                job.put("state", "cancelled")
                                                    .put("failureKind", "source_deleted")
                                                    .put("errorMessage", "本机录像已删除，备份任务已取消")
                                            }
                                            true
                                        }
                                    }
                                }
                                LanBackupFileCleanupResult.stale -> throw NativeBackupException(
                                    "changed_source",
                                    "录像文件已变化，未删除文件",
                                )
                                LanBackupFileCleanupResult.failed -> throw NativeBackupException(
                                    "delete_failed",
                                    "录像删除失败，请重试",
                                )
                            }
                        }
                        dao.markManuallyDeleted(recordingId)
                    }
                }
                // This is reached only after the transaction returns without throwing, including
                // the already-deleted case.
                LanBackupCleanupScheduler.resumeRefreshOrScheduleNext(context, backupStateStore)
            } finally {
                lease.close()
                backupStateStore.close()
            }
        }
    }
}
