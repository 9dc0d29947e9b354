/*
 * Keeps LAN recording backups in step with settings and recording changes on a background IO
 * scope. Each trigger (revision notices, settings changes, a changed completed-record count, going
 * to the foreground, or a retry) sends to one conflated channel. A single loop coroutine does all
 * the sync work in order, so a burst of triggers collapses into one pass. Atomic flags tell the
 * next pass whether to re-enqueue finished recordings and whether to force a full refresh. Each
 * pass publishes the latest summary or an error message through state flows, and close detaches
 * the listeners and releases the sync and store once the loop has stopped.
 */
package app.talsaria.mobile

import android.content.Context
import app.talsaria.mobile.domain.model.BackupSummarySnapshot
import app.talsaria.mobile.storage.NativeSettingsStore
import app.talsaria.mobile.storage.nativeRetentionDays
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch

class NativeBackupRuntime(owner: Context) : AutoCloseable {
    private val context = owner.applicationContext
    private val sync = NativeRecordingBackupSync(context)
    private val summaryStore = LanBackupStateStore(context)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * While a pass runs, any number of sends leave at most one pending wake-up.
     */
    private val signals = Channel<Unit>(Channel.CONFLATED)
    /**
     * Both flags start true, so the first pass enqueues and refreshes fully; getAndSet in the loop
     * consumes them.
     */
    private val needsEnqueue = AtomicBoolean(true)
    private val closed = AtomicBoolean(false)
    private val needsRefresh = AtomicBoolean(true)
    private val mutableSummary = MutableStateFlow<BackupSummarySnapshot?>(null)
    private val mutableError = MutableStateFlow<String?>(null)
    val summary: StateFlow<BackupSummarySnapshot?> = mutableSummary.asStateFlow()
    val error: StateFlow<String?> = mutableError.asStateFlow()
    private val listener: (LanBackupRevisionNotifier.Notice) -> Unit = { signals.trySend(Unit) }

    init {
        LanBackupRevisionNotifier.addListener(listener)
        scope.launch { NativeSettingsStore.backupSettingsChanges.collect { refreshSettings() } }
        scope.launch {
            var initialized = false
            // Null makes the first pass always call configureUploads, whatever the setting is.
            var lastAutoEnabled: Boolean? = null
            for (signal in signals) {
                try {
                    val settings = NativeSettingsStore(context).load()
                    val autoEnabled = settings.lanBackupAutoEnabled
                    val retentionChanged = summaryStore.saveRetentionPolicies(
                        nativeRetentionDays(settings.unbackedRetention),
                        nativeRetentionDays(settings.backedRetention),
                        nativeRetentionDays(settings.returnUnbackedRetention),
                        nativeRetentionDays(settings.returnBackedRetention),
                    )
                    // On the first pass initialize runs instead of rescheduling, so a retention
                    // change seen on that pass does not reschedule cleanups.
                    when {
                        !initialized -> {
                            sync.initialize()
                            initialized = true
                        }
                        retentionChanged -> LanBackupCleanupScheduler.rescheduleAll(context, summaryStore)
                    }
                    if (lastAutoEnabled != autoEnabled) sync.configureUploads(autoEnabled)
                    lastAutoEnabled = autoEnabled
                    if (needsEnqueue.getAndSet(false)) sync.enqueueFinished()
                    sync.syncChanges(needsRefresh.getAndSet(false))
                    sync.schedulePending()
                    mutableSummary.value = summaryStore.summary()
                    mutableError.value = null
                } catch (cancelled: CancellationException) {
                    // Rethrown so that cancelling the scope ends the loop instead of being
                    // reported as an error.
                    throw cancelled
                } catch (failure: Exception) {
                    // Set again so the next signal repeats the enqueue and the full refresh;
                    // initialized stays false if initialize threw, so it runs again too.
                    needsEnqueue.set(true)
                    needsRefresh.set(true)
                    // A fixed fallback text is shown when the exception has no message.
                    mutableError.value = failure.message ?: "备份任务同步失败"
                }
            }
        }
        scope.launch {
            // Only a real change in the count wakes the loop.
            sync.completedRecordCount.distinctUntilChanged().collect {
                needsEnqueue.set(true)
                signals.trySend(Unit)
            }
        }
    }

    fun setForeground(value: Boolean) {
        // Ignored after close, so the gate is never set for a closed runtime.
        if (closed.get()) return
        NativeBackupForegroundGate.update(context, this, value)
        if (value) {
            needsRefresh.set(true)
            signals.trySend(Unit)
        }
    }

    fun retrySync() {
        needsEnqueue.set(true)
        needsRefresh.set(true)
        signals.trySend(Unit)
    }

    fun refreshSettings() {
        signals.trySend(Unit)
    }

    override fun close() {
        // Only the first call tears down; later calls return at once.
        if (!closed.compareAndSet(false, true)) return
        NativeBackupForegroundGate.update(context, this, false)
        LanBackupRevisionNotifier.removeListener(listener)
        val job = scope.coroutineContext[Job]!!
        // These run only after every child coroutine, including a pass in progress, has finished,
        // so the loop never uses a closed sync or store.
        job.invokeOnCompletion {
            sync.close()
            summaryStore.close()
        }
        job.cancel()
        // This also ends the for loop, and later trySend calls fail without throwing.
        signals.close()
    }

}
