/*
 * Runs the scan-and-record workbench. On create it checks permissions, builds the preview binding
 * and launches a staged startup coroutine: settings, migration, database lease, receipt replay,
 * interrupted-record recovery, then controller and view model. That coroutine ends by setting
 * startupReady, which swaps the Compose content from the preparing screen to the scan screen.
 * Barcodes arrive either as camera "barcodeFrame" events or as external-scanner key events, and
 * both paths pass state checks before recordTracking looks up the order and starts or splits a
 * recording through RecordingViewModel. Pending flags serialize asynchronous operations, and each
 * task captures workGeneration and discards its result once onStop or endScanning has advanced it.
 */
package app.talsaria.mobile.native_ui

import android.content.Intent
import android.content.res.Configuration
import android.database.sqlite.SQLiteFullException
import android.graphics.Color
import android.os.Bundle
import android.os.SystemClock
import android.view.KeyEvent
import android.view.WindowManager
import android.widget.Toast
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.lifecycle.lifecycleScope
import app.talsaria.mobile.MaxVolumeController
import app.talsaria.mobile.NativeBackupActivity
import app.talsaria.mobile.NativeBackupRuntime
import app.talsaria.mobile.OrderInfoReceiverRuntime
import app.talsaria.mobile.OrderInfoRecord
import app.talsaria.mobile.TalsaRiaApplication
import app.talsaria.mobile.WorkCameraOption
import app.talsaria.mobile.access.NativeProtectedActivity
import app.talsaria.mobile.domain.model.ExternalScannerKeyInput
import app.talsaria.mobile.domain.model.ExternalScannerParser
import app.talsaria.mobile.domain.model.WorkCameraSelection
import app.talsaria.mobile.domain.repository.UnavailableRecordingRecordException
import app.talsaria.mobile.native_db.NativeMigrationCoordinator
import app.talsaria.mobile.native_db.NativeRecordingDatabase
import app.talsaria.mobile.native_db.RoomRecordingWriter
import app.talsaria.mobile.storage.JournaledRecordingWriter
import app.talsaria.mobile.storage.NativeAppLog
import app.talsaria.mobile.storage.NativeSettingsStore
import app.talsaria.mobile.storage.NativeWorkSettings
import java.io.File
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.coroutines.resumeWithException
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * Most mutable fields are Compose state, so ScanRecordScreen recomposes whenever the activity
 * changes them; the pending flags double as mutual-exclusion guards checked by nearly every user
 * action.
 */
