/*
 * Keeps the home screen's batch selection in Compose state and runs save-to-album or delete over
 * the selected recordings in viewModelScope. While a batch runs or album permission is pending,
 * busy is true, and the selection changes and new batches return early. The usual save path is
 * checkSelection to decide whether saving is allowed, then awaitAlbumPermission, then
 * onAlbumPermission, which starts runBatch. After each batch the revision counters increase so
 * observers can reload.
 */
package app.talsaria.mobile.native_ui

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.talsaria.mobile.access.NativeAccessProvider
import app.talsaria.mobile.domain.repository.LocalRecordingActionsProvider
import app.talsaria.mobile.native_db.NativeRecordingDatabase
import app.talsaria.mobile.native_db.RecordingFilter
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Owns batch selection and save/delete work so both cannot run together. */
class HomeSelectionViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Stays null until the first applyFilter call, so the first filter never clears the selection.
     */
    private var filter: RecordingFilter? = null

    var managing by mutableStateOf(false)
        private set
    var selectedIds by mutableStateOf(emptySet<String>())
        private set
    var progress by mutableStateOf<String?>(null)
        private set
    var notice: String? by mutableStateOf(null)

    var pendingAlbumIds by mutableStateOf(emptyList<String>())
        private set
    val busy: Boolean
        get() = progress != null || pendingAlbumIds.isNotEmpty()

    var canSaveToAlbum by mutableStateOf(false)
        private set
    var checkingSelection by mutableStateOf(false)
        private set
    var completedRevision by mutableStateOf(0)
        private set
    var deletionRevision by mutableStateOf(0)
        private set

    fun applyFilter(value: RecordingFilter) {
        // The selection is cleared only when an earlier filter is replaced by a different one and
        // no work is running.
        if (filter != null && filter != value && !busy) selectedIds = emptySet()
        filter = value
    }

    fun enter(id: String? = null) {
        if (busy) return
        managing = true
        if (id != null) selectedIds = selectedIds + id
    }

    fun exit() {
        if (busy) return
        managing = false
        selectedIds = emptySet()
    }

    fun clearSelection() {
        if (!busy) selectedIds = emptySet()
    }

    /**
     * Sets canSaveToAlbum to true only when every selected id has a FINISHED row whose file exists
     * and is not empty. An empty selection leaves it false.
     */
    suspend fun checkSelection() {
        val ids = selectedIds.toList()
        canSaveToAlbum = false
        if (ids.isEmpty()) {
            checkingSelection = false
            return
        }
        checkingSelection = true
        try {
            val ready = withContext(Dispatchers.IO) {
                val lease = NativeRecordingDatabase.acquire(getApplication())
                val database = lease.database
                try {
                    // Ids are queried in chunks of 50, so 120 ids become queries of 50, 50 and 20,
                    // and all() stops at the first failing chunk. A chunk passes only if the query
                    // returns as many rows as ids.
                    ids.chunked(50).all { chunk ->
                        ensureActive()
                        val rows = database.recordingDao().findSelected(chunk)
                        rows.size == chunk.size && rows.all {
                            it.captureState == "FINISHED" && it.filePath.isNotBlank() &&
                                File(it.filePath).let { file -> file.isFile && file.length() > 0L }
                        }
                    }
                } finally {
                    // The lease is released even when the query throws or the coroutine is
                    // cancelled.
                    lease.close()
                }
            }
            // If the selection changed during the check, the result no longer describes it and is
            // dropped.
            if (selectedIds == ids.toSet()) canSaveToAlbum = ready
        } catch (error: Exception) {
            // Cancellation is rethrown so the caller's coroutine still stops instead of reporting
            // it as a notice.
            if (error is CancellationException) throw error
            notice = error.message ?: "所选录像读取失败，请重试"
        } finally {
            checkingSelection = false
        }
    }

    fun toggle(id: String) {
        if (busy) return
        selectedIds = if (id in selectedIds) selectedIds - id else selectedIds + id
    }

    fun selectAll(ids: Set<String>) {
        if (busy) return
        selectedIds =
            if (ids.isNotEmpty() && selectedIds.containsAll(ids)) selectedIds - ids else selectedIds + ids
    }

    fun awaitAlbumPermission(ids: List<String>) {
        if (!busy) pendingAlbumIds = ids
    }

    fun onAlbumPermission(granted: Boolean) {
        val ids = pendingAlbumIds
        // The pending list is cleared before runBatch runs, because busy would still be true
        // otherwise and runBatch would return at once.
        pendingAlbumIds = emptyList()
        if (ids.isEmpty()) return
        if (granted) {
            runBatch(ids, delete = false)
        } else {
            notice = "未获得相册存储权限，录像未导出"
        }
    }

    fun runBatch(ids: List<String>, delete: Boolean) {
        if (busy || ids.isEmpty()) return
        // Duplicates are removed so the progress total and result counts describe each recording
        // once.
        val todo = ids.distinct()
        val action = if (delete) "删除" else "保存到相册"
        // Progress is set before launching, so busy is already true when this returns and a second
        // call is rejected.
        progress = "正在$action：0 / ${todo.size}"

        viewModelScope.launch {
            var done = 0
            var failed = 0
            var firstError: String? = null
            try {
                val app = getApplication<Application>()
                val access = (app as NativeAccessProvider).nativeAccess
                // Authorization is checked before the loop and again before each item. A failure
                // there ends the remaining work through the outer catch, which still reports how
                // many were done.
                check(access.verifyBeforeEntry() && access.isAuthorized()) { "授权校验未通过" }
                todo.forEachIndexed { index, id ->
                    ensureActive()
                    check(access.isAuthorized()) { "授权已失效，剩余录像未处理" }
                    progress = "正在$action：${index + 1} / ${todo.size}"
                    try {
                        if (delete) {
                            (app as LocalRecordingActionsProvider).deleteLocalRecording(id)
                        } else {
                            val recording = withContext(Dispatchers.IO) {
                                val lease = NativeRecordingDatabase.acquire(app)
                                val database = lease.database
                                try {
                                    database.recordingDao().find(id)
                                        ?.takeIf { it.captureState == "FINISHED" }
                                        ?: throw NativeVideoShareException("录像不存在或尚未完成")
                                } finally {
                                    lease.close()
                                }
                            }
                            saveNativeRecordingToAlbum(
                                app,
                                File(recording.filePath),
                                recording.trackingNumber,
                            )
                        }
                        done += 1
                        // Only handled recordings leave the selection; failed ones stay selected.
                        selectedIds = selectedIds - id
                    } catch (error: Exception) {
                        // A failure on one item is counted and the loop moves on. Only the first
                        // message is kept for the notice.
                        if (error is CancellationException) throw error
                        failed += 1
                        if (firstError == null) firstError = error.message ?: "操作失败"
                    }
                }
                // For example, 5 recordings with 1 failure report 4 done and 1 unfinished,
                // followed by the first error message.
                notice = "已$action $done 条录像" + if (failed == 0) "" else "，$failed 条未完成：$firstError"
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                notice = "已$action $done 条录像，${error.message ?: "剩余操作未完成"}"
            } finally {
                // Runs on success, failure and cancellation alike, so busy always clears and
                // observers are told to refresh.
                progress = null
                completedRevision += 1
                if (delete) deletionRevision += 1
            }
        }
    }
}

/**
 * Only recordings that finished or were interrupted can be picked for batch work.
 */
val HistoryItem.homeSelectable: Boolean
    get() = local.captureState in setOf("FINISHED", "INTERRUPTED")
