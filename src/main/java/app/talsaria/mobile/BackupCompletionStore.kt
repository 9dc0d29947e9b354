package app.talsaria.mobile

import app.talsaria.mobile.domain.model.NativeBackupException
import java.io.File
import org.json.JSONObject

object BackupCompletionStore {
    /** A completion fact belongs to one recording at one file; any other job is refused. */
    fun requireSameSource(fact: JSONObject, job: JSONObject) {
        if (fact.optString("recordingId") != LanBackupStateStore.sessionId(job) ||
            File(fact.optString("filePath")).canonicalPath != File(job.optString("filePath")).canonicalPath
        ) throw NativeBackupException("completion_conflict", "备份完成记录与录像不一致")
    }
}