@OptIn(ExperimentalMaterial3Api::class)
class NativeMainActivity : NativeProtectedActivity() {
    /**
     * Created at the controller startup stage with the current foreground flag, then kept in sync
     * by onAuthorizedStart, onStop and onAccessRevoked; closed in onDestroy.
     */
    private var backupRuntime: NativeBackupRuntime? = null
    /**
     * The startup coroutine; onAccessRevoked cancels it and releaseCameraForSearch joins it so the
     * controller exists before release.
     */
    private var startupJob: Job? = null
    /**
     * Running lens switch; onAuthorizedStart joins it before reloading settings and beginScanning
     * refuses to start while it is active.
     */
    private var lensSwitchJob: Job? = null
    /**
     * Becomes true only after the view model has taken ownership of the database lease and runtime
     * gate; PreviewContent shows the scan screen only then.
     */
    private var startupReady by mutableStateOf(false)
    /**
     * Set during startup when receipt replay deferred entries; passed to the screen as the camera
     * recovery notice.
     */
    private var recoveryNotice by mutableStateOf<String?>(null)
    private var previewBinding: NativePreviewBinding? = null
    /**
     * Assigned first in onAuthorizedCreate, before any early return, so
     * hasRecordingEntryPermissions can use it; initializeIfReady still checks isInitialized.
     */
    private lateinit var permissionGate: NativeCameraPermissionGate
    internal var recordingViewModel: RecordingViewModel? = null
    /**
     * Kept so orderListener can write order updates into the recording currently in progress.
     */
    private var orderWriter: RoomRecordingWriter? = null
    private var migrationCoordinator: NativeMigrationCoordinator? = null
    private lateinit var sessionSnapshotStore: RecordingSessionSnapshotStore
    /**
     * Closed directly in onDestroy only when no view model was ever created.
     */
    private var nativeProvider: AndroidPreviewSurfaceProvider? = null
    /**
     * Set to null in onDestroy; every camera action reads it with a null check.
     */
    private var controller: NativeRecordingController? = null
    internal var storageCoordinator: NativeStorageCoordinator? = null
    private lateinit var speechQueue: NativeSpeechQueue
    /**
     * Readable by the UI, written inside the activity and by the companion helpers; cleared before
     * any camera reconfiguration and set again by the initialize, probe or lens-switch callbacks.
     */
    var cameraReady by mutableStateOf(false)
        private set
    /**
     * True from controller.initialize, probe or lens switch until its callback runs; while set,
     * lens, facing, torch and capability actions are refused.
     */
    private var cameraConfigurationPending by mutableStateOf(false)
    private var cameraError by mutableStateOf<String?>(null)
    private var cameraInfo by mutableStateOf<NativeCameraInfo?>(null)
    /**
     * Together with selectedFrontFacing, saved in onSaveInstanceState and restored in
     * onAuthorizedCreate; a null id with front facing means the default front camera.
     */
    private var selectedCameraId: String? = null
    private var selectedFrontFacing: Boolean = false
    /**
     * True between onAuthorizedStart and onStop or onAccessRevoked; asynchronous results are
     * dropped when it is false.
     */
    private var foreground by mutableStateOf(false)
    // The parser starts out interrupted until scanning is started.
    internal val externalParser = ExternalScannerParser().apply { interrupt() }
    /**
     * Starts far in the past so the first rejection is always spoken. Long.MIN_VALUE itself would
     * overflow in now - lastExternalWarning and give a negative difference; a quarter of it leaves
     * the difference near 2.3e18, well over the 1000 ms throttle.
     */
    private var lastExternalWarning = Long.MIN_VALUE / 4
    private var resumed by mutableStateOf(false)
    /**
     * Accumulates candidates across camera frames before confirming a code; reset whenever
     * scanning starts, rules change, the lens changes or a lookup fails, so stale candidates never
     * confirm.
     */
    private val barcodeFrames = NativeBarcodeFrameProcessor()
    private var scanNotice by mutableStateOf<String?>(null)
    private var scanning by mutableStateOf(false)
    /**
     * True on first entry; onStop sets it again if scanning was active, so the next start resumes
     * scanning through startScanningOnEntry.
     */
    private var autoStartPending = true
    private var pairingQr by mutableStateOf(false)
    /**
     * Zoom used for the rear work camera; front facing always uses 1.0.
     */
    private var selectedZoomFactor = 1.0
    private var windowFocused by mutableStateOf(false)
    private var torchPending by mutableStateOf(false)
    private var orderLookupPending by mutableStateOf(false)
    private var settingsChangePending by mutableStateOf(false)
    private var storageCheckPending by mutableStateOf(false)
    private var accessCheckPending by mutableStateOf(false)
    internal var receiverNotice by mutableStateOf<String?>(null)
    private var receiverRetryAvailable by mutableStateOf(false)
    private var workSettings by mutableStateOf<NativeWorkSettings?>(null)
    private var settingsJob: Job? = null
    /**
     * Incremented by onStop and endScanning; storage checks, access checks, order lookups,
     * settings reloads and lens switches capture it and ignore their result once it has moved on.
     */
    private var workGeneration = 0L
    private var volumeController: MaxVolumeController? = null
    /**
     * Called by OrderInfoReceiverRuntime and posted to the UI thread. Test orders only trigger the
     * fixed speech prompt. A real order is saved only when its tracking number equals that of the
     * recording in progress; all other orders, and all orders while in the background, are
     * ignored.
     */
    private val orderListener: (List<OrderInfoRecord>) -> Unit = { orders ->
        runOnUiThread {
            if (foreground) orders.forEach { order ->
                val state = recordingViewModel?.state?.value
                if (order.isTest) speechQueue.enqueueFixed("testOrderReceived")
                else if (state?.recordingId != null &&
                    state.trackingNumber == order.trackingNumber) {
                    val recordingId = state.recordingId
                    // return@forEach skips only this order when the writer or view model is not
                    // ready.
                    val writer = orderWriter ?: return@forEach
                    val viewModel = recordingViewModel ?: return@forEach
                    lifecycleScope.launch {
                        SaveOrderUpdate(order, writer, recordingId, viewModel, this@NativeMainActivity)()
                    }
                }
            }
        }
    }
    /**
     * Registered at construction, as the activity result API requires before the activity starts.
     * Scanning continues only when every requested permission was granted; an empty result, as
     * when the request is cancelled, is treated as a denial and ends scanning.
     */
    private val permissionLauncher: ActivityResultLauncher<Array<String>> = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->
        if (permissions.isNotEmpty() && permissions.values.all { it }) initializeIfReady()
        else {
            endScanning()
            scanNotice = "需要相机及所选收音权限，请点击开始按钮重试"
        }
    }
    /**
     * Returned by getRecreateAfterRevocation for the protected-activity base class.
     */
    private val recreateAfterRevocation = true

    /**
     * Entry point once access is authorized. Fields that the startup coroutine, onDestroy and the
     * UI rely on are set synchronously before the coroutine runs; on a missing permission the
     * method returns before any of them except the permission gate, and onDestroy copes with that
     * by checking speechQueue.isInitialized.
     */
    override fun onAuthorizedCreate(savedInstanceState: Bundle?) {
        permissionGate = NativeCameraPermissionGate(this)
        if (!hasRecordingEntryPermissions()) return
        enableEdgeToEdge(SystemBarStyle.dark(Color.BLACK), SystemBarStyle.dark(Color.BLACK))
        NativeCameraSearchHandoff.register(this)
        // Only the camera selection survives recreation; zoom and work camera come from the
        // settings loaded below.
        selectedCameraId = savedInstanceState?.getString("nativeSelectedCameraId")
        selectedFrontFacing = savedInstanceState?.getBoolean("nativeFrontFacing") ?: false
        sessionSnapshotStore = RecordingSessionSnapshotStore(this)
        speechQueue = NativeSpeechQueue(NativeSpeechService(this))
        migrationCoordinator = NativeMigrationCoordinator(applicationContext)
        volumeController = MaxVolumeController(this)
        // The coordinator treats work as active only while scanning and the application is not
        // shutting down, and may stop work through endScanning.
        storageCoordinator = NativeStorageCoordinator(
            this,
            lifecycleScope,
            isWorking = {
                (application as? TalsaRiaApplication)?.isShuttingDown?.get() != true && scanning
            },
            stopWork = {
                endScanning()
            },
        )
        // Keeps the screen on for the whole workbench session, not just while recording.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        val provider = AndroidPreviewSurfaceProvider()
        nativeProvider = provider
        // The binding re-runs initializeIfReady when the surface is ready, stops the recording
        // after pending work when the surface is disposed, and logs setup errors before trying to
        // recover.
        previewBinding = NativePreviewBinding(
            provider = provider,
            onReady = { retryInitialize(this) },
            onDisposed = { stopRecordingAfterPending(this) },
            onSetupError = { error ->
                lifecycleScope.launch { logPreviewFailure(error) }
                reportCameraFailure(this, error)
            },
        )
        // Startup runs in named stages; a failing stage is logged and its message is returned to the caller.
        startupJob = lifecycleScope.launch {
            // These hold resources until the view model takes them over; the finally block closes
            // whichever is still set, so a failure at any stage releases the lease and gate.
            var startupRuntimeGate: AutoCloseable? = null
            var activeLease: NativeRecordingDatabase.Lease? = null
            var startupStage = "runtime_gate"
            try {
                NativeAppLog.record(this@NativeMainActivity, "recording_entry")
                // The runtime gate is acquired before anything else and, on success, released by
                // the view model's onReleased.
                val runtimeGate: AutoCloseable = NativeRecordingRuntimeGate.acquire()
                startupRuntimeGate = runtimeGate
                startupStage = "settings"
                val store = NativeSettingsStore(this@NativeMainActivity)
                store.reconcileLegacyAtCutover()
                workSettings = store.load()
                // When restoring a front-facing session, the saved selection is kept instead of
                // the configured work camera.
                if (!selectedFrontFacing) {
                    selectedCameraId = workSettings!!.workCamera.cameraId
                    selectedZoomFactor = workSettings!!.workCamera.zoomFactor
                }
                // Only "shipping" or "return" is persisted; any other value is ignored. The extra
                // is removed so a later restart of the same intent does not apply it again.
                val requestedMode = intent.getStringExtra(EXTRA_OPERATION_MODE)
                    ?.takeIf { it in setOf("shipping", "return") }
                if (requestedMode != null) {
                    workSettings = store.update("operationMode", requestedMode)
                    intent.removeExtra(EXTRA_OPERATION_MODE)
                }
                speechQueue.setEnabled(true)
                applyVolumePreference()
                startupStage = "migration"
                // check throws IllegalStateException with this message, which becomes the startup
                // failure message; with 3 deferred records the caller receives the count-prefixed
                // text below.
                val migration = migrationCoordinator!!.migrateNow()
                check(migration.deferred == 0) {
                    "${migration.deferred} 条记录需要检查，暂不能开始新录像"
                }
                startupStage = "database"
                val lease = NativeRecordingDatabase.acquire(this@NativeMainActivity)
                activeLease = lease
                val writer = RoomRecordingWriter(lease.database)
                orderWriter = writer
                // Wraps the Room writer with a receipt journal in filesDir; the view model writes
                // through this wrapper.
                val durableWriter = JournaledRecordingWriter(writer, File(filesDir, "native-recording-receipts"))
                startupStage = "receipt_replay"
                var deferredReceipts = 0
                var replayFailure: UnavailableRecordingRecordException? = null
                // Entries that could not be applied are counted, and the last failure is kept for
                // the log line below.
                val replayed = durableWriter.replay { failure ->
                    deferredReceipts += 1
                    replayFailure = failure
                }
                startupStage = "receipt_replay"
                NativeAppLog.record(
                    this@NativeMainActivity,
                    "receipt_replay applied=$replayed deferred=$deferredReceipts",
                    replayFailure,
                )
                // Deferred receipts do not stop startup; they only produce a notice pointing the
                // user to exporting logs.
                if (deferredReceipts > 0) {
                    recoveryNotice = "$deferredReceipts 条历史录像保存凭据待检查，已保留原文件，可到设置导出日志反馈"
                }
                startupStage = "interrupted_recovery"
                // Runs after replay so journalled receipts are applied before interrupted records
                // are recovered.
                writer.recoverInterrupted()
                startupStage = "controller"
                backupRuntime = NativeBackupRuntime(applicationContext).also { runtime ->
                    runtime.setForeground(foreground)
                }
                controller = NativeRecordingController(
                    activity = this@NativeMainActivity,
                    provider = provider,
                    emit = { name, payload -> runOnUiThread { handleCameraEvent(name, payload) } },
                )
                recordingViewModel = RecordingViewModel(
                    engine = controller!!,
                    writer = durableWriter,
                    onReleased = {
                        try {
                            lease.close()
                        } finally {
                            runtimeGate.close()
                        }
                    },
                    canStartRecording = {
                        foreground && (application as TalsaRiaApplication).nativeAccess.isAuthorized()
                    },
                    onFailure = { error ->
                        lifecycleScope.launch { logRecordingFailure(error) }
                    },
                )
                // The view model now owns the database lease and the runtime gate.
                activeLease = null
                startupRuntimeGate = null
                // Switches PreviewContent to the scan screen; from here on workSettings and
                // recordingViewModel are non-null.
                startupReady = true
                NativeAppLog.record(this@NativeMainActivity, "recording_ready")
                lifecycleScope.launch { observeRecordingState() }
                // The listener is registered only after orderWriter and the view model exist.
                OrderInfoReceiverRuntime.addListener(orderListener)
                startOrderReceiver()
                // Configures the camera if the preview surface is already ready, then starts
                // scanning if auto-start is pending.
                initializeIfReady()
                startScanningOnEntry()
            } catch (error: Exception) {
                // kotlinx.coroutines' CancellationException is this same class, so a cancelled
                // startup, as after access revocation, is not reported as a failure.
                if (error is CancellationException) throw error
                NativeAppLog.record(
                    this@NativeMainActivity,
                    "recording_startup_failed stage=$startupStage",
                    error,
                )
                // Walks the cause chain, at most 8 deep, for SQLiteFullException. A
                // RuntimeException wrapping SQLiteFullException gets the storage-full message;
                // otherwise the trimmed error message is used, and a null or blank message falls
                // back to the generic text.
                val startupFailureMessage = generateSequence<Throwable>(error) { it.cause }
                    .take(8)
                    .any { it is SQLiteFullException }
                    .let { full ->
                        if (full) {
                            "手机存储空间不足，无法准备录像，请先清理空间后重试"
                        } else {
                            error.message?.trim()
                                ?.ifBlank { "录像初始化异常，请导出日志反馈" }
                                ?: "录像初始化异常，请导出日志反馈"
                        }
                    }
                // The caller receives RESULT_CANCELED with the message under EXTRA_STARTUP_ERROR.
                setResult(
                    android.app.Activity.RESULT_CANCELED,
                    android.content.Intent().putExtra(
                        EXTRA_STARTUP_ERROR,
                        startupFailureMessage,
                    ),
                )
                finish()
            } finally {
                // On success both variables are null here, so only resources not yet handed to the
                // view model are closed.
                activeLease?.close()
                startupRuntimeGate?.close()
            }
        }
        // Content is set at once; PreviewContent shows the preparing screen until startupReady
        // turns true.
        setContent {
            PreviewContent(activity = this)
        }
    }

    /**
     * The view model is closed first, which runs onReleased and frees the lease and gate.
     * Listeners, preview binding, speech and the migration coordinator follow; speechQueue is
     * lateinit and may be unset if create returned early.
     */
    override fun onDestroy() {
        NativeCameraSearchHandoff.unregister(this)
        recordingViewModel?.close()
        if (recordingViewModel == null) nativeProvider?.close()
        controller = null
        backupRuntime?.close()
        storageCoordinator?.close()
        volumeController?.disable()
        backupRuntime = null
        OrderInfoReceiverRuntime.removeListener(orderListener)
        previewBinding?.close()
        previewBinding = null
        if (::speechQueue.isInitialized) speechQueue.close()
        migrationCoordinator?.close()
        migrationCoordinator = null
        super.onDestroy()
    }

    /**
     * Tells the protected base class whether to recreate the activity once access is restored
     * after revocation.
     */
    override fun getRecreateAfterRevocation(): Boolean = recreateAfterRevocation

    /**
     * Marks the workbench as foreground. After the first start, settings edited elsewhere are
     * reloaded and camera, receiver and scanning restart. On the very first start startupReady is
     * still false, so the startup coroutine performs these steps itself.
     */
    override fun onAuthorizedStart() {
        if (isFinishing || !hasRecordingEntryPermissions()) return
        foreground = true
        storageCoordinator?.setForeground(true)
        backupRuntime?.setForeground(true)
        cameraReady = false
        settingsJob?.cancel()
        val generation = workGeneration
        if (startupReady) settingsJob = lifecycleScope.launch {
            try {
                // Waits for a running lens switch so the reload sees the work camera it saved.
                lensSwitchJob?.join()
                val settings = NativeSettingsStore(this@NativeMainActivity).load()
                // Drops the reload if onStop ran meanwhile: generation comparison catches a stop
                // followed by a new start.
                if (!foreground || generation != workGeneration) return@launch
                // Frame accumulation is reset only when scan rules changed, keeping partial
                // candidates otherwise.
                if (workSettings?.scanRules != settings.scanRules) barcodeFrames.reset()
                externalParser.interrupt()
                workSettings = settings
                if (!selectedFrontFacing) {
                    selectedCameraId = settings.workCamera.cameraId
                    selectedZoomFactor = settings.workCamera.zoomFactor
                }
                speechQueue.setEnabled(true)
                applyVolumePreference()
                backupRuntime?.refreshSettings()
                initializeIfReady()
                startOrderReceiver()
                startScanningOnEntry()
            } catch (exception: Exception) {
                if (exception is CancellationException) throw exception
                cameraReady = false
                cameraError = exception.message
            }
        }
    }

    /**
     * Requires camera and microphone regardless of the audio setting; on failure it toasts and
     * finishes the activity.
     */
    private fun hasRecordingEntryPermissions(): Boolean {
        if (permissionGate.isGranted(requireAudio = true)) return true
        Toast.makeText(this, "请在首页允许相机和麦克风权限后再进入录像", Toast.LENGTH_LONG).show()
        finish()
        return false
    }

    /**
     * resumed and windowFocused both gate external key input; each lifecycle or focus change
     * interrupts the parser so a partial keystroke sequence cannot continue across it.
     */
    override fun onResume() {
        super.onResume()
        resumed = true
        externalParser.interrupt()
    }

    override fun onPause() {
        resumed = false
        externalParser.interrupt()
        super.onPause()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        externalParser.interrupt()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        windowFocused = hasFocus
        externalParser.interrupt()
    }

    /**
     * Remembers an active scan for auto-restart, advances the generation so pending asynchronous
     * results are ignored, stops camera decoding and lets the current recording stop after pending
     * work.
     */
    override fun onStop() {
        externalParser.interrupt()
        autoStartPending = autoStartPending || scanning
        foreground = false
        volumeController?.pauseSession()
        storageCoordinator?.setForeground(false)
        settingsJob?.cancel()
        backupRuntime?.setForeground(false)
        workGeneration += 1
        scanning = false
        pairingQr = false
        controller?.setScanning(false)
        barcodeFrames.reset()
        recordingViewModel?.stopAfterPending()
        super.onStop()
    }

    /**
     * Called from many places and safe to call repeatedly: it returns unless settings, the
     * camera-search handoff, the provider surface, permissions and an IDLE recording state all
     * allow a new configuration. Audio permission is not required during QR pairing or when audio
     * recording is off.
     */
    internal fun initializeIfReady() {
        val settings = workSettings
        if (
            settings == null || NativeCameraSearchHandoff.busy || cameraConfigurationPending ||
            !foreground || !startupReady
        ) return
        val provider = nativeProvider ?: return
        if (!provider.isReady()) return
        if (!::permissionGate.isInitialized) return
        val state = recordingViewModel?.state?.value?.state
        if (!permissionGate.isGranted(requireAudio = settings.recordAudioEnabled && !pairingQr)) return
        if (state != RecordingUiState.IDLE) return
        val activeController = controller ?: return
        // Invalidates any waybill the external parser has buffered, so a code read before
        // reconfiguration is not accepted afterwards.
        externalParser.invalidateWaybill()
        cameraConfigurationPending = true
        activeController.initialize(
            settings,
            selectedCameraId,
            selectedFrontFacing,
            selectedZoomFactor,
        ) { error ->
            cameraConfigurationPending = false
            if (!foreground || isFinishing || isDestroyed) return@initialize
            // A controller reporting capability mode "unsupported" leaves cameraReady false even
            // without an error.
            cameraReady = error == null &&
                controller?.info?.capabilityMode != "unsupported"
            cameraError = error?.message
            if (error == null) cameraInfo = controller?.info
            if (error == null && foreground) {
                // Camera decoding is turned on only for QR pairing or when the external scanner is
                // disabled; with a scanner gun the camera only records.
                controller?.setScanning(pairingQr || workSettings?.externalScannerEnabled != true)
            }
        }
    }

    /**
     * Hands the camera to the search screen; refused while the workbench is foreground. Waits for
     * startup and for the recording to stop, then releases under NonCancellable so the release
     * finishes even if the caller is cancelled.
     */
    internal suspend fun releaseCameraForSearch() {
        if (foreground) throw NativeCameraStateException("workbench_active", "请先返回录像列表再扫码搜索")
        startupJob?.join()
        recordingViewModel?.awaitStoppedForCameraSearch()
        cameraReady = false
        val activeController = controller ?: return
        withContext(NonCancellable) {
            ReleaseCameraForSearch(activeController)()
        }
    }

    internal fun resumeAfterCameraSearch() {
        initializeIfReady()
    }

    /**
     * A SecurityException from the volume controller is turned into a notice instead of failing
     * the start.
     */
    private fun applyVolumePreference() {
        try {
            if (workSettings?.maxVolumeEnabled == true) {
                volumeController?.enable()
            } else {
                volumeController?.disable()
            }
        } catch (_: SecurityException) {
            scanNotice = "系统未允许调整音量，请使用手机音量键"
        }
    }

    /**
     * Refused while any camera, scan, lookup, settings, access, storage or torch operation is
     * pending or a recording is active. A null id selects the default camera without checking
     * options; a non-null id must appear among the reported zoom options.
     */
    fun selectLens(cameraId: String?) {
        if (!foreground || cameraConfigurationPending || scanning || pairingQr || orderLookupPending ||
            settingsChangePending || accessCheckPending || storageCheckPending || torchPending
        ) return
        val state = recordingViewModel?.state?.value?.state
        if (state != RecordingUiState.IDLE) return
        if (cameraId != null) {
            val zoomOptions = cameraInfo?.zoomOptions ?: return
            if (zoomOptions.isEmpty() || zoomOptions.none { it.selection.cameraId == cameraId }) return
        }
        performWorkLensSwitch(WorkCameraSelection(cameraId = cameraId))
    }

    /**
     * Read by the scan screen to enable the lens control and rechecked by switchWorkLens; also
     * requires resume, window focus and no running lens job.
     */
    private fun canSwitchWorkLens(): Boolean {
        val state = recordingViewModel?.state?.value?.state
        return foreground && resumed && windowFocused && cameraReady && !cameraConfigurationPending &&
            !pairingQr && !orderLookupPending && !settingsChangePending && !accessCheckPending &&
            !storageCheckPending && !torchPending && (lensSwitchJob == null ||
            !lensSwitchJob!!.isActive) && state == RecordingUiState.IDLE &&
            (application as TalsaRiaApplication).nativeAccess.isAuthorized()
    }

    /**
     * Turns the callback-based controller.initialize into a suspend call; WorkLensCallback resumes
     * the continuation with the camera info or an error. With no controller it fails at once with
     * "camera_closed".
     */
    internal suspend fun configureWorkLens(
        settings: NativeWorkSettings,
        selection: WorkCameraSelection,
        front: Boolean,
    ): NativeCameraInfo = suspendCancellableCoroutine { continuation ->
        val active = controller
        if (active == null) {
            continuation.resumeWithException(NativeCameraStateException("camera_closed", "相机已关闭"))
            return@suspendCancellableCoroutine
        }
        active.initialize(
            settings = settings,
            cameraId = selection.cameraId,
            frontFacing = front,
            zoomFactor = selection.zoomFactor,
            callback = WorkLensCallback(continuation, active),
        )
    }

    /**
     * Options not offered by the current camera are ignored. The switch is skipped when the rear
     * camera already shows that camera id at a zoom within 0.01 and settings already hold it;
     * current zoom 2.0 with option 2.005 is a no-op.
     */
    internal fun switchWorkLens(option: WorkCameraOption) {
        if (!canSwitchWorkLens()) return
        if (option !in cameraInfo?.zoomOptions.orEmpty()) return
        val current = cameraInfo
        if (current != null && !current.frontFacing &&
            current.cameraId == option.selection.cameraId &&
            abs(current.zoomFactor - option.selection.zoomFactor) < 0.01 &&
            workSettings?.workCamera == option.selection
        ) return
        performWorkLensSwitch(option.selection)
    }

    // Re-derives every apply/resume condition before the lens task writes state.
    internal fun isWorkLensSwitchCurrent(
        generation: Long,
        expectedScanning: Boolean,
        settings: NativeWorkSettings,
    ): Boolean {
        if (!foreground || generation != workGeneration || scanning != expectedScanning) {
            return false
        }
        // workSettings is compared by equality with the snapshot taken at switch start, so any
        // settings reload with different values makes the switch stale.
        if (recordingViewModel?.state?.value?.state != RecordingUiState.IDLE ||
            isFinishing ||
            isDestroyed ||
            workSettings != settings
        ) {
            return false
        }

        return (application as TalsaRiaApplication).nativeAccess.isAuthorized()
    }

    /**
     * Snapshots the previous selection, torch state and scanning state for rollback and staleness
     * checks, then disables decoding and external input while the switch runs. The outcome decides
     * whether the new selection, the restored one or an error is shown.
     */
    private fun performWorkLensSwitch(selection: WorkCameraSelection) {
        val baseline = workSettings ?: return
        val previous = WorkCameraSelection(selectedCameraId, selectedZoomFactor)
        val previousFront = selectedFrontFacing
        val torch = cameraInfo?.torchEnabled == true
        val previouslyScanning = scanning
        // Completions are ignored once the work generation has moved on.
        val generation = workGeneration
        cameraConfigurationPending = true
        cameraReady = false
        cameraError = null
        barcodeFrames.reset()
        externalParser.interrupt()
        controller?.setScanning(false)
        // The notice is replaced by the outcome handling below.
        scanNotice = "正在切换镜头"

        lensSwitchJob = lifecycleScope.launch {
            try {
                val store = NativeSettingsStore(this@NativeMainActivity)
                val outcome = transitionNativeWorkLens(
                    target = selection,
                    previous = previous,
                    previousFront = previousFront,
                    baseline = baseline,
                    current = { isWorkLensSwitchCurrent(generation, previouslyScanning, baseline) },
                    configure = { requested, front -> configureWorkLens(baseline, requested, front) },
                    save = store::saveWorkCamera,
                )
                when (outcome) {
                    is NativeWorkLensOutcome.Applied -> {
                        // Only an applied switch becomes the previous selection for a later switch.
                        selectedCameraId = selection.cameraId
                        selectedZoomFactor = selection.zoomFactor
                        selectedFrontFacing = false
                        cameraInfo = outcome.info
                        cameraReady = true
                        workSettings = outcome.settings
                        // The message depends on whether work is still running and which input
                        // source is in use.
                        scanNotice = when {
                            !scanning -> "工作已停止"
                            baseline.externalScannerEnabled -> "等待扫码枪输入，请先扫描一次校准，再重新扫描"
                            else -> "等待扫描面单"
                        }
                    }
                    is NativeWorkLensOutcome.Restored -> {
                        cameraInfo = outcome.info
                        cameraReady = true
                        scanNotice = "切换失败，已恢复原镜头：${outcome.reason}"
                    }
                    is NativeWorkLensOutcome.Failed -> {
                        // Restoring the previous lens failed too, so scanning stops.
                        endScanning()
                        cameraError = "镜头恢复失败，请主动重试：${outcome.reason}"
                    }
                    // An interrupted switch reports only while still in the foreground; scanning
                    // is ended because the conditions it started under no longer hold.
                    NativeWorkLensOutcome.Interrupted -> if (foreground && !isFinishing) {
                        if (scanning) endScanning()
                        cameraError = "镜头切换条件已变化，请主动重试"
                    }
                }
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (error: Exception) {
                // Unexpected errors are shown only if the switch still belongs to the current
                // generation.
                if (foreground && generation == workGeneration) {
                    endScanning()
                    cameraReady = false
                    cameraError = "镜头偏好恢复失败，请主动重试：${error.message}"
                }
            } finally {
                cameraConfigurationPending = false
                // Runs for every outcome. Decoding is re-enabled for camera scanning, and the
                // torch is turned back on if it was on before the switch and the new camera has a
                // flash.
                if (foreground && cameraReady && generation == workGeneration) {
                    val scannerMode = !pairingQr && workSettings?.externalScannerEnabled == true
                    controller?.setScanning(!scannerMode)
                    if (torch && cameraInfo?.flashAvailable == true) {
                        torchPending = true
                        controller?.setTorch(true) { result ->
                            torchPending = false
                            if (foreground && generation == workGeneration) {
                                cameraInfo = controller?.info
                                result.exceptionOrNull()?.let { scanNotice = "镜头已就绪，补光灯恢复失败：${it.message}" }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Toggles between front and rear: the target is the opposite of the reported facing, so a rear
     * camera goes front and vice versa.
     */
    fun switchCameraFacing() {
        val state = recordingViewModel?.state?.value ?: return
        if (!foreground ||
            !cameraReady ||
            cameraConfigurationPending ||
            scanning ||
            pairingQr ||
            orderLookupPending ||
            state.state != RecordingUiState.IDLE ||
            cameraInfo?.canSwitchCamera != true
        ) {
            return
        }
        val targetFrontFacing = cameraInfo?.frontFacing != true
        selectedFrontFacing = targetFrontFacing
        // The rear camera uses the configured work camera and its zoom.
        selectedCameraId = if (targetFrontFacing) {
            null
        } else {
            workSettings?.workCamera?.cameraId
        }
        selectedZoomFactor = if (targetFrontFacing) {
            1.0
        } else {
            workSettings?.workCamera?.zoomFactor ?: 1.0
        }
        cameraReady = false
        barcodeFrames.reset()
        initializeIfReady()
    }

    /**
     * Requests the opposite of the reported torch state and refreshes cameraInfo from the
     * controller once the callback runs; a failure shows its message.
     */
    fun toggleTorch() {
        if (!foreground ||
            !cameraReady ||
            cameraConfigurationPending ||
            torchPending ||
            cameraInfo?.flashAvailable != true
        ) {
            return
        }
        torchPending = true
        controller?.setTorch(cameraInfo?.torchEnabled != true) { result ->
            torchPending = false
            cameraInfo = controller?.info
            result.exceptionOrNull()?.let { scanNotice = it.message ?: "补光灯切换失败" }
        }
    }

    /**
     * Runs the controller probe in place of a normal initialize; a result of "unsupported" leaves
     * the camera not ready, and any other result string becomes a capability message.
     */
    fun detectCameraCapability() {
        if (cameraConfigurationPending ||
            !foreground ||
            scanning ||
            pairingQr
        ) {
            return
        }
        if (recordingViewModel?.state?.value?.state != RecordingUiState.IDLE) {
            return
        }
        externalParser.invalidateWaybill()
        cameraConfigurationPending = true
        cameraReady = false
        scanNotice = "正在检测相机能力，请保持应用在前台"
        controller?.probe { result ->
            cameraConfigurationPending = false
            if (!foreground || isFinishing || isDestroyed) return@probe
            cameraInfo = controller?.info
            cameraError = result.exceptionOrNull()?.message
            cameraReady = result.isSuccess && result.getOrNull() != "unsupported"
            scanNotice = result.getOrNull()?.let(::nativeCapabilityMessage)
            if (cameraReady) {
                controller?.setScanning(
                    pairingQr || workSettings?.externalScannerEnabled != true
                )
            }
        }
    }

    /**
     * Invalidates any buffered waybill before stopping, so a scan already in the parser cannot
     * start a new recording.
     */
    fun completeCurrentRecording() {
        externalParser.invalidateWaybill()
        recordingViewModel?.stopAfterPending()
    }

    /**
     * Zoom is not saved; it is reloaded from settings for the rear camera.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString("nativeSelectedCameraId", selectedCameraId)
        outState.putBoolean("nativeFrontFacing", selectedFrontFacing)
        super.onSaveInstanceState(outState)
    }

    fun retryOrderReceiver() {
        startOrderReceiver()
    }

    /**
     * Refreshes the application's order receiver and shows its URL when running with a non-empty
     * URL; otherwise the error message, which may be null, is shown and retry is offered.
     */
    private fun startOrderReceiver() {
        if (!foreground) return
        lifecycleScope.launch {
            val status = (application as TalsaRiaApplication).refreshOrderReceiver()
            if (!foreground) return@launch
            val url = status["url"] as? String
            receiverNotice = when {
                status["running"] == true && !url.isNullOrEmpty() -> "订单接收：$url"

                else -> status["errorMessage"] as? String
            }
            receiverRetryAvailable = status["running"] != true
        }
    }

    /**
     * Handles controller events on the UI thread; events are ignored in the background or before
     * startup completes.
     */
    private fun handleCameraEvent(name: String, payload: Any?) {
        if (!foreground) return
        val viewModel = recordingViewModel ?: return
        val settings = workSettings ?: return
        when (name) {
            "nativeError", "storageCritical" -> {
                lifecycleScope.launch {
                    NativeAppLog.record(
                        this@NativeMainActivity,
                        "camera_event $name"
                    )
                }
                scanning = false
                cameraError = when (payload) {
                    is Map<*, *> -> payload["message"] as? String
                    is String -> payload
                    else -> null
                }
                viewModel.stopAfterPending()
            }

            "barcodeFrame" -> {
                // Frames before the camera is ready are dropped.
                if (!cameraReady) {
                    return
                }
                // While pairing, only a QR carrying an address is acted on: pairing ends and the
                // backup activity opens with that address. Other QR codes produce a hint and
                // nothing is recorded.
                if (pairingQr) {
                    val frame = nativePairingFrame(payload)
                    val address = frame.address
                    if (address != null) {
                        cancelPairingScan()
                        startActivity(
                            Intent(this, NativeBackupActivity::class.java)
                                .putExtra("app.talsaria.mobile.PAIRING_ADDRESS", address)
                        )
                        return
                    }
                    if (frame.sawQr) {
                        scanNotice = "请扫描电脑端显示的手机连接二维码"
                    }
                    return
                }
                // With the scanner gun enabled, camera barcodes are ignored entirely.
                if (settings.externalScannerEnabled) {
                    return
                }
                val ui = viewModel.state.value
                // Tracking codes are accepted only when no lookup or settings change is pending
                // and the recording is IDLE or RECORDING.
                val recordingReady = !orderLookupPending &&
                    !settingsChangePending &&
                    ui.state in setOf(RecordingUiState.IDLE, RecordingUiState.RECORDING)
                // Expects a list of maps; entries without a string "value" are dropped, a missing
                // area counts as 0, and a non-list payload ends handling.
                val candidates = (payload as? List<*>)?.mapNotNull {
                    val item = it as? Map<*, *> ?: return@mapNotNull null
                    val value = item["value"] as? String ?: return@mapNotNull null
                    BarcodeFrameCandidate(
                        value = value,
                        format = item["format"] as? String,
                        area = (item["area"] as? Number)?.toLong() ?: 0L
                    )
                } ?: return
                val frame = barcodeFrames.process(
                    candidates = candidates,
                    nowMillis = SystemClock.elapsedRealtime(),
                    minimumLength = settings.scanRules.workMinimumLength,
                    acceptTracking = recordingReady,
                    baseRule = settings.scanRules.baseRule,
                    custom = settings.scanRules.activeCustom
                )
                frame.notice?.let { scanNotice = it }
                // Command barcodes act even when tracking codes are not accepted, and stop
                // handling of the frame.
                when (frame.command) {
                    NativeBarcodeCandidatePolicy.Command.SWITCH_SHIPPING -> {
                        changeOperationMode("shipping")
                        return
                    }

                    NativeBarcodeCandidatePolicy.Command.SWITCH_RETURN -> {
                        changeOperationMode("return")
                        return
                    }

                    NativeBarcodeCandidatePolicy.Command.START_WORK -> {
                        beginScanning()
                        return
                    }

                    NativeBarcodeCandidatePolicy.Command.STOP_WORK -> {
                        endScanning()
                        return
                    }

                    null -> Unit
                }
                // Only a confirmed, non-blank code while scanning reaches the recording logic.
                if (!recordingReady ||
                    !scanning ||
                    frame.confirmedCode.isBlank()
                ) {
                    return
                }
                scanNotice = null
                // IDLE starts a new recording. While recording in "sameCodeStop" mode, rescanning
                // the same code stops and a different code is ignored; in other modes a different
                // code splits into a new recording and the same code is ignored. Recording "A"
                // then scanning "B" in split mode starts "B".
                when (ui.state) {
                    RecordingUiState.IDLE -> recordTracking(
                        frame.confirmedCode,
                        split = false
                    )

                    RecordingUiState.RECORDING -> if (settings.workMode == "sameCodeStop") {
                        if (ui.trackingNumber == frame.confirmedCode) {
                            viewModel.stopAfterPending()
                        }
                    } else if (ui.trackingNumber != frame.confirmedCode) {
                        recordTracking(frame.confirmedCode, split = true)
                    }

                    else -> Unit
                }
            }
        }
    }

    /**
     * All conditions for accepting scanner text at all, independent of whether a waybill may start
     * a recording.
     */
    private fun externalInputEnabled(): Boolean {
        val settings = workSettings ?: return false
        return settings.externalScannerEnabled &&
            foreground &&
            resumed &&
            hasWindowFocus() &&
            !isFinishing &&
            !isDestroyed &&
            startupReady &&
            cameraReady &&
            !cameraConfigurationPending &&
            !pairingQr &&
            (application as TalsaRiaApplication).nativeAccess.isAuthorized()
    }

    /**
     * Adds the conditions for a waybill to act: scanning, nothing pending and the recording IDLE
     * or RECORDING.
     */
    private fun externalWaybillAllowed(): Boolean {
        val state = recordingViewModel?.state?.value?.state
        return externalInputEnabled() &&
            scanning &&
            !orderLookupPending &&
            !settingsChangePending &&
            !accessCheckPending &&
            !storageCheckPending &&
            state in setOf(RecordingUiState.IDLE, RecordingUiState.RECORDING)
    }

    /**
     * When scanner input cannot apply, the parser is interrupted and the event goes to normal
     * handling. Otherwise ExternalScannerKeyInput collects text from the event; events it consumes
     * are not passed on.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val settings = workSettings
        if (settings == null ||
            !settings.externalScannerEnabled ||
            !foreground ||
            !resumed ||
            !hasWindowFocus() ||
            pairingQr
        ) {
            externalParser.interrupt()
            return super.dispatchKeyEvent(event)
        }
        val consumed = ExternalScannerKeyInput.dispatch(event) { text ->
            handleExternalText(text)
        }
        return consumed || super.dispatchKeyEvent(event)
    }

    // Text collected from key events; dropped while external input is disabled.
    private fun handleExternalText(text: String) {
        if (externalInputEnabled()) {
            receiveExternalInput(text)
        } else {
            externalParser.interrupt()
        }
    }

    /**
     * The notice updates on every rejection, but speech is throttled to one warning per 1000 ms;
     * the previous rejection incident is resolved before the new one is queued.
     */
    private fun rejectExternalInput(reason: String) {
        scanNotice = reason
        val now = SystemClock.elapsedRealtime()
        if (now - lastExternalWarning >= 1_000) {
            lastExternalWarning = now
            speechQueue.resolveIncident("externalScannerRejected")
            speechQueue.enqueueDynamic(
                text = reason,
                warning = true,
                incidentKey = "externalScannerRejected"
            )
        }
    }

    /**
     * One feed may yield several events; each is handled in order with the same timestamp.
     */
    private fun receiveExternalInput(value: String) {
        val now = SystemClock.elapsedRealtime()
        // The parser is told whether a waybill is currently allowed, which it records on the
        // frames it completes.
        val events = externalParser.feed(value, now, externalWaybillAllowed())
        for (event in events) {
            when (event) {
                is ExternalScannerParser.Event.Rejected -> rejectExternalInput(event.reason)
                is ExternalScannerParser.Event.Complete ->
                    handleExternalFrame(event.frame, now)
            }
        }
    }

    /**
     * Rechecks input state because conditions may have changed since the text arrived. Duplicate
     * values within the parser's window are dropped silently, and accept is called only after a
     * frame passes its checks.
     */
    private fun handleExternalFrame(
        frame: ExternalScannerParser.Frame,
        now: Long
    ) {
        if (!externalInputEnabled()) {
            externalParser.interrupt()
            return
        }
        if (externalParser.isDuplicate(frame.value, now)) return
        val viewModel = recordingViewModel ?: return
        val current = viewModel.state.value
        when (ExternalScannerParser.command(frame.value)) {
            // START is rejected while scanning, pending or not IDLE.
            ExternalScannerParser.Command.START -> {
                if (
                    scanning ||
                    orderLookupPending ||
                    settingsChangePending ||
                    accessCheckPending ||
                    storageCheckPending ||
                    current.state != RecordingUiState.IDLE
                ) {
                    rejectExternalInput("请等待保存结束后继续工作")
                    return
                }
                externalParser.accept(frame.value, now)
                beginScanning()
            }
            ExternalScannerParser.Command.STOP -> {
                if (!scanning) {
                    rejectExternalInput("工作已停止，请继续工作")
                    return
                }
                externalParser.accept(frame.value, now)
                endScanning()
            }
            // Mode commands are treated like waybills: they need an eligible frame and an allowed
            // state.
            ExternalScannerParser.Command.SHIPPING,
            ExternalScannerParser.Command.RETURN -> {
                if (!frame.waybillEligible || !externalWaybillAllowed()) {
                    rejectExternalInput("当前忙碌，本次命令未接收，请稍后重扫")
                    return
                }
                externalParser.accept(frame.value, now)
                changeOperationMode(
                    if (ExternalScannerParser.command(frame.value) ==
                        ExternalScannerParser.Command.RETURN
                    ) "return" else "shipping"
                )
            }
            null -> {
                if (!frame.waybillEligible || !externalWaybillAllowed()) {
                    rejectExternalInput(
                        if (!scanning) "工作已停止，请继续工作后重新扫描"
                        else "当前忙碌，本次扫码未接收，请稍后重扫"
                    )
                    return
                }
                val settings = workSettings ?: return
                // The stop check compares frame.value as is with the trimmed, upper-cased
                // (Locale.ROOT) tracking number; recording "sf123" is stopped by frame "SF123".
                val stopCode =
                    settings.workMode == "sameCodeStop" &&
                    current.state == RecordingUiState.RECORDING &&
                    current.trackingNumber?.trim()?.uppercase(Locale.ROOT) == frame.value

                // A stop code skips the minimum-length and custom-rule checks; otherwise a value
                // shorter than the minimum, such as 5 characters against a minimum of 8, is
                // rejected first.
                val rejection = if (stopCode) {
                    null
                } else if (frame.value.length < settings.scanRules.workMinimumLength) {
                    "单号至少需要 ${settings.scanRules.workMinimumLength} 位，请重新扫描"
                } else {
                    settings.scanRules.activeCustom?.rejection(frame.value)
                }
                if (rejection != null) {
                    rejectExternalInput(rejection)
                    return
                }
                externalParser.accept(frame.value, now)
                scanNotice = null
                // Same routing as camera frames: stop, start when IDLE, or split on a different
                // code outside "sameCodeStop" mode.
                if (stopCode) {
                    completeCurrentRecording()
                } else if (current.state == RecordingUiState.IDLE) {
                    recordTracking(frame.value, split = false)
                } else if (
                    settings.workMode != "sameCodeStop" &&
                    current.trackingNumber != frame.value
                ) {
                    recordTracking(frame.value, split = true)
                }
            }
        }
    }

    /**
     * Runs the pending auto-start at most once; it is skipped until startup is ready and no access
     * check or pairing is active. A permanent permission denial shows a notice rather than opening
     * settings automatically.
     */
    private fun startScanningOnEntry() {
        if (
            !autoStartPending ||
            !foreground ||
            !startupReady ||
            accessCheckPending ||
            pairingQr
        ) {
            return
        }
        autoStartPending = false
        val requireAudio =
            workSettings?.recordAudioEnabled ?: true
        if (permissionGate.isPermanentlyDenied(requireAudio)) {
            scanNotice = "需要相机及所选收音权限，请点击开始按钮前往设置"
        } else {
            beginScanning()
        }
    }

    /**
     * No-op while a lens switch runs; otherwise checks access, then storage, before scanning
     * starts.
     */
    fun beginScanning() {
        if (lensSwitchJob?.isActive == true) return
        autoStartPending = false
        withFreshAccess {
            withRecordingSpace { beginAuthorizedScanning() }
        }
    }

    /**
     * Only one storage check at a time; a second call while pending is dropped, not queued. The
     * action runs only if space is available, the generation is unchanged, and access is still
     * authorized.
     */
    private fun withRecordingSpace(action: () -> Unit) {
        if (storageCheckPending) return
        externalParser.invalidateWaybill()
        storageCheckPending = true
        val generation = workGeneration
        lifecycleScope.launch {
            try {
                val available = storageCoordinator?.check() == true
                if (
                    available &&
                    foreground &&
                    generation == workGeneration &&
                    (application as TalsaRiaApplication).nativeAccess.isAuthorized()
                ) action()
            } finally {
                storageCheckPending = false
            }
        }
    }

    /**
     * Pairing needs only the camera permission; it is refused while scanning or when the recording
     * is not IDLE.
     */
    fun beginPairingScan() {
        withFreshAccess {
            if (scanning) return@withFreshAccess
            val current = recordingViewModel
                ?.state?.value?.state ?: return@withFreshAccess
            if (current != RecordingUiState.IDLE) return@withFreshAccess
            pairingQr = true
            barcodeFrames.reset()
            scanNotice = "请将电脑连接二维码放入预览画面"
            when {
                !permissionGate.isGranted(false) -> {
                    if (permissionGate.isPermanentlyDenied(false)) {
                        permissionGate.openAppSettings()
                    } else requestNativePermissions()
                }
                else -> initializeIfReady()
            }
        }
    }

    /**
     * Clears pairing and its notice; the camera configuration is not rebuilt here.
     */
    fun cancelPairingScan() {
        pairingQr = false
        barcodeFrames.reset()
        scanNotice = null
    }

    /**
     * Like withRecordingSpace, one check at a time with later calls dropped; the action runs only
     * if access verifies and the generation has not moved.
     */
    private fun withFreshAccess(action: () -> Unit) {
        if (accessCheckPending) return
        externalParser.invalidateWaybill()
        accessCheckPending = true
        val generation = workGeneration
        lifecycleScope.launch {
            try {
                val authorized = verifyProtectedEntry()
                if (!authorized || !foreground || generation != workGeneration) {
                    return@launch
                }
                if (!isFinishing) action()
            } finally {
                accessCheckPending = false
            }
        }
    }

    /**
     * Idempotent: frames and parser are reset only on the transition into scanning. Missing
     * permissions open settings or the permission dialog, and the launcher's result resumes
     * initialization.
     */
    private fun beginAuthorizedScanning() {
        if (pairingQr) return
        if (!scanning) barcodeFrames.reset()
        if (!scanning) externalParser.interrupt()
        scanning = true
        val settings = workSettings
        scanNotice = (
            if (settings?.externalScannerEnabled == true)
                "等待扫码枪输入，请先扫描一次校准，再重新扫描"
            else "等待扫描面单"
        )
        val requireAudio =
            workSettings?.recordAudioEnabled ?: true
        if (!permissionGate.isGranted(requireAudio)) {
            if (permissionGate.isPermanentlyDenied(requireAudio)) {
                permissionGate.openAppSettings()
            } else requestNativePermissions()
            return
        }
        initializeIfReady()
    }

    /**
     * Manual entry checks the active custom rule against the untrimmed text, then requires a ready
     * camera and storage before recording the trimmed number.
     */
    fun startManual(trackingNumber: String) {
        withFreshAccess {
            val custom = workSettings?.scanRules?.activeCustom
            val rejection = custom?.rejection(trackingNumber)
            if (rejection != null) scanNotice = rejection
            else if (cameraReady) withRecordingSpace {
                beginAuthorizedScanning()
                // split = false starts a fresh recording rather than splitting the current one.
                recordTracking(trackingNumber.trim(), split = false)
            }
        }
    }
    /**
     * Stops all work without finishing the activity; closing the view model releases its lease and
     * gate.
     */
    override fun onAccessRevoked() {
        foreground = false
        storageCoordinator?.setForeground(false)
        pairingQr = false
        startupJob?.cancel()
        settingsJob?.cancel()
        endScanning()
        cameraReady = false
        controller?.setScanning(false)
        backupRuntime?.setForeground(false)
        if (::speechQueue.isInitialized) speechQueue.setEnabled(false)
        recordingViewModel?.close()
    }

    /**
     * Refuses while another lookup or settings change is pending or the camera is not ready. The
     * order is looked up on the IO dispatcher and results are dropped if the generation,
     * foreground or access changed. Each recording gets a unique UUID-named mp4 in filesDir, and
     * the order JSON, or null, is attached.
     */
    private fun recordTracking(tracking: String, split: Boolean) {
        val settings = workSettings ?: return
        val model = recordingViewModel ?: return
        if (orderLookupPending || settingsChangePending || !foreground || !cameraReady) return
        val application = application as TalsaRiaApplication
        if (!application.nativeAccess.isAuthorized()) return
        externalParser.invalidateWaybill()
        orderLookupPending = true
        val generation = workGeneration
        lifecycleScope.launch {
            try {
                val record = withContext(Dispatchers.IO) { orderLookup(this@NativeMainActivity, tracking) }
                if (!foreground || generation != workGeneration || !application.nativeAccess.isAuthorized()) return@launch
                val output = File(filesDir, "native-recording-${UUID.randomUUID()}.mp4").absolutePath
                val payload = record?.toJson()?.toString()
                if (split) model.split(output, tracking, settings.operationMode, payload, settings.maxRecordingSeconds, settings.duplicateScanRule)
                else model.start(output, settings.recordAudioEnabled, tracking, settings.operationMode, payload, settings.maxRecordingSeconds, settings.duplicateScanRule)
            } catch (error: Exception) {
                // Lookup or start failures show a notice and reset frame accumulation so the same
                // label can be scanned again.
                if (error is CancellationException) throw error
                scanNotice = error.message ?: "订单读取失败，请重新扫描面单"
                barcodeFrames.reset()
            } finally { orderLookupPending = false }
        }
    }

    /**
     * Ignores unknown modes, the current mode and concurrent changes; the new mode is saved and
     * announced, and the screen says it applies from the next order.
     */
    fun changeOperationMode(mode: String) {
        if (!foreground || mode !in setOf("shipping", "return") || settingsChangePending) return
        if (workSettings?.operationMode == mode) return
        externalParser.invalidateWaybill()
        settingsChangePending = true
        lifecycleScope.launch {
            try {
                workSettings = NativeSettingsStore(this@NativeMainActivity).update("operationMode", mode)
                scanNotice = if (mode == "return") "已切换退货模式，下一单生效" else "已切换发货模式，下一单生效"
                speechQueue.enqueueFixed(if (mode == "return") "returnMode" else "shippingMode")
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                scanNotice = error.message ?: "模式保存失败"
            } finally { settingsChangePending = false }
        }
    }


    /**
     * Advancing the generation makes pending access, storage and lookup results stale; the current
     * recording stops after pending work.
     */
    fun endScanning() {
        externalParser.interrupt()
        autoStartPending = false
        scanning = false
        workGeneration += 1
        recordingViewModel?.stopAfterPending()
        storageCoordinator?.workEnded()
    }

    /**
     * Pairing never asks for audio; the request is recorded with the gate before the dialog is
     * launched.
     */
    fun requestNativePermissions() {
        val audio = if (pairingQr) false else workSettings?.recordAudioEnabled ?: true
        permissionGate.markRequested(audio)
        permissionLauncher.launch(permissionGate.permissions(audio))
    }

    /**
     * Static helpers used by the Compose content and the preview binding callbacks.
     */
    companion object {
        const val EXTRA_OPERATION_MODE = "recording_operation_mode"
        const val EXTRA_STARTUP_ERROR = "recording_startup_error"

        /**
         * Retries camera initialization after a preview error unless the activity is finishing.
         */
        private fun recoverPreview(activity: NativeMainActivity) {
            if (!activity.isFinishing) activity.initializeIfReady()
        }

        /**
         * startupReady is only set after workSettings and recordingViewModel are assigned, which
         * the non-null reads below depend on. Callbacks are wrapped in remember(activity) so the
         * same instances are passed on each recomposition.
         */
        @Composable
        fun PreviewContent(activity: NativeMainActivity) {
            if (activity.startupReady) {
                ScanRecordScreen(
                    previewBinding = activity.previewBinding,
                    permissionGate = activity.permissionGate,
                    sessionSnapshotStore = activity.sessionSnapshotStore,
                    speechQueue = activity.speechQueue,
                    viewModel = activity.recordingViewModel!!,
                    cameraReady = activity.cameraReady,
                    configuring = activity.cameraConfigurationPending,
                    cameraError = activity.cameraError,
                    cameraInfo = activity.cameraInfo,
                    scanning = activity.scanning,
                    pairingQr = activity.pairingQr,
                    scanNotice = activity.scanNotice,
                    cameraRecoveryNotice = activity.recoveryNotice,
                    recordAudio = activity.workSettings!!.recordAudioEnabled,
                    receiverNotice = activity.receiverNotice,
                    receiverRetryAvailable = activity.receiverRetryAvailable,
                    storageCoordinator = activity.storageCoordinator,
                    operationMode = activity.workSettings!!.operationMode,
                    workMode = activity.workSettings!!.workMode,
                    scanRules = activity.workSettings!!.scanRules,
                    externalScannerEnabled = activity.workSettings!!.externalScannerEnabled,
                    onClose = remember(activity) { { activity.finish() } },
                    scanFlowBusy = isScanFlowBusy(activity),
                    onPairQr = remember(activity) {{ activity.beginPairingScan() } },
                    onCancelPairing = remember(activity) { CancelPairingScanAction(activity) },
                    onScan = remember(activity) { BeginScanningAction(activity) },
                    onOperationModeChange = remember(activity) {{ mode -> activity.changeOperationMode(mode) } },
                    canSwitchWorkLens = activity.canSwitchWorkLens(),
                    onSwitchWorkLens = remember(activity) { SwitchWorkLensAction(activity) },
                    onSelectLens = remember(activity) { SelectLensAction(activity) },
                    onEndScan = remember(activity) { EndScanningAction(activity) },
                    onManualStart = remember(activity) { StartManualAction(activity) },
                    onComplete = remember(activity) { CompleteRecordingAction(activity) },
                    onTorch = remember(activity) { ToggleTorchAction(activity) },
                    onSwitchFacing = remember(activity) { SwitchCameraFacingAction(activity) },
                    onProbe = remember(activity) {{ activity.detectCameraCapability() } },
                    onRequestPermissions = remember(activity) { RequestNativePermissionsAction(activity) },
                    onRetryReceiver = remember(activity) { RetryOrderReceiverAction(activity) },
                )
            } else {
                // Before startup completes only a preparing screen with a close action is shown.
                RecordingPreparingScreen(close = remember(activity) { { activity.finish() } })
            }
        }

        // True while a scan, QR pairing or a recording is in progress.
        private fun isScanFlowBusy(activity: NativeMainActivity): Boolean {
            return activity.scanning ||
                activity.pairingQr ||
                activity.recordingViewModel?.state?.value?.state in setOf(
                    RecordingUiState.STARTING,
                    RecordingUiState.RECORDING,
                    RecordingUiState.SPLITTING,
                    RecordingUiState.STOPPING,
                )
        }

        private fun endScan(activity: NativeMainActivity) {
            activity.endScanning()
        }

        private fun retryInitialize(activity: NativeMainActivity) {
            activity.initializeIfReady()
        }

        /**
         * Used when the preview surface is disposed: the camera is marked not ready and the
         * recording stops after pending work.
         */
        private fun stopRecordingAfterPending(activity: NativeMainActivity) {
            activity.cameraReady = false
            activity.recordingViewModel?.stopAfterPending()
        }

        /**
         * Marks the camera not ready, shows the error, with a fallback text when the message is
         * null, and retries initialization in a coroutine.
         */
        private fun reportCameraFailure(activity: NativeMainActivity, error: Throwable) {
            activity.cameraReady = false
            activity.cameraError = error.message ?: "预览初始化失败"
            activity.lifecycleScope.launch {
                recoverPreview(activity)
            }
        }

    }
}
