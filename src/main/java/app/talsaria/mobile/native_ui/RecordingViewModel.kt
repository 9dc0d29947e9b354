/*
 * Drives one recording session at a time through reserve, start, record, split or stop, and save,
 * and publishes each step as a state model. Every user action runs as one coroutine stored in
 * operation, and the public methods refuse new work while it is active. The writer reserves a
 * record for a tracking number before the engine starts or switches files. Each file the engine
 * hands back is queued in pendingWrites and stays there until the writer accepts it, so a failed
 * save can be retried. No locks are held, so engineRunning, pendingWrites and the state are shared
 * by the caller's thread and the coroutines on the dispatcher.
 */
package app.talsaria.mobile.native_ui

import androidx.lifecycle.ViewModel
import app.talsaria.mobile.domain.model.DuplicateScanRule
import app.talsaria.mobile.domain.model.RecordingArtifact
import app.talsaria.mobile.domain.model.RecordingIdentity
import app.talsaria.mobile.domain.repository.DuplicateTrackingNumberException
import app.talsaria.mobile.domain.repository.FinalizedRecording
import app.talsaria.mobile.domain.repository.RecordingWriteRepository
import app.talsaria.mobile.domain.repository.RotatedRecording
import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * canStartRecording is checked before a start or split and again after the writer has reserved its
 * record. onFailure receives every error before it is shown, and onReleased runs once the engine
 * has been released in close.
 */
