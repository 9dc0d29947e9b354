/*
 * Loads the activity's recording from the database and accepts only records whose capture state is
 * FINISHED, throwing NativeVideoShareException otherwise.
 */
package app.talsaria.mobile.native_ui

import app.talsaria.mobile.native_db.NativeRecordingDatabase
import app.talsaria.mobile.native_db.RecordingEntity

internal suspend fun NativeRecordingDetailsActivity.loadFinishedRecording(): RecordingEntity {
    val lease = NativeRecordingDatabase.acquire(this)
    val database = lease.database
    try {
        val record = database.recordingDao().find(recordingId)
        if (record == null || record.captureState != "FINISHED") {
            throw NativeVideoShareException("录像不存在或尚未完成")
        }
        return record
    } finally {
        // Releases the database lease on every path, including the throw above.
        lease.close()
    }
}
