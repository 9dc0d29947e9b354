/*
 * Watches free recording space while the app is in the foreground, stops ongoing work when space
 * runs short, and exposes a banner and a post-work dialog as Compose state. setForeground starts
 * or cancels a loop that calls check every ten seconds. check runs under a mutex, inspects
 * storage, sets the banner and queues a notice in the settings store. workEnded, called after work
 * stops, takes a queued notice and shows it as the dialog until dismiss clears it.
 */
package app.talsaria.mobile.native_ui

import android.content.Context
import android.os.StatFs
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.talsaria.mobile.inspectNativeRecordingStorage
import app.talsaria.mobile.storage.NativeAppLog
import app.talsaria.mobile.storage.NativeSettingsStore
import app.talsaria.mobile.storage.RecordingSpacePolicy
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class NativeStorageCoordinator(
    context: Context, private val scope: CoroutineScope,
    private val isWorking: () -> Boolean, private val stopWork: () -> Unit,
) : AutoCloseable {
    private val context = context.applicationContext
    private val settings = NativeSettingsStore(context)
    private val checkLock = Mutex()
    var banner by mutableStateOf<String?>(null); private set
    var dialog by mutableStateOf<String?>(null); private set
    /**
     * takingNotice keeps repeated workEnded calls from launching overlapping reads while one is
     * still pending.
     */
    private var active = false; private var takingNotice = false; private var monitor: Job? = null

    fun setForeground(value: Boolean) {
        active = value
        monitor?.cancel()
        // The previous loop is cancelled first, so repeated calls with true leave only one monitor
        // running.
        monitor = if (value) scope.launch { while (isActive) { check(); delay(10_000) } } else null
    }

    suspend fun check(): Boolean {
        // The lock keeps the periodic loop and outside callers from overlapping, so banner and
        // queued notices come from one check at a time.
        return checkLock.withLock {
            try {
                // Emergency stop while working once free space drops below 2 GB.
                if (active && isWorking() && StatFs(context.filesDir.path).availableBytes < RecordingSpacePolicy.MINIMUM_BYTES) {
                    banner = "可用空间不足 2 GB，录像已停止，正在检查可清理的已备份录像"
                    stopWork()
                    settings.queueStorageNotice("stopped", "手机空间不足，录像已停止。请连接电脑完成备份或清理手机空间")
                }
                val storage = inspectNativeRecordingStorage(context)
                if (storage.insufficient || storage.deletedCount > 0) {
                    NativeAppLog.record(
                        context,
                        "storage_check insufficient=${storage.insufficient} " +
                            "deleted=${storage.deletedCount} freed=${storage.freedBytes}",
                    )
                }
                if (storage.insufficient) {
                    banner = "可用空间不足 2 GB，请先备份或清理手机空间"
                    settings.queueStorageNotice("stopped", "手机空间不足，录像已停止。请连接电脑完成备份或清理手机空间")
                    // This re-checks isWorking, so work already stopped by the emergency branch
                    // above is only stopped again if it still reports working.
                    if (active && isWorking()) stopWork()
                } else if (storage.deletedCount > 0) {
                    banner = "已清理 ${storage.deletedCount} 个电脑已验证的备份录像"
                    settings.queueStorageNotice(
                        "reclaimed",
                        "$banner，释放 ${storage.freedBytes / 1_048_576} MB 本机空间",
                    )
                } else if (!storage.warning) {
                    banner = null
                } else {
                    banner = "可用空间不足 3 GB，建议连接电脑备份"
                    // The delegated property cannot be smart-cast, hence the assertion on the
                    // value just assigned.
                    settings.queueStorageNotice("warning", banner!!)
                }
                // Returns false only when storage is insufficient or the check throws.
                !storage.insufficient
            } catch (error: Exception) {
                // Cancellation is rethrown so the monitor loop can stop; other errors become a
                // banner.
                if (error is CancellationException) throw error
                NativeAppLog.record(context, "storage_check_failed", error)
                banner = "无法检查录制空间，请稍后重试"
                false
            }
        }
    }

    fun workEnded() {
        if (active && !isWorking() && !takingNotice && dialog == null) {
            takingNotice = true
            scope.launch {
                try {
                    val queued = settings.takeStorageNoticeAfterWork()
                    // State may change while the read suspends, so the dialog is only set if still
                    // active and idle.
                    if (active && !isWorking()) dialog = queued
                } catch (error: Exception) {
                    if (error is CancellationException) throw error
                    banner = error.message ?: "存储提醒读取失败"
                } finally {
                    takingNotice = false
                }
            }
        }
    }

    fun dismiss() { dialog = null }
    /**
     * Closing cancels the monitor and marks the coordinator inactive.
     */
    override fun close() = setForeground(false)
}
