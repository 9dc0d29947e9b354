/*
 * Keeps a paged, filtered list of recordings and the total bytes their stored files take, and
 * exposes both as StateFlows for a history screen. configure sets the filter, and refresh starts
 * watching the recordings table; each table change calls reset, which bumps a generation counter
 * and starts load. load reads the counts and one page in a single transaction and checks each file
 * on IO. It then publishes the result only if no newer reset happened meanwhile. pauseUpdates
 * holds back table-driven reloads while paused and replays them on resume, and a changed deletion
 * revision forces a reload and a fresh storage total.
 */
package app.talsaria.mobile.native_ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.room.withTransaction
import app.talsaria.mobile.native_db.NativeRecordingDatabase
import app.talsaria.mobile.native_db.RECORDING_PAGE_SIZE
import app.talsaria.mobile.native_db.RecordingCursor
import app.talsaria.mobile.native_db.RecordingFilter
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield

class HistoryViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * The lease is acquired once per view model and closed in onCleared, so the database must not
     * be used after that.
     */
    private val databaseLease = NativeRecordingDatabase.acquire(application)
    private val database = databaseLease.database
    private val dao = database.recordingDao()
    private val state = MutableStateFlow(HistoryPageState())
    internal val pageState: StateFlow<HistoryPageState> = state.asStateFlow()
    private val mutableUsedBytes = MutableStateFlow<Long?>(null)
    internal val usedBytes: StateFlow<Long?> = mutableUsedBytes.asStateFlow()
    private var observer: Job? = null
    private var loadJob: Job? = null
    private var storageJob: Job? = null
    private var configured = false
    private var active = false
    private var paused = false
    private var dirty = false
    private var filter = RecordingFilter()
    /**
     * Each reset increments this, and a load publishes rows or errors only if the value it
     * captured still matches.
     */
    private var generation = 0
    /**
     * The position after the last row shown; null means the next load starts from the first page.
     */
    private var cursor: RecordingCursor? = null
    /**
     * Remembers whether the last load was an append, so retry repeats the same kind of request.
     */
    private var retryAppend = false
    private var storageUpdatedAt = 0L
    private var deletionRevision = 0
    internal fun configure(value: RecordingFilter) {
        // An equal filter after the first configure does nothing. Only a keyword change is
        // debounced by 300 ms, while other filter changes reload at once.
        if (configured && value == filter) return
        val keywordChanged = configured && value.keyword != filter.keyword
        configured = true
        filter = value
        reset(clear = true, debounce = keywordChanged)
    }
    fun refresh() {
        active = true
        if (observer == null) {
            observer = viewModelScope.launch {
                try {
                    // Because the initial state is emitted, the collector runs once at start, so
                    // the first page loads without waiting for a table change.
                    database.invalidationTracker.createFlow("recordings", emitInitialState = true)
                        .collect {
                            // While paused, a change only marks the list dirty, and pauseUpdates
                            // reloads it on resume.
                            if (paused) dirty = true else reset(clear = false)
                        }
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    state.value = state.value.copy(
                        loading = false,
                        ready = false,
                        error = error.message ?: "录像读取失败，请重试",
                    )
                }
            }
        }
        refreshStorage()
    }
    fun stopLoading() {
        // Rows and counts are kept, and the observer is nulled so a later refresh launches a new
        // one.
        active = false
        observer?.cancel()
        observer = null
        loadJob?.cancel()
        loadJob = null
        storageJob?.cancel()
        storageJob = null
    }
    internal fun pauseUpdates(value: Boolean, completedDeletionRevision: Int = deletionRevision) {
        val wasPaused = paused
        // The default argument equals the stored revision, so a plain pause or resume is never
        // taken as a deletion. For example, stored 3 and passed 4 means a deletion finished, which
        // forces a reload and drops the cached storage size.
        val deletionFinished = completedDeletionRevision != deletionRevision
        deletionRevision = completedDeletionRevision
        paused = value
        if (deletionFinished) {
            dirty = true
            storageJob?.cancel()
            storageJob = null
            storageUpdatedAt = 0
            mutableUsedBytes.value = null
        }
        // Work runs only on a change from paused to unpaused or after a deletion, so repeated
        // resume calls do nothing.
        if (!value && (wasPaused || deletionFinished)) {
            if (dirty && active) {
                dirty = false
                reset(clear = false)
            }
            if (active) refreshStorage(force = true)
        }
    }
    private fun reset(clear: Boolean, debounce: Boolean = false) {
        loadJob?.cancel()
        generation++
        cursor = null
        retryAppend = false
        state.value =
            if (clear) {
                HistoryPageState(generation = generation)
            } else {
                state.value.copy(
                    loading = true,
                    ready = false,
                    hasMore = false,
                    error = null,
                    generation = generation,
                )
            }
        // Nothing loads until configure and refresh have both run.
        if (configured && active) load(append = false, delayMillis = if (debounce) 300L else 0L)
    }
    internal fun loadMore() {
        val value = state.value
        if (!active || paused || value.loading || !value.ready || value.error != null || !value.hasMore) return
        load(append = true)
    }
    internal fun retry() {
        if (!active || paused || state.value.loading) return
        val observerStopped = observer?.isCompleted == true
        if (observerStopped) {
            observer = null
            refresh()
            return
        }
        load(retryAppend)
    }
    private fun load(append: Boolean, delayMillis: Long = 0L) {
        loadJob?.cancel()
        val requestGeneration = generation
        val requestFilter = filter
        val requestCursor = if (append) cursor else null
        retryAppend = append
        state.value = state.value.copy(loading = true, error = null)
        loadJob = viewModelScope.launch {
            try {
                delay(delayMillis)
                val (counts, rows) = database.withTransaction {
                    val counts = if (append) {
                        // An append reuses the counts of the first page. loadMore requires ready,
                        // so they are set; if not, the exception becomes an error state.
                        requireNotNull(state.value.counts)
                    } else {
                        dao.historyCounts(requestFilter.counts())
                    }
                    counts to dao.historyPage(requestFilter.page(requestCursor))
                }
                // File checks run on IO, and ensureActive stops the loop once a newer load cancels
                // this one.
                val items = withContext(Dispatchers.IO) {
                    rows.map { row ->
                        ensureActive()
                        HistoryItem(
                            row,
                            row.filePath.isNotBlank() &&
                                File(row.filePath).run { isFile && length() > 0 },
                        )
                    }
                }
                // A newer reset has superseded this request.
                if (requestGeneration != generation) return@launch
                // An empty page keeps the previous cursor.
                cursor = rows.lastOrNull()?.let {
                    RecordingCursor(it.startedAtMillis, it.recordingId)
                } ?: requestCursor
                val merged = if (append) {
                    (state.value.rows + items).distinctBy { it.local.recordingId }
                } else {
                    items
                }
                state.value = HistoryPageState(
                    rows = merged,
                    counts = counts,
                    loading = false,
                    ready = true,
                    hasMore = rows.size == RECORDING_PAGE_SIZE &&
                        merged.size < counts.forMode(requestFilter.mode),
                    generation = generation,
                )
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // Failures of requests that a newer reset replaced are ignored.
                if (requestGeneration == generation) {
                    state.value = state.value.copy(
                        loading = false,
                        error = error.message ?: "录像读取失败，请重试",
                    )
                }
            }
        }
    }
    private fun refreshStorage(force: Boolean = false) {
        // Unless forced, a running count is left alone and a successful count less than 60 s old
        // is reused.
        if (!force && (
                storageJob?.isActive == true ||
                    System.currentTimeMillis() - storageUpdatedAt < 60_000L
                )
        ) {
            return
        }
        storageJob?.cancel()
        // A forced count shows the size as unknown until the new total arrives.
        if (force) mutableUsedBytes.value = null
        storageJob = viewModelScope.launch {
            try {
                delay(300)
                val bytes = withContext(Dispatchers.IO) {
                    var total = 0L
                    var lastId = ""
                    // Page through stored paths, continuing after the last one seen.
                    while (true) {
                        ensureActive()
                        val paths = dao.storagePaths(lastId)
                        if (paths.isEmpty()) break
                        // File.length returns 0 for a missing file, so such paths add nothing to
                        // the total.
                        paths.forEach { total += File(it).length() }
                        lastId = paths.last()
                        yield()
                    }
                    total
                }
                mutableUsedBytes.value = bytes
                // The time is stored only on success, so a failed count does not block the next
                // attempt for a minute.
                storageUpdatedAt = System.currentTimeMillis()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                mutableUsedBytes.value = null
            }
        }
    }
    override fun onCleared() {
        observer?.cancel()
        loadJob?.cancel()
        storageJob?.cancel()
        // The lease is released only after all jobs that use the database have been cancelled.
        databaseLease.close()
    }
}
