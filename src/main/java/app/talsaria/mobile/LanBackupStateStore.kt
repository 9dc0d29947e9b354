/*
 * Keeps the backup queue in a local SQLite database. writeJob is the one path that raises the
 * stored revision counter, replaces the job row, records a completion fact for verified completed
 * jobs and then notifies LanBackupRevisionNotifier. upsertJob and the reconcile, migrate and
 * upload-toggle methods all write through it, so each change gets a new revision. Readers page
 * through changes by (revision, id), and summary folds all jobs into one snapshot. The job lock
 * can be taken again by the thread that holds it, so writers can call one another.
 */
package app.talsaria.mobile

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.os.Build
import app.talsaria.mobile.domain.model.BackupJobSnapshot
import app.talsaria.mobile.domain.model.BackupSummarySnapshot
import java.io.File
import java.security.MessageDigest
import java.time.Instant
import java.util.UUID
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import org.json.JSONArray
import org.json.JSONObject

/**
 * The phone's backup queue: one JSON row per recording file (keyed by [stableId]), each write
 * stamped with a new revision; the verified completion facts by recording id; and the device id,
 * the paired computer and the retention policies. Every write runs under [withJobLock].
 */
class LanBackupStateStore(context: Context) : AutoCloseable {
    /**
     * Holds the job exactly as writeJob stored it, with its new revision filled in.
     */
    class Upsert(val job: JSONObject)

