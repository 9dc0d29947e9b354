/*
 * Room entity holding one legacy recording's source JSON and disposition, keyed uniquely by
 * recordingId.
 */
package app.talsaria.mobile.native_db

import androidx.room.Entity

@Entity(tableName = "legacy_recording_rows", primaryKeys = ["recordingId"])
data class LegacyRecordingRow(
    val recordingId: String,
    val sourceJson: String,
    val disposition: String,
)
