/*
 * Keeps native recording rows and LAN backup job state in step, in both directions.
 * enqueueFinished walks finished recordings and registers, pauses or marks backup jobs for them.
 * syncChanges reads changed jobs back and writes a backup state and remote id onto each matching
 * recording through projectNativeBackup. The class's suspend operations run on the IO dispatcher
 * under one Mutex. Job edits also take the store's job lock, and per-recording work takes the
 * database's recording management lock. initialize is meant to run before the other calls, and
 * close releases the database lease and the state store.
 */
package app.talsaria.mobile

import android.content.Context
import androidx.work.WorkManager
import app.talsaria.mobile.native_db.NativeRecordingDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import java.io.File
import app.talsaria.mobile.native_db.RecordingEntity
import java.time.Instant
import org.json.JSONObject

/**
 * Holds a database lease plus state and credential stores for its whole lifetime, so close must be
 * called to release the lease and the store.
 */
internal class NativeRecordingBackupSync(context: Context) : AutoCloseable {
    internal val context = context.applicationContext
    private val databaseLease = NativeRecordingDatabase.acquire(context)
    internal val database = databaseLease.database
    internal val store = LanBackupStateStore(context)
    private val credentials = LanBackupCredentialStore(context)
    private val lock = Mutex()
    /**
     * These three fields form the syncChanges cursor: the credential last projected with, and the
     * (revision, job id) position reached so far.
     */
    private var projectedCredential: String? = null
    private var revision = 0L
    private var afterJobId = ""

    val completedRecordCount: Flow<Int>
        get() = database.recordingDao().observeFinishedCount()

    /**
     * Runs the store migrations under the job lock before any reconciliation or cleanup
     * scheduling. Later steps therefore see migrated completion facts and connection data.
     */
    suspend fun initialize() {
        withContext(Dispatchers.IO) {
            lock.withLock {
                LanBackupStateStore.withJobLock {
                    store.migrateCompletionFacts()
                    // Whenever the legacy connection migration returns a non-null value, the saved
                    // credential is cleared.
                    if (store.migrateLegacyConnection() != null) credentials.clear()
                }
                store.reconcileUnavailableJobs()
                LanBackupCleanupScheduler.resumeRefreshOrScheduleNext(context, store)
            }
        }
    }

    /**
     * Keeps the runtime preference flag and the store's upload setting in step. Turning uploads
     * off also cancels all WorkManager work tagged "lan-backup-upload".
     */
    suspend fun configureUploads(enabled: Boolean) = withContext(Dispatchers.IO) {
        lock.withLock {
            context.getSharedPreferences("lan_backup_runtime", Context.MODE_PRIVATE)
                .edit().putBoolean("auto_enabled", enabled).apply()
            store.setUploadsEnabled(enabled)
            if (!enabled) WorkManager.getInstance(context).cancelAllWorkByTag("lan-backup-upload")
        }
    }

    suspend fun schedulePending() = withContext(Dispatchers.IO) {
        lock.withLock {
            val runtime = context.getSharedPreferences("lan_backup_runtime", Context.MODE_PRIVATE)
            // Schedules only if auto upload and host foreground are both set (both default to
            // false), a connection exists and a non-blank credential is stored.
            if (runtime.getBoolean("auto_enabled", false) && runtime.getBoolean("host_foreground", false) &&
                store.connection() != null && !credentials.load().isNullOrBlank()
            ) {
                LanBackupDispatcher.schedule(context)
            }
        }
    }