class RecordingViewModel(
    private val engine: RecordingEnginePort,
    private val writer: RecordingWriteRepository,
    dispatcher: CoroutineDispatcher = Dispatchers.Main.immediate,
    private val clock: () -> Long = System::currentTimeMillis,
    private val createId: () -> String = { UUID.randomUUID().toString() },
    private val onReleased: () -> Unit = {},
    private val canStartRecording: () -> Boolean = { true },
    private val onFailure: (Throwable) -> Unit = {},
) : ViewModel(), AutoCloseable {
    private val mutableState = MutableStateFlow(RecordingUiModel())
    val state: StateFlow<RecordingUiModel> = mutableState.asStateFlow()
    // SupervisorJob keeps one failed child from cancelling the others. The scope is cancelled only
    // at the end of close.
    private val scope = CoroutineScope(SupervisorJob() + dispatcher)
    // A non-null nextId marks the result of a split, which is saved through writer.rotated
    // together with nextPath. A null nextId is a plain stop, saved with writer.finish.
    private data class PendingWrite(
        val id: String,
        val result: FinalizedRecording,
        val nextId: String? = null,
        val nextPath: String? = null,
    )
    // Entries are saved in FIFO order and removed only after the writer call succeeds, so failed
    // saves stay here for retrySave or close.
    private val pendingWrites = ArrayDeque<PendingWrite>()
    // Holds the single in-flight action. stopAfterPending chains after it, while the other public
    // methods simply return while it is active.
    private var operation: Job? = null
    private var recordingTimeLimit: Job? = null
    private var closing = false
    // True from a successful engine start until a successful engine stop. A split leaves it true
    // because the engine keeps recording.
    private var engineRunning = false
    fun start(path: String, recordAudio: Boolean, trackingNumber: String, operationMode: String = "shipping", orderInfoJson: String? = null, maxRecordingSeconds: Int = 0, duplicateRule: DuplicateScanRule = DuplicateScanRule.BLOCK) {
        if (closing || operation?.isActive == true || mutableState.value.state != RecordingUiState.IDLE || !canStartRecording()) return
        val tracking = trackingNumber.trim()
        // The tracking number must be non-blank after trimming, and a relative path is rejected.
        if (tracking.isEmpty() || !File(path).isAbsolute) {
            mutableState.value = RecordingUiModel(
                state = RecordingUiState.ERROR,
                errorMessage = "请填写单号并指定录像目录",
            )
            return
        }
        val id = createId()
        mutableState.value = RecordingUiModel(
            state = RecordingUiState.STARTING,
            trackingNumber = tracking,
            outputPath = path,
            recordingId = id,
            operationMode = operationMode,
            orderInfoJson = orderInfoJson,
        )
        operation = scope.launch {
            // Only a reserved record is marked interrupted on failure, because a failed
            // reservation left nothing to clean up.
            var reserved = false
            try {
                val repeatedSameDay = writer.reserve(
                    RecordingArtifact(RecordingIdentity(id, tracking), File(path), clock(), null, operationMode = operationMode, orderInfoJson = orderInfoJson),
                    duplicateRule,
                )
                reserved = true
                // Closing or a permission change may happen while reserve suspends. The
                // IllegalStateException thrown here goes to the catch below, which marks the
                // reservation interrupted.
                check(!closing && canStartRecording()) { "授权或工作状态已变化，已停止开始新录像" }
                mutableState.value = mutableState.value.copy(repeatedSameDay = repeatedSameDay)
                val started = awaitStart(path, recordAudio, tracking)
                engineRunning = true
                // The limit is scheduled before writer.started, so if started throws, the engine
                // is still running and showError leaves canStop true.
                scheduleRecordingTimeLimit(id, maxRecordingSeconds)
                writer.started(id, started.path, started.startedAtMillis)
                mutableState.value = mutableState.value.copy(
                    state = RecordingUiState.RECORDING,
                    canStop = true,
                )
            } catch (error: Exception) {
                // Cancellation is rethrown so the coroutine actually ends instead of being
                // reported as an error.
                if (error is CancellationException) throw error
                if (!reserved && error is DuplicateTrackingNumberException) {
                    // A duplicate rejected during reservation resets to an idle model that carries
                    // only duplicateTrackingNumber, so the UI can prompt about the number.
                    mutableState.value = RecordingUiModel(duplicateTrackingNumber = tracking)
                    return@launch
                }
                if (reserved) markInterrupted(id)
                showError(error, "录像启动失败")
            }
        }
    }
    fun stop() {
        // stop is ignored while another action runs; stopAfterPending queues a stop behind it
        // instead.
        if (closing || operation?.isActive == true || !engineRunning) return
        operation = scope.launch { stopAndPersist() }
    }
    fun split(path: String, trackingNumber: String, operationMode: String = "shipping", orderInfoJson: String? = null, maxRecordingSeconds: Int = 0, duplicateRule: DuplicateScanRule = DuplicateScanRule.BLOCK) {
        // A split needs an active recording and an empty save queue. This keeps at most one
        // rotated entry waiting at a time.
        if (closing ||
            operation?.isActive == true ||
            !engineRunning ||
            pendingWrites.isNotEmpty() ||
            mutableState.value.state != RecordingUiState.RECORDING ||
            !canStartRecording()
        ) {
            return
        }
        val current = mutableState.value
        val currentId = current.recordingId ?: return
        val tracking = trackingNumber.trim()
        // Reusing the current tracking number is ignored rather than reported.
        if (tracking.isBlank() || tracking == current.trackingNumber || !File(path).isAbsolute) return
        val nextId = createId()
        mutableState.value = current.copy(
            state = RecordingUiState.SPLITTING,
            canStop = false,
            duplicateTrackingNumber = null,
        )
        operation = scope.launch {
            var reserved = false
            var rotated = false
            var repeatedSameDay = false
            try {
                repeatedSameDay = writer.reserve(
                    RecordingArtifact(RecordingIdentity(nextId, tracking), File(path), clock(), null, operationMode = operationMode, orderInfoJson = orderInfoJson),
                    duplicateRule,
                )
                reserved = true
                check(!closing && canStartRecording()) { "授权或工作状态已变化，已停止换单" }
                // The isActive check keeps a late engine callback from resuming a coroutine that
                // was already cancelled.
                val split = suspendCancellableCoroutine<RotatedRecording> { continuation ->
                    engine.split(path, tracking) { result ->
                        if (continuation.isActive) continuation.resumeWith(result)
                    }
                }
                // From here on the engine is writing the new file, so later errors do not restore
                // the old state or mark nextId interrupted.
                rotated = true
                mutableState.value = RecordingUiModel(
                    state = RecordingUiState.RECORDING,
                    trackingNumber = tracking,
                    outputPath = split.nextPath,
                    recordingId = nextId,
                    canStop = true,
                    operationMode = operationMode,
                    orderInfoJson = orderInfoJson,
                    repeatedSameDay = repeatedSameDay,
                )
                scheduleRecordingTimeLimit(nextId, maxRecordingSeconds)
                // The previous recording's finished file is queued with nextId, so persistPending
                // passes it to writer.rotated.
                pendingWrites.addLast(
                    PendingWrite(currentId, split.completed, nextId, split.nextPath),
                )
                persistPending()
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                if (!reserved && error is DuplicateTrackingNumberException) {
                    // On a duplicate, the current recording simply carries on and the number is
                    // reported for the UI.
                    mutableState.value = mutableState.value.copy(
                        state = RecordingUiState.RECORDING,
                        canStop = true,
                        duplicateTrackingNumber = tracking,
                    )
                    return@launch
                }
                if (reserved && !rotated) markInterrupted(nextId)
                // Before rotation the engine still records the old file, so the state taken before
                // SPLITTING is restored.
                if (!rotated) mutableState.value = current
                showError(error, "换单保存失败，当前录像仍需收尾")
            }
        }
    }
    private fun scheduleRecordingTimeLimit(recordingId: String, seconds: Int) {
        recordingTimeLimit?.cancel()
        // Zero or negative seconds disables the limit. Multiplying by 1_000L happens in Long, so
        // 600 gives 600000 ms without Int overflow.
        recordingTimeLimit = if (seconds > 0 && !closing) scope.launch {
            delay(seconds * 1_000L)
            // The id check skips the stop if a different recording is current by the time the
            // delay ends.
            stopAfterPending(recordingId)
        } else null
    }
    fun stopAfterPending() { stopAfterPending(null) }
    private fun stopAfterPending(expectedRecordingId: String?) {
        if (closing) return
        val pending = operation
        // The earlier operation is joined first. The state is then checked again, because that
        // operation may already have stopped the engine or switched recordings.
        operation = scope.launch {
            pending?.join()
            if (engineRunning && (expectedRecordingId == null || mutableState.value.recordingId == expectedRecordingId)) stopAndPersist()
        }
    }
    suspend fun awaitStoppedForCameraSearch() {
        operation?.join()
        // Throws IllegalStateException unless the engine is stopped, every save has been written
        // and the state is back to IDLE.
        check(!closing && !engineRunning && pendingWrites.isEmpty() && mutableState.value.state == RecordingUiState.IDLE) {
            "录像尚未完成收尾，请返回工作台处理后再扫码搜索"
        }
    }
    private suspend fun stopAndPersist() {
        // With no current recording id there is nothing to stop or save.
        val recordingId = mutableState.value.recordingId ?: return
        recordingTimeLimit?.cancel(); recordingTimeLimit = null
        mutableState.value = mutableState.value.copy(
            state = RecordingUiState.STOPPING,
            errorMessage = null,
            canStop = false,
            duplicateTrackingNumber = null,
        )
        try {
            val finished = awaitStop()
            engineRunning = false
            // The engine result is queued before saving, so a writer failure still leaves it here
            // for retrySave.
            pendingWrites.addLast(PendingWrite(recordingId, finished))
            persistPending()
        } catch (error: Exception) {
            if (error is CancellationException) throw error
            // Once the engine has stopped, the finish stays queued for retry, so the recording is
            // not marked interrupted.
            if (engineRunning) markInterrupted(recordingId)
            showError(error, "录像保存失败")
        }
    }
    fun retrySave() {
        if (closing || operation?.isActive == true || pendingWrites.isEmpty()) return
        operation = scope.launch {
            try { persistPending() } catch (error: Exception) {
                if (error is CancellationException) throw error
                showError(error, "录像保存失败")
            }
        }
    }
    private suspend fun persistPending() {
        var firstError: Exception? = null
        // Iterating over a copy allows removal inside the loop. Each entry is tried even after an
        // earlier one fails. With three entries where the second fails, the first and third are
        // removed and the second stays queued.
        for (pending in pendingWrites.toList()) {
            try {
                val nextId = pending.nextId
                if (nextId == null) {
                    writer.finish(pending.id, pending.result)
                } else {
                    // nextPath is set wherever nextId is set, in split, so the non-null assertion
                    // holds.
                    writer.rotated(
                        pending.id,
                        nextId,
                        RotatedRecording(
                            pending.result,
                            pending.nextPath!!,
                            pending.result.finishedAtMillis,
                        ),
                    )
                }
                pendingWrites.remove(pending)
            } catch (error: Exception) { if (error is CancellationException) throw error; if (firstError == null) firstError = error }
        }
        // The first failure is rethrown only after every entry has been tried, so later entries
        // still get saved.
        if (firstError != null) throw firstError
        // After a split the engine keeps running, so the state returns to RECORDING. After a stop
        // it resets to an empty idle model.
        mutableState.value = if (engineRunning) {
            mutableState.value.copy(
                state = RecordingUiState.RECORDING,
                errorMessage = null,
                canRetrySave = false,
                canStop = true,
            )
        } else RecordingUiModel()
    }
    private suspend fun markInterrupted(recordingId: String) {
        // A failure here is swallowed so the caller can report the original error instead.
        try {
            writer.interrupted(recordingId)
        } catch (error: Exception) {
            if (error is CancellationException) throw error
        }
    }
    private fun showError(error: Exception, fallback: String) {
        onFailure(error)
        // canRetrySave and canStop come from the live queue and engine flags, not from the
        // previous state model.
        mutableState.value = mutableState.value.copy(
            state = RecordingUiState.ERROR,
            errorMessage = error.message ?: fallback,
            canRetrySave = pendingWrites.isNotEmpty(),
            canStop = engineRunning,
        )
    }
    fun clearError() {
        // Clearing is refused while the engine runs or saves are pending, since those need stop or
        // retrySave first.
        if (closing || operation?.isActive == true || engineRunning) return
        if (pendingWrites.isEmpty() && mutableState.value.state == RecordingUiState.ERROR) mutableState.value = RecordingUiModel()
    }
    fun snapshot(): RecordingUiModel = mutableState.value
    // The update applies only while the given recording is still current, so a late update for a
    // split-off recording is dropped.
    fun orderUpdated(recordingId: String, json: String) { if (!closing && mutableState.value.recordingId == recordingId) mutableState.value = mutableState.value.copy(orderInfoJson = json) }
    private suspend fun awaitStart(path: String, audio: Boolean, tracking: String): StartedRecording =
        suspendCancellableCoroutine { continuation ->
            engine.start(path, audio, tracking) { result ->
                if (continuation.isActive) continuation.resumeWith(result)
            }
        }
    private suspend fun awaitStop(): FinalizedRecording =
        suspendCancellableCoroutine { continuation ->
            engine.stop { result -> if (continuation.isActive) continuation.resumeWith(result) }
        }
    override fun close() {
        // close is idempotent, so onCleared and an explicit close can both call it safely.
        if (closing) return
        // Setting closing blocks every public action and any new time limit, but the cleanup
        // coroutine below still runs its own stop and save.
        closing = true
        recordingTimeLimit?.cancel(); recordingTimeLimit = null
        val cleanupOperation = operation
        scope.launch {
            try {
                try {
                    // The cleanup waits for the in-flight action so it never races it on the
                    // engine.
                    cleanupOperation?.join()
                    if (engineRunning) {
                        // stopAndPersist catches its own errors, so this reaches the release in
                        // the finally block either way.
                        stopAndPersist()
                    } else if (pendingWrites.isNotEmpty()) {
                        try {
                            persistPending()
                        } catch (ignored: Exception) {
                            // Failed writes are dropped; the engine is released regardless.
                        }
                    }
                } finally {
                    // The release callback is awaited so that onReleased runs only after the
                    // engine reports it is released.
                    suspendCancellableCoroutine { continuation -> engine.release { if (continuation.isActive) continuation.resume(Unit) } }
                }
            } finally {
                onReleased()
                // Cancelling the scope last ends any remaining child, such as a time limit.
                scope.cancel()
            }
        }
    }
    override fun onCleared() {
        // close does the cleanup asynchronously on the scope, so onCleared returns before the
        // engine is released.
        close()
        super.onCleared()
    }
}
