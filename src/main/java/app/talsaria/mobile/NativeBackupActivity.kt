/*
 * Runs the backup screen behind the access gate: it builds a NativeBackupRuntime, feeds its
 * summary and error flows into NativeBackupScreen, and sends every user action through perform,
 * which runs one coroutine at a time and sets busy and canCancel around it. Pairing addresses come
 * from the launch intent, saved state or the scan result, and wait in pendingPairingAddress until
 * the activity is in the foreground, idle and has a runtime. A pairing first inspects the host,
 * then either asks before replacing the saved computer or enrolls at once. Lifecycle callbacks set
 * the runtime's foreground flag and cancel the running job, and the service is disposed only after
 * that job completes.
 */
package app.talsaria.mobile

import android.os.Bundle
import android.view.WindowManager
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.talsaria.mobile.access.NativeBackupPairingScanProvider
import app.talsaria.mobile.access.NativeProtectedActivity
import app.talsaria.mobile.feature.backup.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

class NativeBackupActivity : NativeProtectedActivity() {
    companion object {
        /**
         * Read only on a fresh create; after recreation the copy kept in saved state is used
         * instead.
         */
        const val EXTRA_PAIRING_ADDRESS = "app.talsaria.mobile.PAIRING_ADDRESS"
    }

    private lateinit var service: NativeLanBackupService

    /**
     * Null until load's perform block finishes; the screen derives ready from it, and
     * startPendingPairing waits for it.
     */
    private var runtime: NativeBackupRuntime? by mutableStateOf(null)

    private var busy by mutableStateOf(false)

    /**
     * True only while a perform job runs and before enroll reaches its save step, so cancel cannot
     * interrupt saving the connection.
     */
    private var canCancel by mutableStateOf(false)

    private var notice by mutableStateOf<String?>(null)

    /**
     * Holds at most one queued address; it is cleared just before connect starts, so each address
     * is tried once.
     */
    private var pendingPairingAddress: String? = null
    /**
     * Non-null shows the replace dialog for this host; connect sets it when a different computer
     * is saved or pending jobs point elsewhere.
     */
    private var replacement: NativeBackupHost? by mutableStateOf(null)
    private var disconnectPrompt by mutableStateOf(false)
    private var foreground = false
    /**
     * Latest job started by perform; since perform refuses to start while busy, at most one of
     * these jobs runs at a time.
     */
    private var operation: Job? = null