    /**
     * Pages through finished recordings 100 at a time, with the last recordingId of each page as
     * the next cursor. The loop stops at the first empty page.
     */
    suspend fun enqueueFinished() = withContext(Dispatchers.IO) {
        lock.withLock {
            var cursor = ""
            while (true) {
                val page = database.recordingDao().finishedPage(cursor, 100)
                if (page.isEmpty()) break
                page.forEach { compact ->
                    database.withRecordingManagementLock {
                        // The page may be stale, so each recording is re-read under the management
                        // lock and skipped if it is gone or no longer FINISHED.
                        val current = database.recordingDao().find(compact.recordingId)
                            ?: return@withRecordingManagementLock
                        if (current.captureState != "FINISHED") return@withRecordingManagementLock
                        val source = File(current.filePath).canonicalPath
                        // Jobs are keyed by a stable id derived from the canonical file path, so
                        // different path spellings of one file map to the same job.
                        val existing = store.readJob(LanBackupStateStore.stableId(source))
                        val completionProof = store.completionForSession(current.recordingId)
                        if (completionProof != null) {
                            // With a recorded completion the job is only registered, never queued for upload.
                            if (existing == null) {
                                store.upsertJob(current.filePath, JSONArray().put(nativeBackupSession(current)))
                            }
                            return@withRecordingManagementLock
                        }
                        // A recording that already has a remote id or a verified or
                        // evidence-pending state is not queued again. Its job is moved to
                        // evidence_pending instead.
                        if (current.backupState in setOf("VERIFIED", "EVIDENCE_PENDING") || current.remoteRecordId != null) {
                            LanBackupStateStore.withJobLock {
                                // The job is re-read inside the job lock so the write works on the
                                // latest stored row, or on a new one when none exists.
                                val stored = store.readJob(LanBackupStateStore.stableId(File(current.filePath).canonicalPath))
                                val job = stored ?: store.upsertJob(
                                    current.filePath, JSONArray().put(nativeBackupSession(current))
                                ).job
                                job.put("state", "evidence_pending")
                                    .put("failureKind", "completion_evidence_pending")
                                    .put("errorMessage", "本机备份完成证据待确认，已保留录像且不会自动补传")
                                store.writeJob(job)
                            }
                            // The recording row is updated after the job lock is released, keeping
                            // its existing remote id.
                            database.recordingDao().updateBackup(
                                current.recordingId, "EVIDENCE_PENDING", current.remoteRecordId
                            )
                            return@withRecordingManagementLock
                        }
                        // A new job is created only when none exists and the source file is
                        // reported AVAILABLE.
                        if (existing == null &&
                            LanBackupSourcePolicy.inspect(File(current.filePath), -1, -1) ==
                                LanBackupSourceStatus.AVAILABLE
                        ) {
                            val queued = store.upsertJob(current.filePath, JSONArray().put(nativeBackupSession(current))).job
                            val autoEnabled = context.getSharedPreferences(
                                "lan_backup_runtime", Context.MODE_PRIVATE
                            ).getBoolean("auto_enabled", false)
                            // With auto upload off, the new job is switched to paused by an update
                            // keyed on its id and generation.
                            if (!autoEnabled) {
                                store.updateJob(queued.getString("id"), queued.getString("generation")) { row ->
                                    row.put("state", "paused"); true
                                }
                            }
                            LanBackupCleanupScheduler.reschedule(context, store, queued)
                        }
                    }
                }
                // The cursor advances even when every recording on the page was skipped, so the
                // walk always makes progress.
                cursor = page.last().recordingId
            }
        }
    }

    /**
     * Projects job changes incrementally from the (revision, job id) cursor. Passing refresh, or a
     * credential that differs from the last projected one, restarts from revision 0 and an empty
     * job id.
     */
    suspend fun syncChanges(refresh: Boolean = false) = withContext(Dispatchers.IO) {
        lock.withLock {
            if (refresh) {
                revision = 0L
                afterJobId = ""
            }
            // A changed credential forces the whole job list to be projected again.
            val credential = credentials.load()
            if (credential != projectedCredential) {
                revision = 0L
                afterJobId = ""
            }
            val deviceId = store.deviceId()
            while (true) {
                val rows = store.changedJobsPage(revision, afterJobId)
                if (rows.isEmpty()) break
                rows.forEach { row ->
                    database.withRecordingManagementLock {
                        // Jobs are matched to recordings by canonical file path. A missing or
                        // DELETED recording is skipped, but the cursor still moves past its row.
                        val recording = database.recordingDao()
                            .findByPath(File(row.optString("filePath")).canonicalPath)
                            ?.takeIf { it.captureState != "DELETED" }
                        if (recording != null) {
                            val projection = projectNativeBackup(
                                recording, row, credential, deviceId, store.trustedCompletion(row)
                            )
                            // The recording is written only when the projected state or remote id
                            // differs from what is stored.
                            if (
                                recording.backupState != projection.state ||
                                recording.remoteRecordId != projection.remoteId
                            ) {
                                database.recordingDao().updateBackup(
                                    recording.recordingId, projection.state, projection.remoteId
                                )
                            }
                        }
                    }
                    revision = row.getLong("revision")
                    afterJobId = row.getString("id")
                }
            }
            // The credential is recorded as projected only after the pages are drained, so a pass
            // that throws is redone in full on the next call.
            projectedCredential = credential
        }
    }

