package app.talsaria.mobile.native_db

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import androidx.room.withTransaction
import app.talsaria.mobile.recordingVideoCodecOrNull
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import org.json.JSONObject

class LegacyRecordingImporter(
    private val target: NativeRecordingDatabase,
) {
    // 按 id 分页读取旧库，每页在一个 Room 事务中写入；旧库数据版本在导入期间变化时中止。
    suspend fun migrate(sourceFile: File, pageSize: Int = 100): LegacyRecordingImportResult =
        withContext(Dispatchers.IO) {
            // An out-of-range pageSize throws IllegalArgumentException before the file is touched.
            require(pageSize in 1..1000)
            if (!sourceFile.exists()) {
                // A missing source file is not an error; the caller sees this through
                // sourcePresent.
                return@withContext LegacyRecordingImportResult(sourcePresent = false)
            }

            // The counters add up across all pages, one count per row.
            var imported = 0
            var unchanged = 0
            var deleted = 0
            var deferred = 0

            // use closes the source connection even when a check below throws.
            SQLiteDatabase.openDatabase(sourceFile.absolutePath, null, SQLiteDatabase.OPEN_READONLY).use { legacy ->
                if (legacy.version !in 1..5) {
                    throw LegacyRecordingImportException("不支持的旧录像数据库版本：${legacy.version}")
                }
                // table_info returns one row per column. Extra columns are allowed; the import
                // fails only when a required column is missing.
                val columns = legacy.rawQuery("PRAGMA table_info(recording_sessions)", null).use { cursor ->
                    buildSet {
                        while (cursor.moveToNext()) {
                            add(cursor.getString(cursor.getColumnIndexOrThrow("name")))
                        }
                    }
                }
                if (!columns.containsAll(REQUIRED_COLUMNS)) {
                    throw LegacyRecordingImportException("旧录像数据库缺少必要字段")
                }

                // data_version changes when another connection commits to the file, so a differing
                // later reading means the rows being paged may have shifted.
                val dataVersion = dataVersion(legacy)
                // Holds the last id of the previous page; null selects the first page.
                var cursorId: String? = null
                while (true) {
                    // Cancellation is checked between pages. Pages already committed stay in Room.
                    coroutineContext.ensureActive()
                    if (dataVersion(legacy) != dataVersion) {
                        throw LegacyRecordingImportException("旧录像数据正在变化，需要重新导入")
                    }
                    // Keyset paging uses BINARY collation in both WHERE and ORDER BY, so the
                    // comparison matches the order. For example, a page ending at "b7" is followed
                    // by a query for ids > "b7".
                    val rows = legacy.rawQuery(
                        "SELECT * FROM recording_sessions " +
                            (if (cursorId == null) "" else "WHERE id COLLATE BINARY > ? ") +
                            "ORDER BY id COLLATE BINARY LIMIT ?",
                        if (cursorId == null) arrayOf(pageSize.toString()) else arrayOf(cursorId, pageSize.toString()),
                    ).use { cursor ->
                        buildList {
                            while (cursor.moveToNext()) {
                                add(cursor.toJson())
                            }
                        }
                    }
                    if (rows.isEmpty()) break

                    // Each page's recordings and markers commit together. An exception rolls back
                    // only the current page.
                    target.withTransaction {
                        rows.forEach { row ->
                            val id = row.text("id") ?: throw LegacyRecordingImportException("旧录像记录缺少标识")
                            // The whole row serialised; comparing it to the marker's sourceJson is
                            // how source changes are detected.
                            val payload = row.toString()
                            val marker = target.legacyRecordingDao().find(id)
                            val existing = target.recordingDao().find(id)
                            val disposition = when {
                                // A recording already DELETED in Room takes precedence over every
                                // other rule and is never re-imported.
                                existing?.captureState == "DELETED" -> {
                                    deleted++
                                    DELETED
                                }
                                // Deferred rows are re-evaluated even when unchanged, because
                                // their conflicts may have cleared. Returning here skips the
                                // marker save.
                                marker?.sourceJson == payload && marker.disposition != DEFERRED -> {
                                    unchanged++
                                    return@forEach
                                }
                                row.optInt("is_deleted") != 0 -> {
                                    // The Room copy is marked deleted only if this importer wrote
                                    // it and its path and tracking number still match the source.
                                    // A record changed on the Room side is left alone.
                                    if (marker?.disposition == IMPORTED &&
                                        existing != null &&
                                        existing.filePath == File(row.optString("file_path")).canonicalPath &&
                                        existing.trackingNumber == row.text("tracking_number")
                                    ) target.recordingDao().markManuallyDeleted(id)
                                    deleted++
                                    DELETED
                                }
                                else -> {
                                    val recording = row.toRecording()
                                    val sameByPath = recording?.let { target.recordingDao().findByPath(it.filePath) }
                                    val sameByTracking = recording?.let { target.recordingDao().findByTracking(it.trackingNumber) }
                                    // Rebuilds what was imported last time from the stored JSON;
                                    // malformed JSON yields null.
                                    val previouslyImported = marker?.takeIf { marker.disposition == IMPORTED }?.let {
                                        runCatching { JSONObject(it.sourceJson).toRecording() }.getOrNull()
                                    }
                                    // True when the Room record differs from the earlier import
                                    // only in backupState and remoteRecordId. The copy overwrites
                                    // those two fields with the old values before comparing.
                                    val stableForRetry = existing != null && previouslyImported != null &&
                                        existing.copy(
                                            backupState = previouslyImported.backupState,
                                            remoteRecordId = previouslyImported.remoteRecordId,
                                        ) == previouslyImported
                                    // A row is deferred if it is invalid, if its Room copy was
                                    // edited, or if another record already owns its path or
                                    // tracking number in Room or in the source.
                                    if (recording == null ||
                                        (existing != null && !stableForRetry) ||
                                        (sameByPath != null && sameByPath.recordingId != id) ||
                                        (sameByTracking != null && sameByTracking.recordingId != id) ||
                                        hasConflictingOwner(legacy, row.getString("file_path"), recording.trackingNumber, id)
                                    ) {
                                        deferred++
                                        DEFERRED
                                    } else {
                                        // Backup state and remote id carry over only when the file
                                        // path is unchanged; a moved file resets them.
                                        val writeRecording = existing?.let {
                                            val sameFile = it.filePath == recording.filePath
                                            recording.copy(
                                                backupState = if (sameFile) it.backupState else "UNKNOWN",
                                                remoteRecordId = if (sameFile) it.remoteRecordId else null,
                                            )
                                        } ?: recording
                                        target.recordingDao().upsert(writeRecording)
                                        imported++
                                        IMPORTED
                                    }
                                }
                            }
                            // Every row except unchanged ones gets its marker rewritten, including
                            // deferred ones.
                            target.legacyRecordingDao().save(
                                LegacyRecordingRow(id, payload, disposition),
                            )
                        }
                    }
                    // The ids in this page were already checked inside the transaction, so this
                    // throw applies only if that check did not run.
                    cursorId = rows.last().text("id") ?: throw LegacyRecordingImportException("旧录像分页标识无效")
                    // A short page must be the last one, which saves one empty query.
                    if (rows.size < pageSize) break
                }
                // Catches writes made during the final page. Pages committed before this throw
                // stay in Room.
                if (dataVersion(legacy) != dataVersion) {
                    throw LegacyRecordingImportException("旧录像数据正在变化，需要重新导入")
                }
            }
            LegacyRecordingImportResult(true, imported, unchanged, deleted, deferred)
        }

    private fun dataVersion(database: SQLiteDatabase): Long =
        database.rawQuery("PRAGMA data_version", null).use { cursor ->
            check(cursor.moveToFirst())
            cursor.getLong(0)
        }

    // 退货模式只能由显式 return/退货生成；未知值一律归入发货。
    private fun JSONObject.toRecording(): RecordingEntity? {
        // Any null return below makes the caller defer the row.
        val id = text("id") ?: return null
        val path = text("file_path") ?: return null
        val tracking = text("tracking_number") ?: return null
        // Relative paths are rejected because canonicalPath would resolve them against the process
        // working directory.
        if (!File(path).isAbsolute) return null
        val startedAt = optLong("started_at", -1)
        val endedAt = optLong("ended_at", -1)
        // The -1 defaults make missing times fail. endedAt equal to startedAt is accepted.
        if (startedAt < 0 || endedAt < startedAt) return null
        // Any failure to read or parse payload_json makes the row invalid rather than aborting the
        // import.
        val payload = try {
            JSONObject(getString("payload_json"))
        } catch (e: Exception) {
            return null
        }
        // For example, " Return " trims and lowercases to "return", and "" becomes "shipping".
        val operationMode = payload.optString("operationMode").trim().lowercase().let {
            if (it in setOf("return", "退货")) "return" else "shipping"
        }
        return RecordingEntity(
            recordingId = id,
            trackingNumber = tracking,
            filePath = File(path).canonicalPath,
            startedAtMillis = startedAt,
            finishedAtMillis = endedAt,
            backupState = "UNKNOWN",
            remoteRecordId = null,
            operationMode = operationMode,
            orderInfoJson = payload.optJSONObject("orderInfo")?.toString(),
            videoCodec = payload.optString("videoCodec").recordingVideoCodecOrNull(),
            remark = payload.optString("remark").takeUnless { it == "null" }.orEmpty(),
        )
    }

    // 旧库中是否还有其他未删除记录使用相同路径或运单号。
    private fun hasConflictingOwner(database: SQLiteDatabase, path: String, tracking: String, id: String): Boolean =
        database.rawQuery(
            "SELECT 1 FROM recording_sessions WHERE (file_path = ? OR TRIM(tracking_number) = ?) " +
                "AND id <> ? AND is_deleted = 0 LIMIT 1",
            arrayOf(path, tracking, id),
        ).use(Cursor::moveToFirst)

    /**
     * Returns null for an absent key, a JSON null or blank text; "  A1 " becomes "A1".
     */
    private fun JSONObject.text(name: String): String? =
        if (isNull(name)) null else optString(name).trim().takeIf(String::isNotEmpty)

    private fun Cursor.toJson(): JSONObject {
        val result = JSONObject()
        // Every column goes into the JSON, so the payload compared against markers covers the full
        // row.
        repeat(columnCount) { index ->
            result.put(getColumnName(index), when (getType(index)) {
                // JSONObject.NULL keeps the key present, so text() and isNull treat it as null.
                Cursor.FIELD_TYPE_NULL -> JSONObject.NULL
                Cursor.FIELD_TYPE_INTEGER -> getLong(index)
                Cursor.FIELD_TYPE_FLOAT -> getDouble(index)
                Cursor.FIELD_TYPE_STRING -> getString(index)
                else -> throw LegacyRecordingImportException("旧录像数据库包含不支持的字段类型")
            })
        }
        return result
    }

    companion object {
        /**
         * These values are stored as the disposition on marker rows.
         */
        const val IMPORTED = "imported"
        const val DELETED = "deleted"
        const val DEFERRED = "deferred"
        /**
         * Only these columns are checked; the rest of the row is copied into the payload as-is.
         */
        private val REQUIRED_COLUMNS = setOf(
            "id", "file_path", "started_at", "ended_at", "tracking_number", "is_deleted", "payload_json",
        )
    }
}