    private val context = context.applicationContext
    private val helper = object : SQLiteOpenHelper(this.context, "lan_backup_state.db", null, SCHEMA_VERSION) {
        override fun onCreate(db: SQLiteDatabase) {
            // The id is the stableId of the file path, and the job column holds the whole JSON.
            // The revision is copied out of the JSON into its own column so rows can be ordered
            // and filtered by it.
            db.execSQL("CREATE TABLE jobs (id TEXT PRIMARY KEY, revision INTEGER NOT NULL, job TEXT NOT NULL)")
            // Serves the ordering and the (revision, id) filter used by changedJobsPage.
            db.execSQL("CREATE INDEX jobs_revision ON jobs (revision, id)")
            // Keyed by recording id, so each recording has one fact, and a later fact replaces the
            // earlier one.
            db.execSQL("CREATE TABLE completions (recordingId TEXT PRIMARY KEY, fact TEXT NOT NULL)")
            // Key-value rows: deviceId, connection, the revision counter, uploadsEnabled and
            // retention.
            db.execSQL("CREATE TABLE meta (key TEXT PRIMARY KEY, value TEXT NOT NULL)")
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit
    }
    /**
     * The database is opened once, when the store is built.
     */
    private val db: SQLiteDatabase = withJobLock { helper.writableDatabase }

    fun deviceId(): String = withJobLock {
        // The id is created on the first call and stored, so later calls return the same id for
        // this database. The lock keeps two first callers from creating two ids.
        meta("deviceId") ?: UUID.randomUUID().toString().also { putMeta("deviceId", it) }
    }

    /**
     * Null when no connection is saved; the read does not take the lock.
     */
    fun connection(): JSONObject? = meta("connection")?.let(::JSONObject)

    /**
     * Passing null deletes the stored connection.
     */
    fun writeConnection(connection: JSONObject?) = withJobLock { putMeta("connection", connection?.toString()) }

    fun readJob(id: String): JSONObject? =
        db.rawQuery("SELECT job FROM jobs WHERE id = ?", arrayOf(id)).use { if (it.moveToFirst()) JSONObject(it.getString(0)) else null }

    /**
     * Ordered by revision, so the least recently written job comes first; summary relies on this
     * when it uses lastOrNull.
     */
    fun jobs(): List<JSONObject> = db.rawQuery("SELECT job FROM jobs ORDER BY revision", null).use { cursor ->
        buildList { while (cursor.moveToNext()) add(JSONObject(cursor.getString(0))) }
    }

    /**
     * Keyset paging with at most 100 rows per page. For example, after the last row seen, revision
     * 7 and id "c1", the next page holds revision-7 rows with ids after "c1", then rows with
     * revision 8 and above.
     */
    fun changedJobsPage(revision: Long, afterJobId: String): List<JSONObject> = db.rawQuery(
        "SELECT job FROM jobs WHERE revision > ? OR (revision = ? AND id > ?) ORDER BY revision, id LIMIT 100",
        arrayOf(revision.toString(), revision.toString(), afterJobId),
    ).use { cursor -> buildList { while (cursor.moveToNext()) add(JSONObject(cursor.getString(0))) } }

    /** A new job starts pending for the paired computer; an existing one takes the new sessions. */
    fun upsertJob(filePath: String, sessions: JSONArray): Upsert = withJobLock {
        // The path is made canonical so different spellings of one path give the same stable id.
        val file = File(filePath).canonicalFile
        // An existing job keeps its state and progress, and only filePath, sessions and generation
        // are replaced. A new job takes its size and time from the file as it is now, and its
        // destination from the current connection, if one is saved.
        val job = readJob(stableId(file.path)) ?: JSONObject()
            .put("id", stableId(file.path))
            .put("state", "pending")
            .put("uploadedBytes", 0L)
            .put("totalBytes", file.length())
            .put("lastModified", file.lastModified())
            .put("fileCreatedAt", Instant.ofEpochMilli(file.lastModified()).toString())
            .put("waitingCleanup", false)
            .put("destinationComputerId", connection()?.optString("computerId").orEmpty())
        // Every upsert gets a fresh generation, so an updateJob call still holding the previous
        // generation returns false.
        Upsert(writeJob(job.put("filePath", file.path).put("sessions", sessions).put("generation", UUID.randomUUID().toString())))
    }

    fun writeJob(job: JSONObject): JSONObject = withJobLock {
        // The transaction makes the counter bump, the job row and the completion fact commit
        // together.
        db.beginTransaction()
        try {
            // When the counter is absent it counts as 0, so the first write gets revision 1 and
            // each later write gets a higher one.
            val revision = (meta("revision")?.toLong() ?: 0L) + 1
            putMeta("revision", revision.toString())
            // The revision is also written into the caller's object, so the returned job and the
            // notice both carry it.
            job.put("revision", revision)
            db.insertWithOnConflict("jobs", null, ContentValues().apply {
                put("id", job.getString("id")); put("revision", revision); put("job", job.toString())
            }, SQLiteDatabase.CONFLICT_REPLACE)
            // A verified completion is also kept as a fact of its recording, which outlives later
            // changes to the job.
            if (job.optString("state") == "completed" && job.has("verificationReceipt")) {
                // getString, getLong and getJSONObject throw when a key is missing. The
                // transaction is then never marked successful, so neither row is kept.
                val fact = JSONObject()
                    .put("recordingId", sessionId(job))
                    .put("jobId", job.getString("id"))
                    .put("filePath", job.getString("filePath"))
                    .put("computerId", job.optString("destinationComputerId"))
                    .put("contentSha256", job.getString("contentSha256"))
                    .put("totalBytes", job.getLong("totalBytes"))
                    .put("remoteRecordId", job.getLong("remoteRecordId"))
                    .put("receipt", job.getJSONObject("verificationReceipt"))
                db.insertWithOnConflict("completions", null, ContentValues().apply {
                    put("recordingId", fact.getString("recordingId")); put("fact", fact.toString())
                }, SQLiteDatabase.CONFLICT_REPLACE)
            }
            db.setTransactionSuccessful()
        } finally {
            // Commits only when setTransactionSuccessful was reached; otherwise everything since
            // beginTransaction is rolled back.
            db.endTransaction()
        }
        // Sent after the commit, while the job lock is still held. Listeners run on the writing
        // thread.
        LanBackupRevisionNotifier.publish(LanBackupRevisionNotifier.Notice(job.getLong("revision")))
        job
    }

    /** Changes the job only while it still has [generation]; [change] returns false to keep it. */
    fun updateJob(id: String, generation: String, change: (JSONObject) -> Boolean): Boolean = withJobLock {
        // A missing job, or one whose generation has moved on since the caller read it, gives
        // false with nothing written.
        val job = readJob(id)?.takeIf { it.optString("generation") == generation } ?: return@withJobLock false
        // change edits the job in place. When it returns false, && skips the write, so true means
        // the job was written.
        change(job) && writeJob(job).let { true }
    }

    fun completionForSession(recordingId: String): JSONObject? =
        db.rawQuery("SELECT fact FROM completions WHERE recordingId = ?", arrayOf(recordingId))
            .use { if (it.moveToFirst()) JSONObject(it.getString(0)) else null }

    /**
     * Only a job with exactly one session has a session id. A job with none or several never
     * matches a fact.
     */
    fun trustedCompletion(job: JSONObject): JSONObject? = sessionId(job)?.let(::completionForSession)

    /** A job whose recording has a completion fact is brought to completed, in place. */
    fun reconcileCompletion(job: JSONObject) = withJobLock {
        val fact = trustedCompletion(job) ?: return@withJobLock
        // With no fact, or a job that is already completed, nothing is written.
        if (job.optString("state") == "completed") return@withJobLock
        BackupCompletionStore.requireSameSource(fact, job)
        // The failure fields are set to JSONObject.NULL so that snapshot's isNull checks read them
        // as null.
        writeJob(
            job.put("state", "completed")
                .put("destinationComputerId", fact.getString("computerId"))
                .put("contentSha256", fact.getString("contentSha256"))
                .put("totalBytes", fact.getLong("totalBytes"))
                .put("remoteRecordId", fact.getLong("remoteRecordId"))
                .put("verificationReceipt", fact.getJSONObject("receipt"))
                .put("failureKind", JSONObject.NULL)
                .put("errorMessage", JSONObject.NULL)
        )
    }

    /** Completed jobs without a fact get one when their receipt verifies with the stored credential. */
    fun migrateCompletionFacts() = withJobLock {
        // Without a stored, non-blank credential, nothing is migrated.
        val credential = LanBackupCredentialStore(context).load()?.takeIf { it.isNotBlank() } ?: return@withJobLock
        // writeJob records the fact because each chosen job is completed and has a receipt; each
        // such job also gets a new revision.
        jobs().filter { job ->
            job.optString("state") == "completed" && job.has("verificationReceipt") &&
                sessionId(job)?.let(::completionForSession) == null &&
                BackupRequestAuthentication.verifyPersistedReceipt(
                    job.getJSONObject("verificationReceipt"), BackupRequestAuthentication.parse(credential),
                    job.optString("destinationComputerId"), deviceId(), sessionId(job).orEmpty(),
                    job.optString("contentSha256"), job.optLong("totalBytes"), job.optLong("remoteRecordId"),
                )
        }.forEach(::writeJob)
    }

    /** A connection saved before the signed protocol (auth version 3) is dropped and returned. */
    fun migrateLegacyConnection(): JSONObject? = withJobLock {
        // A missing authVersion reads as 0, so such a connection is dropped too. Returns null when
        // nothing was saved or the saved connection is already version 3.
        connection()?.takeIf { it.optInt("authVersion") != 3 }?.also { putMeta("connection", null) }
    }

    /** Queued jobs whose file is gone or changed are cancelled. */
    fun reconcileUnavailableJobs() = withJobLock {
        // Only queued jobs not yet deleted locally are checked; uploading and completed jobs are
        // left alone.
        jobs().filter { it.optString("state") in setOf("pending", "paused", "failed") && it.isNull("localDeletedAt") }
            .forEach { job ->
                val status = LanBackupSourcePolicy.inspect(File(job.getString("filePath")), job.optLong("totalBytes", -1), job.optLong("lastModified", -1))
                if (status != LanBackupSourceStatus.AVAILABLE) {
                    writeJob(
                        job.put("state", "cancelled")
                            .put("failureKind", "source_${status.name.lowercase()}")
                            .put("errorMessage", "本机录像不可用，备份任务已取消")
                    )
                }
            }
    }

    fun setUploadsEnabled(enabled: Boolean) = withJobLock {
        putMeta("uploadsEnabled", enabled.toString())
        // Only pending and paused jobs move between each other; uploading and failed jobs keep
        // their state. Each moved job gets its own revision.
        val (from, to) = if (enabled) "paused" to "pending" else "pending" to "paused"
        jobs().filter { it.optString("state") == from }.forEach { writeJob(it.put("state", to)) }
    }

    /** Days per mode and backup state (-1 keeps forever); true when they changed. */
    fun saveRetentionPolicies(unbacked: Int, backed: Int, returnUnbacked: Int, returnBacked: Int): Boolean = withJobLock {
        val policies = JSONObject().put("unbacked", unbacked).put("backed", backed)
            .put("returnUnbacked", returnUnbacked).put("returnBacked", returnBacked)
        val old = retentionPolicies()
        // A key missing from the old policies reads as -1. For example, with nothing saved before,
        // saving all -1 counts as unchanged and nothing is stored, while any other value counts as
        // a change.
        val changed = policies.keys().asSequence().any { old.optInt(it, -1) != policies.getInt(it) }
        // refreshPending stays true until finishRetentionRefresh clears it.
        if (changed) putMeta("retention", policies.put("refreshPending", true).toString())
        changed
    }

    /**
     * An empty object when no policies were ever saved.
     */
    fun retentionPolicies(): JSONObject = meta("retention")?.let(::JSONObject) ?: JSONObject()

    fun finishRetentionRefresh() = withJobLock {
        // The policies are kept; only the flag is cleared.
        putMeta("retention", retentionPolicies().put("refreshPending", false).toString())
    }

    fun summary(): BackupSummarySnapshot {
        // The read does not take the lock, though deviceId() does, and it may create the id.
        val jobs = jobs()
        val connection = connection()
        fun count(state: String) = jobs.count { it.optString("state") == state }.toLong()
        // Failed jobs count as unfinished for the progress bytes; evidence_pending jobs do not.
        val unfinished = jobs.filter { it.optString("state") in setOf("pending", "paused", "uploading", "failed") }
        return BackupSummarySnapshot(
            schemaVersion = SCHEMA_VERSION.toLong(),
            revision = meta("revision")?.toLong() ?: 0L,
            completedRevision = jobs.filter { it.optString("state") == "completed" }.maxOfOrNull { it.getLong("revision") } ?: 0L,
            cleanupHighWatermark = jobs.filter { !it.isNull("localDeletedAt") }.maxOfOrNull { it.getLong("revision") } ?: 0L,
            deviceId = deviceId(),
            deviceName = connection?.optString("deviceName")?.takeIf(String::isNotBlank) ?: Build.MODEL.orEmpty(),
            baseUrl = connection?.optString("baseUrl"),
            computerId = connection?.optString("computerId"),
            computerName = connection?.optString("computerName"),
            lastConnectedAtMs = connection?.let { instantMs(it, "connectedAt") },
            totalCount = jobs.size.toLong(),
            pendingCount = count("pending"),
            uploadingCount = count("uploading"),
            pausedCount = count("paused"),
            completedCount = count("completed"),
            failedCount = count("failed"),
            waitingCleanupCount = jobs.count { it.optBoolean("waitingCleanup") }.toLong(),
            localDeletedCount = jobs.count { !it.isNull("localDeletedAt") }.toLong(),
            unfinishedUploadedBytes = unfinished.sumOf { it.optLong("uploadedBytes") },
            unfinishedTotalBytes = unfinished.sumOf { it.optLong("totalBytes") },
            dominantFailureKind = jobs.filter { it.optString("state") == "failed" }
                .groupingBy { it.optString("failureKind") }.eachCount().maxByOrNull { it.value }?.key,
            activeJob = jobs.lastOrNull { it.optString("state") == "uploading" }?.let(::snapshot),
            problemJob = jobs.lastOrNull { it.optString("state") in setOf("failed", "evidence_pending") }?.let(::snapshot),
        )
    }

    override fun close() = helper.close()

    /**
     * A remoteRecordId of 0 or absent, and an empty contentSha256, both become null.
     */
    private fun snapshot(job: JSONObject) = BackupJobSnapshot(
        revision = job.getLong("revision"),
        id = job.getString("id"),
        filePath = job.getString("filePath"),
        state = job.getString("state"),
        uploadedBytes = job.optLong("uploadedBytes"),
        totalBytes = job.optLong("totalBytes"),
        lastModifiedMs = job.optLong("lastModified"),
        contentSha256 = job.optString("contentSha256").takeIf(String::isNotEmpty),
        errorMessage = if (job.isNull("errorMessage")) null else job.getString("errorMessage"),
        failureKind = if (job.isNull("failureKind")) null else job.getString("failureKind"),
        fileCreatedAtMs = instantMs(job, "fileCreatedAt"),
        backupCompletedAtMs = instantMs(job, "backupCompletedAt"),
        scheduledCleanupAtMs = instantMs(job, "scheduledCleanupAt"),
        localDeletedAtMs = instantMs(job, "localDeletedAt"),
        waitingCleanup = job.optBoolean("waitingCleanup"),
        remoteRecordId = job.optLong("remoteRecordId").takeIf { it > 0L },
        destinationComputerId = job.optString("destinationComputerId"),
        cleanupReason = if (job.isNull("cleanupReason")) null else job.getString("cleanupReason"),
    )

    private fun meta(key: String): String? =
        db.rawQuery("SELECT value FROM meta WHERE key = ?", arrayOf(key)).use { if (it.moveToFirst()) it.getString(0) else null }

    /**
     * A null value deletes the key instead of storing it.
     */
    private fun putMeta(key: String, value: String?) {
        if (value == null) {
            db.delete("meta", "key = ?", arrayOf(key))
        } else {
            db.insertWithOnConflict("meta", null, ContentValues().apply { put("key", key); put("value", value) }, SQLiteDatabase.CONFLICT_REPLACE)
        }
    }

    companion object {
        private const val SCHEMA_VERSION = 1
        /**
         * A companion field, so all store instances in the process share this one lock.
         */
        private val jobLock = ReentrantLock()

        /** One lock for the whole process, held by its thread; it may be taken again inside. */
        fun <T> withJobLock(block: () -> T): T = jobLock.withLock(block)

        /** The hex SHA-256 of the canonical file path. */
        fun stableId(path: String): String = MessageDigest.getInstance("SHA-256")
            .digest(path.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }

        /**
         * Null unless the job has exactly one session.
         */
        internal fun sessionId(job: JSONObject): String? =
            job.optJSONArray("sessions")?.takeIf { it.length() == 1 }?.optJSONObject(0)?.optString("id")

        /**
         * Parses ISO-8601 text with Instant.parse. A missing or JSON-null key gives null, and text
         * in any other format throws.
         */
        internal fun instantMs(job: JSONObject, key: String): Long? =
            if (job.isNull(key)) null else Instant.parse(job.getString(key)).toEpochMilli()
    }
}
