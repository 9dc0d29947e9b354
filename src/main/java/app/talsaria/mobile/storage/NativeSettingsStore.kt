/*
 * Persists the native app's work settings in a private preferences file and rebuilds them into
 * `NativeWorkSettings`. All reads and writes except `cameraCapability` run on the IO dispatcher
 * under one companion-level mutex, shared by every instance. Writes use checked commits, so
 * failures surface as `NativeSettingsException`. `update` validates each key against the typed key
 * sets and `CHOICES` before writing, and `read` fills unset values from `DEFAULTS` or the first
 * allowed choice. Changes to backup-related keys, and the one-time legacy import, are signalled
 * through `backupSettingsChanges`.
 */
package app.talsaria.mobile.storage

import android.content.Context
import android.content.SharedPreferences
import app.talsaria.mobile.domain.model.CustomScanRules
import app.talsaria.mobile.domain.model.DuplicateScanRule
import app.talsaria.mobile.domain.model.ScanBaseRule
import app.talsaria.mobile.domain.model.ScanRulePreset
import app.talsaria.mobile.domain.model.ScanRuleSettings
import app.talsaria.mobile.domain.model.WorkCameraSelection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Turns a retention choice into a day count. For example, `keepForever` gives -1, `immediately`
 * gives 0 and `days15` gives 15. Any other string without a number after `days` throws
 * `NumberFormatException`.
 */
fun nativeRetentionDays(value: String): Int = when (value) {
    "keepForever" -> -1
    "immediately" -> 0
    else -> value.removePrefix("days").toInt()
}

/**
 * Work settings in shared preferences, written with commit so a failed save throws. The values
 * the Flutter app left in its preferences are taken over once, at the cutover.
 */
class NativeSettingsStore(context: Context) {
    private val appContext = context.applicationContext
    /**
     * All settings, the camera capability and the storage notice share this one preferences file.
     */
    private val preferences = appContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    /**
     * Taking the lock keeps a read from interleaving with a write that is in progress.
     */
    suspend fun load(): NativeWorkSettings = withContext(Dispatchers.IO) { lock.withLock { read() } }

    /**
     * Validates `value` for `key`, commits it and returns the freshly read settings. A wrong type
     * or an out-of-range value throws before anything is written.
     */
    suspend fun update(key: String, value: Any): NativeWorkSettings = withContext(Dispatchers.IO) {
        lock.withLock {
            val editor = preferences.edit()
            when (key) {
                in BOOLEAN_KEYS -> editor.putBoolean(key, value as? Boolean ?: invalid(key))
                in CHOICES.keys -> editor.putString(key, (value as? String)?.takeIf { it in CHOICES.getValue(key) } ?: invalid(key))
                "maxRecordingSeconds" -> editor.putInt(key, (value as? Int)?.takeIf { it >= 0 } ?: invalid(key))
                "minimumBarcodeLength", "internationalMinimumBarcodeLength" ->
                    editor.putInt(key, (value as? Int)?.takeIf { it in 8..40 } ?: invalid(key))
                "customScanRules" -> editor
                    .putString(key, customJson(value as? CustomScanRules ?: invalid(key)).toString())
                    .putString("scanRulePreset", ScanRulePreset.CUSTOM.name)
                else -> throw NativeSettingsException("未知设置项：$key")
            }
            commit(editor)
            // This emits only after the commit succeeds, so collectors that re-read will see the
            // new value.
            if (key in BACKUP_KEYS) changes.tryEmit(Unit)
            read()
        }
    }

    /**
     * Copies the Flutter app's settings once; a later run leaves the native values as they are.
     */
    suspend fun reconcileLegacyAtCutover() = withContext(Dispatchers.IO) {
        lock.withLock {
            // Once the flag is set, later calls return without reading the legacy file.
            if (preferences.getBoolean(KEY_RECONCILED, false)) return@withLock
            val legacy = appContext.getSharedPreferences(LEGACY_PREFERENCES, Context.MODE_PRIVATE).all
            val editor = preferences.edit()
            for ((name, raw) in legacy) {
                // Only keys with the legacy prefix are considered. For example, `flutter.workMode`
                // becomes `workMode`; other entries are skipped.
                val key = name.removePrefix(LEGACY_PREFIX).takeIf { name.startsWith(LEGACY_PREFIX) } ?: continue
                // A value already in the native file always wins over the legacy one.
                if (preferences.contains(key)) continue
                // Legacy values of the wrong type, or outside the allowed choices, are dropped
                // without error. Any `Number` is narrowed with `toInt`.
                when {
                    key in BOOLEAN_KEYS && raw is Boolean -> editor.putBoolean(key, raw)
                    key in CHOICES.keys && raw is String && raw in CHOICES.getValue(key) -> editor.putString(key, raw)
                    key in INT_KEYS && raw is Number -> editor.putInt(key, raw.toInt())
                }
            }
            // The flag is committed in the same commit as the copied values. If the commit fails,
            // neither is stored and the next call tries again.
            commit(editor.putBoolean(KEY_RECONCILED, true))
            changes.tryEmit(Unit)
        }
    }

