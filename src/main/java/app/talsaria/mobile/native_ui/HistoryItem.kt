/*
 * Pairs a stored recording with whether its file exists locally, deriving a list key and backed-up
 * flag.
 */
package app.talsaria.mobile.native_ui

import app.talsaria.mobile.native_db.RecordingEntity

data class HistoryItem(val local: RecordingEntity, val hasLocalFile: Boolean) {

    val key: String
        get() = "local:${local.recordingId}"

    val backedUp: Boolean
        get() = local.backupState == "VERIFIED"
}