    override fun close() {
        databaseLease.close()
        store.close()
    }

}

/**
 * Builds the single backup session for a finished recording. requireNotNull throws when
 * finishedAtMillis is null, and require throws on a non-FINISHED state, an end before the start or
 * a blank tracking number. For example, a start of 1000 and a finish of 61000 give mediaEndMs
 * 60000. videoCodec is added only when recordingVideoCodecOrNull returns a value.
 */
internal fun nativeBackupSession(record: RecordingEntity): JSONObject {
    val finishedAt = requireNotNull(record.finishedAtMillis)
    require(
        record.captureState == "FINISHED" &&
            finishedAt >= record.startedAtMillis &&
            record.trackingNumber.isNotBlank()
    )
    return JSONObject()
        .put("id", record.recordingId)
        .put("trackingNumber", record.trackingNumber)
        .put("startedAt", Instant.ofEpochMilli(record.startedAtMillis).toString())
        .put("endedAt", Instant.ofEpochMilli(finishedAt).toString())
        .put("mediaStartMs", 0)
        .put("mediaEndMs", finishedAt - record.startedAtMillis)
        .put("mode", record.operationMode)
        .put("markers", JSONArray())
        .also { session -> recordingVideoCodecOrNull(record.videoCodec)?.let { session.put("videoCodec", it) } }
}

/**
 * Checks the job's identity against the recording, then gives a trusted completion fact priority,
 * then maps non-completed states. A completed job counts as VERIFIED only after its receipt is
 * checked.
 */
internal fun projectNativeBackup(
    record: RecordingEntity,
    job: JSONObject,
    credential: String?,
    deviceId: String,
    trustedFact: JSONObject? = null
): NativeBackupProjection {
    // A session is read only when the job has exactly one. Otherwise session is null, and the
    // null-versus-id comparison below returns UNKNOWN.
    val session = job.optJSONArray("sessions")
        ?.takeIf { it.length() == 1 }?.optJSONObject(0)
    if (
        session?.optString("id") != record.recordingId ||
        session.optString("trackingNumber") != record.trackingNumber ||
        File(job.optString("filePath")).canonicalPath != File(record.filePath).canonicalPath
    ) {
        return NativeBackupProjection("UNKNOWN")
    }
    if (trustedFact != null) {
        // The trusted fact is passed to requireSameSource with the job before its remoteRecordId
        // is used.
        BackupCompletionStore.requireSameSource(trustedFact, job)
        return NativeBackupProjection("VERIFIED", trustedFact.getLong("remoteRecordId").toString())
    }
    if (job.optString("state") != "completed") {
        // For example, both "paused" and "pending" project to PENDING, and any unlisted state
        // projects to UNKNOWN.
        val state = when (job.optString("state")) {
            "uploading" -> "UPLOADING"
            "evidence_pending" -> "EVIDENCE_PENDING"
            "failed" -> "FAILED"
            "paused", "pending" -> "PENDING"
            else -> "UNKNOWN"
        }
        return NativeBackupProjection(state)
    }
    // optString and optLong give "" and 0 for missing fields, so a job lacking them fails the
    // checks below and yields UNKNOWN.
    val digest = job.optString("contentSha256")
    val remoteRecordId = job.optLong("remoteRecordId")
    val totalBytes = job.optLong("totalBytes")
    val receipt = job.optJSONObject("verificationReceipt") ?: return NativeBackupProjection("UNKNOWN")
    if (credential.isNullOrBlank() || remoteRecordId <= 0L || totalBytes <= 0L || !digest.matches(Regex("[a-fA-F0-9]{64}"))) {
        return NativeBackupProjection("UNKNOWN")
    }
    val source = File(record.filePath)
    // Size and modification time are compared only while the source file still exists. A deleted
    // source can still project as VERIFIED.
    if (source.exists() && (source.length() != totalBytes || source.lastModified() != job.optLong("lastModified"))) {
        return NativeBackupProjection("UNKNOWN")
    }
    // The stored receipt is verified against the parsed credential, destination computer, device,
    // recording id, digest, size and remote id.
    return if (BackupRequestAuthentication.verifyPersistedReceipt(
            receipt,
            BackupRequestAuthentication.parse(credential),
            job.optString("destinationComputerId"),
            deviceId,
            record.recordingId,
            digest,
            totalBytes,
            remoteRecordId
        )
    ) NativeBackupProjection("VERIFIED", remoteRecordId.toString()) else NativeBackupProjection("UNKNOWN")
}
