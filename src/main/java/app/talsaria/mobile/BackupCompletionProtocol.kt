package app.talsaria.mobile

import org.json.JSONObject

object BackupCompletionProtocol {
    /** The computer must return signed completion receipts for the upload it verified. */
    fun supports(capabilities: JSONObject): Boolean =
        capabilities.optString("protocol") == "mobile-backup-v2" &&
            capabilities.optJSONObject("features")?.optBoolean("completionReceipt") == true
}
