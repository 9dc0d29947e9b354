/*
 * Loads the activity's recording and pairs it with its file's current byte size, rejecting missing
 * or DELETED records through error().
 */
package app.talsaria.mobile.native_ui

import app.talsaria.mobile.native_db.NativeRecordingDatabase
import app.talsaria.mobile.native_db.RecordingEntity
import java.io.File

internal suspend fun NativeRecordingDetailsActivity.loadRecordWithSize(): Pair<RecordingEntity, Long?> {
    val lease = NativeRecordingDatabase.acquire(this)
    val database = lease.database
    try {
        val record = database.recordingDao().find(recordingId)
        if (record == null || record.captureState == "DELETED") {
            error("录像记录不存在或已删除")
        }
        // The size is null when the path is not an existing regular file.
        return record to File(record.filePath).takeIf(File::isFile)?.length()
    } finally {
        // Closes the lease even when error() throws.
        lease.close()
    }
}
