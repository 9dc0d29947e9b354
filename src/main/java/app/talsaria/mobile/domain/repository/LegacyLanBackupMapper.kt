/*
 * Turns one legacy LAN backup job in JSON into a BackupArtifact, or returns null when the job
 * cannot be mapped. The job's filePath and state are combined with fields from its single session,
 * namely the id, tracking number and start and end times. These build a RecordingArtifact, which
 * is then wrapped with a backup state and an optional remote record id.
 */
package app.talsaria.mobile.domain.repository

import app.talsaria.mobile.domain.model.BackupArtifact
import app.talsaria.mobile.domain.model.BackupState
import app.talsaria.mobile.domain.model.RecordingArtifact
import app.talsaria.mobile.domain.model.RecordingIdentity
import java.io.File
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import org.json.JSONObject

object LegacyLanBackupMapper {
    fun toBackupArtifact(job: JSONObject): BackupArtifact? {
        val filePath = job.optString("filePath").trim()
        val sessions = job.optJSONArray("sessions") ?: return null
        // Only a job with exactly one session is accepted. An empty array or two or more sessions
        // yields null.
        if (sessions.length() != 1) {
            return null
        }
        val session = sessions.optJSONObject(0) ?: return null
        val recordingId = session.optString("id").trim()
        // The keys are tried in the listed order, and the first non-blank trimmed value wins.
        // org.json's optString gives an empty string for a missing key, so that key is skipped.
        val trackingNumber = sequenceOf("trackingNumber", "trackingNo", "tracking_number")
            .map { key -> session.optString(key).trim() }
            .firstOrNull(String::isNotEmpty)
            ?: return null
        if (recordingId.isEmpty() || filePath.isEmpty()) {
            return null
        }
        val startedAt = parseTimestamp(session.optString("startedAt")) ?: return null
        val endedAt = parseTimestamp(session.optString("endedAt")) ?: return null
        // Equal start and end times pass; only an end before the start is rejected.
        if (endedAt < startedAt) {
            return null
        }
        // Matching ignores case. "completed" maps to UNKNOWN, and any other or missing state falls
        // back to PENDING.
        val state = when (job.optString("state").lowercase()) {
            "completed" -> BackupState.UNKNOWN
            "failed" -> BackupState.FAILED
            "uploading" -> BackupState.UPLOADING
            else -> BackupState.PENDING
        }
        val artifact = RecordingArtifact(
            identity = RecordingIdentity(recordingId, trackingNumber),
            file = File(filePath),
            startedAtMillis = startedAt,
            finishedAtMillis = endedAt,
        )
        // optLong yields 0 for a missing or unparseable value, so only ids above zero are kept, as
        // decimal strings.
        val remoteRecordId = job.optLong("remoteRecordId").takeIf { it > 0L }?.toString()
        return BackupArtifact(recording = artifact, state = state, remoteRecordId = remoteRecordId)
    }

    /**
     * A string with an offset is parsed first. One without an offset is read in the device's
     * default zone, and anything else gives null.
     */
    private fun parseTimestamp(value: String): Long? =
        runCatching { OffsetDateTime.parse(value).toInstant().toEpochMilli() }
            .getOrNull()
            ?: runCatching { LocalDateTime.parse(value).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli() }
                .getOrNull()
}