    suspend fun cameraCapability(): JSONObject? = withContext(Dispatchers.IO) {
        // Returns null when nothing has been saved. A malformed stored string makes `JSONObject`
        // throw.
        preferences.getString(KEY_CAMERA_CAPABILITY, null)?.let(::JSONObject)
    }

    suspend fun saveCameraCapability(value: JSONObject) = withContext(Dispatchers.IO) {
        lock.withLock { commit(preferences.edit().putString(KEY_CAMERA_CAPABILITY, value.toString())) }
    }

    /**
     * Compare-and-set: the selection is written only while the stored one is still [expected]
     * (and, with a [baseline], the stored settings are still that baseline). A rollback passes no
     * baseline and leaves a selection that has moved on untouched.
     */
    suspend fun saveWorkCamera(
        selection: WorkCameraSelection,
        expected: WorkCameraSelection,
        baseline: NativeWorkSettings?,
    ): NativeWorkSettings = withContext(Dispatchers.IO) {
        lock.withLock {
            val current = read()
            // Either mismatch counts as a conflict: the stored camera differs from `expected`, or
            // a baseline was given and the settings have changed since.
            if (current.workCamera != expected || (baseline != null && current != baseline)) {
                // A caller with a baseline gets an error. A rollback quietly gets the current
                // settings, with nothing written.
                if (baseline != null) throw NativeSettingsException("设置已变化，请重新选择镜头")
                return@withLock current
            }
            val editor = preferences.edit().putString(KEY_CAMERA_ID, selection.cameraId)
                .putString(KEY_CAMERA_ZOOM, selection.zoomFactor.toString())
            commit(editor)
            read()
        }
    }

    suspend fun queueStorageNotice(kind: String, message: String) = withContext(Dispatchers.IO) {
        lock.withLock {
            // Only one notice is kept, so a new one replaces any notice still queued.
            commit(preferences.edit().putString(KEY_NOTICE_KIND, kind).putString(KEY_NOTICE_MESSAGE, message))
        }
    }

    /** Returns the queued notice once and clears it. */
    suspend fun takeStorageNoticeAfterWork(): String? = withContext(Dispatchers.IO) {
        lock.withLock {
            // Only the message is returned; the kind is cleared without being read.
            val message = preferences.getString(KEY_NOTICE_MESSAGE, null) ?: return@withLock null
            commit(preferences.edit().remove(KEY_NOTICE_KIND).remove(KEY_NOTICE_MESSAGE))
            message
        }
    }

    /**
     * Builds the full settings from stored values and defaults. Any parse or lookup failure, such
     * as an unknown enum name or bad JSON, is rethrown as `NativeSettingsException` with the
     * original error as its cause.
     */
    private fun read(): NativeWorkSettings = try {
        // Unset lengths default to 12 (domestic) and 8 (international).
        val domestic = preferences.getInt("minimumBarcodeLength", 12)
        val international = preferences.getInt("internationalMinimumBarcodeLength", 8)
        // With no stored custom rules, defaults are built using the domestic minimum length.
        val custom = preferences.getString("customScanRules", null)?.let { customRules(JSONObject(it)) }
            ?: CustomScanRules(minimumLength = domestic)
        NativeWorkSettings(
            recordAudioEnabled = preferences.getBoolean("recordAudioEnabled", true),
            minimumBarcodeLength = domestic,
            workMode = string("workMode"),
            operationMode = string("operationMode"),
            videoCodec = string("preferredVideoCodec"),
            recordingSpec = string("recordingSpec"),
            recordingOrientation = string("recordingOrientation"),
            lanBackupAutoEnabled = preferences.getBoolean("lanBackupAutoEnabled", true),
            maxVolumeEnabled = preferences.getBoolean("maxVolumeEnabled", true),
            unbackedRetention = string("unbackedRetention"),
            backedRetention = string("backedRetention"),
            returnUnbackedRetention = string("returnUnbackedRetention"),
            returnBackedRetention = string("returnBackedRetention"),
            maxRecordingSeconds = preferences.getInt("maxRecordingSeconds", 0),
            scanRules = ScanRuleSettings(ScanRulePreset.valueOf(string("scanRulePreset")), domestic, international, custom),
            duplicateScanRule = DuplicateScanRule.valueOf(string("duplicateScanRule")),
            externalScannerEnabled = preferences.getBoolean("externalScannerEnabled", false),
            workCamera = WorkCameraSelection(
                preferences.getString(KEY_CAMERA_ID, null),
                preferences.getString(KEY_CAMERA_ZOOM, null)?.toDouble() ?: 1.0,
            ),
        )
    } catch (error: Exception) {
        throw NativeSettingsException("设置读取失败", error)
    }

