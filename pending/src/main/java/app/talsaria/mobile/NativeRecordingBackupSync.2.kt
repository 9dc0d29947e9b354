package app.talsaria.mobile

import app.talsaria.mobile.native_db.RecordingEntity

import java.io.File
import java.time.Instant

import org.json.JSONArray
import org.json.JSONObject

/**
 * Throws unless the recording is FINISHED, ended no earlier than it started, and has a tracking
 * number. Media times are relative to the start: start 1000, finish 4500 gives mediaEndMs 3500.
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

internal fun projectNativeBackup(
    record: RecordingEntity,
    job: JSONObject,
    credential: String?,
    deviceId: String,
    trustedFact: JSONObject? = null
): NativeBackupProjection {
    // A job with zero sessions or several sessions never matches.
    val session = job.optJSONArray("sessions")
        ?.takeIf { it.length() == 1 }?.optJSONObject(0)
    // Paths are compared in canonical form, so different spellings of the same file still match.
    if (
        session?.optString("id") != record.recordingId ||
        session?.optString("trackingNumber") != record.trackingNumber ||
        File(job.optString("filePath")).canonicalPath != File(record.filePath).canonicalPath
    ) {
        return NativeBackupProjection("UNKNOWN")
    }
    // A stored completion fact overrides the job's own state.
    if (trustedFact != null) {
        BackupCompletionStore.requireSameSource(trustedFact, job)
        return NativeBackupProjection("VERIFIED", trustedFact.getLong("remoteRecordId").toString())
    }
    if (job.optString("state") != "completed") {
        val state = when (job.optString("state")) {
            "uploading" -> "UPLOADING"
            "evidence_pending" -> "EVIDENCE_PENDING"
            "failed" -> "FAILED"
            "paused", "pending" -> "PENDING"
            else -> "UNKNOWN"
        }
        return NativeBackupProjection(state)
    }
    val digest = job.optString("contentSha256")
    val remoteRecordId = job.optLong("remoteRecordId")
    val totalBytes = job.optLong("totalBytes")
    val receipt = job.optJSONObject("verificationReceipt") ?: return NativeBackupProjection("UNKNOWN")
    // The digest must be 64 hex characters, the length of a SHA-256.
    if (credential.isNullOrBlank() || remoteRecordId <= 0L || totalBytes <= 0L || !digest.matches(Regex("[a-fA-F0-9]{64}"))) {
        return NativeBackupProjection("UNKNOWN")
    }
    val source = File(record.filePath)
    // A missing local file skips this check. A present file must match the uploaded size and
    // modification time.
    if (source.exists() && (source.length() != totalBytes || source.lastModified() != job.optLong("lastModified"))) {
        return NativeBackupProjection("UNKNOWN")
    }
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
