/*
 * Room table row for one recording, holding the capture file path, start and finish times, and
 * capture, backup, mode, order and codec fields as strings.
 */
package app.talsaria.mobile.native_db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * captureState holds STARTING, RECORDING, FINISHED, INTERRUPTED or DELETED as plain strings.
 */
@Entity(tableName = "recordings")
data class RecordingEntity(
    @PrimaryKey val recordingId: String,
    val trackingNumber: String,
    val filePath: String,
    val startedAtMillis: Long,
    val finishedAtMillis: Long?,
    val backupState: String,
    val remoteRecordId: String?,
    val captureState: String = "FINISHED",
    val watermarkDisposition: String = "unknown",
    val operationMode: String = "shipping",
    val orderInfoJson: String? = null,
    val videoCodec: String? = null,
    val remark: String = "",
)