    /**
     * Resolution order is stored value, then `DEFAULTS`, then the first allowed choice. For
     * example, an unset `unbackedRetention` gives `days30`, and an unset `workMode` gives
     * `continuousScan`.
     */
    private fun string(key: String): String = preferences.getString(key, null) ?: DEFAULTS[key] ?: CHOICES.getValue(key).first()

    private fun commit(editor: SharedPreferences.Editor) {
        // `commit` writes synchronously and returns false on failure; the failure is turned into
        // an exception here.
        if (!editor.commit()) throw NativeSettingsException("设置保存失败，请重试")
    }

    /**
     * Returning `Nothing` lets this sit on the right of `?:` inside `update`.
     */
    private fun invalid(key: String): Nothing = throw NativeSettingsException("设置值无效：$key")

    /**
     * Must use the same keys that `customRules` reads back; otherwise `read` fails on the next
     * load.
     */
    private fun customJson(rules: CustomScanRules) = JSONObject()
        .put("baseRule", rules.baseRule.name)
        .put("minimumLength", rules.minimumLength)
        .put("requiredPrefixes", JSONArray(rules.requiredPrefixes))
        .put("excludedPrefixes", JSONArray(rules.excludedPrefixes))

    private fun customRules(json: JSONObject) = CustomScanRules(
        ScanBaseRule.valueOf(json.getString("baseRule")),
        json.getInt("minimumLength"),
        json.getJSONArray("requiredPrefixes").let { array -> List(array.length()) { array.getString(it) } },
        json.getJSONArray("excludedPrefixes").let { array -> List(array.length()) { array.getString(it) } },
    )

    companion object {
        private const val PREFERENCES = "native_work_settings"
        private const val LEGACY_PREFERENCES = "FlutterSharedPreferences"
        private const val LEGACY_PREFIX = "flutter."
        private const val KEY_RECONCILED = "legacyReconciled"
        private const val KEY_CAMERA_CAPABILITY = "cameraCapability"
        private const val KEY_CAMERA_ID = "workCameraId"
        private const val KEY_CAMERA_ZOOM = "workCameraZoomFactor"
        private const val KEY_NOTICE_KIND = "storageNoticeKind"
        private const val KEY_NOTICE_MESSAGE = "storageNoticeMessage"

        // Backed retention additionally allows `immediately`. Both lists also serve as `CHOICES`
        // entries.
        val unbackedRetentions = listOf("days1", "days3", "days7", "days15", "days30", "keepForever")
        val backedRetentions = listOf("immediately", "days1", "days3", "days7", "days15", "days30", "keepForever")

        private val BOOLEAN_KEYS = setOf(
            "recordAudioEnabled", "maxVolumeEnabled", "lanBackupAutoEnabled", "externalScannerEnabled",
        )
        // Used only when copying legacy values. `update` checks these keys in its own branches.
        private val INT_KEYS = setOf("maxRecordingSeconds", "minimumBarcodeLength", "internationalMinimumBarcodeLength")
        private val CHOICES = mapOf(
            "operationMode" to listOf("shipping", "return"),
            "workMode" to listOf("continuousScan", "sameCodeStop"),
            "recordingOrientation" to listOf("portrait", "landscapeLeft", "landscapeRight"),
            "recordingSpec" to listOf("hd1080p30", "smooth720p30", "uhd4k30"),
            "preferredVideoCodec" to listOf("hevc", "h264"),
            "duplicateScanRule" to DuplicateScanRule.entries.map { it.name },
            "scanRulePreset" to ScanRulePreset.entries.map { it.name },
            "unbackedRetention" to unbackedRetentions,
            "backedRetention" to backedRetentions,
            "returnUnbackedRetention" to unbackedRetentions,
            "returnBackedRetention" to backedRetentions,
        )
        /** Defaults that are not the first choice in [CHOICES]. */
        private val DEFAULTS = mapOf(
            "unbackedRetention" to "days30",
            "backedRetention" to "days7",
            "returnUnbackedRetention" to "days3",
            "returnBackedRetention" to "days1",
        )
        // A successful `update` of any of these keys emits on `changes`.
        private val BACKUP_KEYS = setOf(
            "lanBackupAutoEnabled", "unbackedRetention", "backedRetention", "returnUnbackedRetention", "returnBackedRetention",
        )
        // It lives in the companion, so every store instance in the process shares one lock.
        private val lock = Mutex()
        // With one extra buffer slot and DROP_OLDEST, `tryEmit` never fails, and pending signals
        // collapse into one.
        private val changes = MutableSharedFlow<Unit>(extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)

        /** Emits after auto backup or a retention setting changes. */
        val backupSettingsChanges: Flow<Unit> = changes.asSharedFlow()
    }
}
