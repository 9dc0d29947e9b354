/*
 * Edits a finished recording's tracking number, operation mode and remark in the local Room
 * database, and keeps any LAN backup job for that recording consistent. save first validates its
 * input. Then, under the recording-management lock and a database transaction, it checks that the
 * record exists, has stopped capturing, has no pending save receipt and will not duplicate another
 * tracking number. Inside the backup job lock, a change of identity (tracking number or mode) is
 * refused once any upload evidence or linked order exists. Otherwise the job's single session is
 * rewritten before the row is updated, and the job's cleanup is rescheduled afterwards.
 */
package app.talsaria.mobile

import android.content.Context
import androidx.room.withTransaction
import app.talsaria.mobile.domain.model.NativeBackupException
import app.talsaria.mobile.native_db.NativeRecordingDatabase
import java.io.File
import java.security.MessageDigest
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

class NativeLocalRecordingEditing(private val context: Context) {
    /**
     * NonCancellable means a cancelled caller does not interrupt the transaction and the job
     * update partway through.
     */
    suspend fun save(id: String, trackingNumber: String, mode: String, remark: String): Unit = withContext(NonCancellable + Dispatchers.IO) {
        val tracking = trackingNumber.trim()
        // The check runs on the trimmed value, so " AB1 " is stored as "AB1". Empty values, values
        // over 128 characters, and inner whitespace or control characters are rejected. Each
        // require lambda throws the domain exception itself.
        require(tracking.isNotEmpty() && tracking.length <= 128 && tracking.none { it.isWhitespace() || it.isISOControl() }) {
            throw NativeBackupException("invalid_tracking", "请输入有效的快递单号，最多 128 个字符且不能包含空格")
        }
        require(remark.length <= 2000) { throw NativeBackupException("invalid_details", "备注超过 2000 字") }
        val lease = NativeRecordingDatabase.acquire(context)
        val database = lease.database
        val backupStore = LanBackupStateStore(context)
        try {
            val affectedPath = database.withRecordingManagementLock { database.withTransaction {
                val dao = database.recordingDao()
                val record = dao.find(id) ?: throw NativeBackupException("missing_record", "录像记录不存在")
                // A mode other than shipping or return passes only when it equals the stored mode,
                // so an existing value survives a remark-only edit.
                require(mode == record.operationMode || mode in setOf("shipping", "return")) { throw NativeBackupException("invalid_details", "请选择发货或退货类型") }
                require(record.captureState in setOf("FINISHED", "INTERRUPTED")) { throw NativeBackupException("recording_active", "请先结束并保存录像") }
                if (tracking != record.trackingNumber) {
                    // This check runs only when the number changes, so re-saving the same number
                    // never matches the record itself.
                    require(dao.findUndeletedByTracking(tracking) == null) { throw NativeBackupException("duplicate_tracking", "该快递单号已对应另一条录像") }
                }
                // A pending save receipt (or its backup) for this recording blocks editing
                val receiptExists = MessageDigest.getInstance("SHA-256").digest(id.toByteArray()).joinToString("") { "%02x".format(it.toInt() and 0xff) }.let { digest ->
                    val receipt = File(context.filesDir, "native-recording-receipts/$digest.json")
                    receipt.exists() || File(receipt.path + ".bak").exists()
                }
                require(!receiptExists) { throw NativeBackupException("receipt_pending", "录像还有待恢复的保存记录，请先返回工作台完成恢复") }
                LanBackupStateStore.withJobLock {
                    val identityChanged = tracking != record.trackingNumber || mode != record.operationMode
                    val canonicalPath = File(record.filePath).canonicalPath
                    val backupJob = backupStore.readJob(LanBackupStateStore.stableId(canonicalPath))
                    if (identityChanged) {
                        // Any one sign that an upload started or finished locks the identity: the
                        // record's state or remote id, the job's state, a completion entry, or a
                        // non-zero uploaded byte count or remote id in the job.
                        val remoteEvidenceStarted = record.backupState in setOf("VERIFIED", "UPLOADING") || record.remoteRecordId != null
                            || backupJob?.optString("state") in setOf("uploading", "completed", "evidence_pending")
                            || backupStore.completionForSession(id) != null
                            || (backupJob?.optLong("uploadedBytes") ?: 0L) > 0L
                            || (backupJob?.optLong("remoteRecordId") ?: 0L) > 0L
                        if (remoteEvidenceStarted) throw NativeBackupException("backup_identity_locked", "录像已上传或正在上传，只能修改备注，以保留电脑备份对应关系")
                        if (!record.orderInfoJson.isNullOrBlank() && tracking != record.trackingNumber) {
                            throw NativeBackupException("order_identity_locked", "录像已关联订单，不能修改快递单号")
                        }
                        backupJob?.let { job ->
                            val sessions = job.optJSONArray("sessions")
                            val session = sessions?.optJSONObject(0)
                            // The job must hold exactly one session that carries this recording's
                            // id and its old tracking number before that session is rewritten.
                            if (sessions?.length() != 1 || session?.optString("id") != id || session.optString("trackingNumber") != record.trackingNumber) {
                                throw NativeBackupException("backup_conflict", "备份任务与录像身份不一致，请先检查备份状态")
                            }
                            backupStore.updateJob(job.getString("id"), job.getString("generation")) { current ->
                                session.put("trackingNumber", tracking).put("mode", mode)
                                // The job's generation is replaced with a new UUID alongside the
                                // edited session.
                                current.put("sessions", sessions).put("generation", UUID.randomUUID().toString())
                                true
                            }
                        }
                        dao.updateDetails(id, tracking, mode, remark)
                        // This leaves only the job-lock block, and the transaction still yields
                        // record.filePath.
                        return@withJobLock
                    }
                    dao.updateDetails(id, tracking, mode, remark)
                }
                record.filePath
            } }
            val path = File(affectedPath).canonicalPath
            // The job is read again by the stable id of the canonical path after the transaction,
            // and nothing is rescheduled when no job exists.
            backupStore.readJob(LanBackupStateStore.stableId(path))?.let { LanBackupCleanupScheduler.reschedule(context, backupStore, it) }
        } finally { lease.close(); backupStore.close() }
    }
}