    private val pairingScan = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        if (result.resultCode == RESULT_OK) {
            // Only an OK result with a non-blank address replaces the pending one; a cancelled
            // scan leaves it untouched.
            result.data
                ?.getStringExtra("backup_pairing_address")
                ?.takeIf(String::isNotBlank)
                ?.let { address ->
                    pendingPairingAddress = address
                    startPendingPairing()
                }
        }
    }

    private fun startPendingPairing() {
        // Called from the scan result, onAuthorizedStart and the end of every perform, so all
        // three conditions are checked here; the address stays queued until the last one clears.
        if (!foreground || busy || runtime == null) return
        pendingPairingAddress?.let { address ->
            pendingPairingAddress = null
            perform { connect(address) }
        }
    }

    override fun onAuthorizedCreate(savedInstanceState: Bundle?) {
        // Let the window draw the system bar backgrounds instead of a translucent status bar.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        @Suppress("DEPRECATION")
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        val backgroundColor = getColor(R.color.native_backup_background)
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.light(backgroundColor, backgroundColor),
            navigationBarStyle = SystemBarStyle.light(backgroundColor, backgroundColor),
        )

        // A recreated activity restores the saved address rather than rereading the intent, so a
        // pairing that was already consumed is not repeated.
        pendingPairingAddress = if (savedInstanceState == null) {
            intent.getStringExtra(EXTRA_PAIRING_ADDRESS)
        } else {
            savedInstanceState.getString("pendingPairingAddress")
        }
        service = NativeLanBackupService(applicationContext)
        // load goes through perform, so busy stays true until the runtime exists, and perform's
        // finally block then picks up any queued address.
        load()

        setContent {
            NativeBackupTheme {
                val current = runtime
                // The flows are collected only once a runtime exists; before that the screen gets
                // null summary and error with ready false.
                val status = current?.summary?.collectAsStateWithLifecycle()?.value
                val error = current?.error?.collectAsStateWithLifecycle()?.value
                NativeBackupScreen(
                    summary = status,
                    error = error,
                    notice = notice,
                    busy = busy,
                    ready = current != null,
                    canCancel = canCancel,
                    onBack = ::finish,
                    onRefresh = { if (current == null) load() else current.retrySync() },
                    onPair = {
                        pairingScan.launch(
                            (application as NativeBackupPairingScanProvider)
                                .backupPairingScanIntent(this),
                        )
                    },
                    onDisconnect = { disconnectPrompt = true },
                    onRetry = {
                        val job = status?.problemJob
                        if (job != null) {
                            // requeueJob is a blocking service call, so it runs on IO; on success
                            // perform then calls retrySync.
                            perform {
                                withContext(Dispatchers.IO) { service.requeueJob(job.id) }
                                notice = "已重新加入备份队列"
                            }
                        }
                    },
                    onCancel = {
                        operation?.cancel()
                        notice = "已取消连接操作"
                    },
                )

                replacement?.let { host ->
                    AlertDialog(
                        onDismissRequest = { replacement = null },
                        confirmButton = {
                            TextButton(onClick = {
                                replacement = null
                                perform { enroll(host) }
                            }) { Text("替换并保留队列") }
                        },
                        dismissButton = {
                            TextButton(onClick = { replacement = null }) { Text("取消") }
                        },
                        title = { Text("替换电脑？") },
                        text = {
                            Text(
                                "连接“${host.name}”后，未完成的备份将转到这台电脑",
                            )
                        },
                    )
                }

                if (disconnectPrompt) {
                    AlertDialog(
                        onDismissRequest = { disconnectPrompt = false },
                        confirmButton = {
                            TextButton(onClick = {
                                disconnectPrompt = false
                                perform {
                                    withContext(Dispatchers.IO) { service.disconnect() }
                                    notice = "已断开电脑"
                                }
                            }) { Text("断开") }
                        },
                        dismissButton = {
                            TextButton(onClick = { disconnectPrompt = false }) { Text("取消") }
                        },
                        title = { Text("断开电脑？") },
                        text = { Text("本机仍会离线保存照片，重新配对前不会发送到电脑") },
                    )
                }
            }
        }
    }

    override fun onAuthorizedStart() {
        foreground = true
        // This may run before load finishes; load copies the foreground flag into the new runtime
        // to cover that case.
        runtime?.setForeground(true)
        startPendingPairing()
    }

    override fun onAccessRevoked() {
        foreground = false
        // Pairing in progress stops here, but enroll's save step runs as NonCancellable and still
        // completes.
        operation?.cancel()
        runtime?.setForeground(false)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString("pendingPairingAddress", pendingPairingAddress)
        super.onSaveInstanceState(outState)
    }

    override fun onStop() {
        foreground = false
        runtime?.setForeground(false)
        super.onStop()
    }

    override fun onDestroy() {
        // If the cancelled job is still unwinding, for example inside the NonCancellable save,
        // dispose waits for its completion and is posted to the UI thread.
        operation?.cancel()
        runtime?.close()
        val cancelledOperation = operation
        // service is set only in onAuthorizedCreate; if that never ran, there is nothing to
        // dispose.
        if (!::service.isInitialized) {
            super.onDestroy()
            return
        }
        if (cancelledOperation != null && !cancelledOperation.isCompleted) {
            cancelledOperation.invokeOnCompletion { runOnUiThread { service.dispose() } }
        } else {
            service.dispose()
        }
        super.onDestroy()
    }

    private fun load() {
        perform {
            val createdRuntime = NativeBackupRuntime(applicationContext)
            // Copies the flag because onAuthorizedStart may already have run before this runtime
            // existed.
            createdRuntime.setForeground(foreground)
            runtime = createdRuntime
        }
    }

    private fun perform(action: suspend () -> Unit) {
        // A second action while one runs is dropped, not queued; only a pairing address is
        // deferred, through startPendingPairing.
        if (busy) return
        busy = true
        canCancel = true
        operation = lifecycleScope.launch {
            try {
                action()
                runtime?.retrySync()
            } catch (failure: Exception) {
                // Cancellation is rethrown so the job ends as cancelled and no failure text
                // replaces the cancel notice; other failures show their message or a fallback
                // text.
                if (failure is CancellationException) throw failure
                notice = failure.message ?: "备份操作失败"
            } finally {
                busy = false
                canCancel = false
                // Runs after every action, so an address that arrived while busy is tried as soon
                // as this job ends.
                startPendingPairing()
            }
        }
    }

    private suspend fun connect(address: String) {
        val host = NativeBackupPairing(this, service).inspect(address)
        val current = withContext(Dispatchers.IO) { service.summary() }
        // Example: saved computer A and scanned host A with no jobs aimed elsewhere leads to
        // enroll at once; scanned host B, or host A with jobs for another destination, opens the
        // replace dialog; with no saved computer, enroll always runs.
        if (current.computerId != null &&
            (current.computerId != host.id ||
                withContext(Dispatchers.IO) {
                    service.hasPendingJobsOutsideDestination(host.id)
                })
        ) {
            replacement = host
            return
        }
        enroll(host)
    }

    private suspend fun enroll(host: NativeBackupHost) {
        val connection = NativeBackupPairing(this, service).requestApproval(host) { message ->
            runOnUiThread { notice = message }
        }
        // If the job was cancelled while approval was pending, it stops here before anything is
        // saved.
        currentCoroutineContext().ensureActive()
        canCancel = false
        notice = "正在保存电脑连接"
        // NonCancellable keeps the save running even if onAccessRevoked or onDestroy cancels the
        // job now, so it is never cut off partway.
        withContext(NonCancellable + Dispatchers.IO) {
            service.saveConnection(connection)
        }
        notice = "保存主机已允许连接"
    }
}
