package app.talsaria.mobile.native_ui

import android.database.sqlite.SQLiteFullException
import android.graphics.Color
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.lifecycle.lifecycleScope
import app.talsaria.mobile.MaxVolumeController
import app.talsaria.mobile.NativeBackupRuntime
import app.talsaria.mobile.OrderInfoReceiverRuntime
import app.talsaria.mobile.OrderInfoRecord
import app.talsaria.mobile.TalsaRiaApplication
import app.talsaria.mobile.access.NativeProtectedActivity
import app.talsaria.mobile.domain.repository.UnavailableRecordingRecordException
import app.talsaria.mobile.native_db.NativeMigrationCoordinator
import app.talsaria.mobile.native_db.NativeRecordingDatabase
import app.talsaria.mobile.native_db.RoomRecordingWriter
import app.talsaria.mobile.storage.JournaledRecordingWriter
import app.talsaria.mobile.storage.NativeAppLog
import app.talsaria.mobile.storage.NativeSettingsStore
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class NativeMainActivity : NativeProtectedActivity() {
    private lateinit var permissionGate: NativeCameraPermissionGate
    private var controller: NativeRecordingController? = null
    private lateinit var sessionSnapshotStore: RecordingSessionSnapshotStore
    private lateinit var speechQueue: NativeSpeechQueue
    private var migrationCoordinator: NativeMigrationCoordinator? = null
    private lateinit var volumeController: MaxVolumeController
    private lateinit var storageCoordinator: NativeStorageCoordinator
    private lateinit var nativeProvider: AndroidPreviewSurfaceProvider
    private lateinit var previewBinding: NativePreviewBinding
    private lateinit var orderWriter: RoomRecordingWriter
    private var backupRuntime: NativeBackupRuntime? = null
    lateinit var recordingViewModel: RecordingViewModel
    private var selectedCameraId: String? = null
    private var selectedFrontFacing = false
    private var selectedZoomFactor = 0.0
    private var startupJob: Job? = null
    private val orderListener: (List<OrderInfoRecord>) -> Unit

    companion object

    override fun onAuthorizedCreate(savedInstanceState: Bundle?) {
        permissionGate = NativeCameraPermissionGate(this)
        if (!hasRecordingEntryPermissions()) return
        enableEdgeToEdge(SystemBarStyle.dark(Color.BLACK), SystemBarStyle.dark(Color.BLACK))
        NativeCameraSearchHandoff.register(this)
        selectedCameraId = savedInstanceState?.getString("nativeSelectedCameraId")
        selectedFrontFacing = savedInstanceState?.getBoolean("nativeFrontFacing") ?: false
        sessionSnapshotStore = RecordingSessionSnapshotStore(this)
        speechQueue = NativeSpeechQueue(NativeSpeechService(this))
        migrationCoordinator = NativeMigrationCoordinator(applicationContext)
        volumeController = MaxVolumeController(this)
        storageCoordinator = NativeStorageCoordinator(
            this,
            lifecycleScope,
            onHighPressure = {
                (application as? TalsaRiaApplication)?.isShuttingDown?.get() != true && foreground
            },
            onEvent = {
                if (::recordingViewModel.isInitialized && recordingViewModel.uiState.value.recordingActive) {
                    recordingViewModel.stopCapture()
                }
                clearReceivedOrderContext()
                previewBinding.setPreviewMode(preview = true, zoomRatio = selectedZoomFactor)
            },
        )
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        val provider = AndroidPreviewSurfaceProvider()
        nativeProvider = provider
        previewBinding = NativePreviewBinding(
            provider = provider,
            onPreviewReady = {
                setStartupReady(true)
                initializeIfReady()
            },
            onPreviewStopped = { setStartupReady(false) },
            onPreviewError = { error ->
                if (::recordingViewModel.isInitialized) recordingViewModel.handlePreviewError(error)
                setContent { NativeRecordingUnavailableScreen(error = error) }
            },
        )
        // Startup runs in named stages; a failing stage is logged and its message is returned to the caller.
        startupJob = lifecycleScope.launch {
            var startupRuntimeGate: AutoCloseable? = null
            var activeLease: NativeRecordingDatabase.Lease? = null
            var startupStage = "runtime_gate"
            try {
                NativeAppLog.record(this@NativeMainActivity, "recording_entry")
                val runtimeGate: AutoCloseable = NativeRecordingRuntimeGate.acquire()
                startupRuntimeGate = runtimeGate
                startupStage = "settings"
                val store = NativeSettingsStore(this@NativeMainActivity)
                store.reconcileLegacyAtCutover()
                workSettings = store.load()
                if (!selectedFrontFacing) {
                    selectedCameraId = workSettings!!.workCamera.cameraId
                    selectedZoomFactor = workSettings!!.workCamera.zoomFactor
                }
                val requestedMode = intent.getStringExtra("recording_operation_mode")
                    ?.takeIf { it in setOf("shipping", "return") }
                if (requestedMode != null) {
                    workSettings = store.update("operationMode", requestedMode)
                    intent.removeExtra("recording_operation_mode")
                }
                speechQueue.setEnabled(true)
                applyVolumePreference()
                startupStage = "migration"
                val migration = migrationCoordinator!!.migrateNow()
                check(migration.deferred == 0) {
                    "${migration.deferred} 条记录需要检查，暂不能开始新录像"
                }
                startupStage = "database"
                val connection = NativeRecordingDatabase.acquire(this@NativeMainActivity)
                activeLease = connection
                val writer = RoomRecordingWriter(connection.database)
                orderWriter = writer
                val durableWriter = JournaledRecordingWriter(writer, File(filesDir, "native-recording-receipts"))
                startupStage = "receipt_replay"
                var deferredReceipts = 0
                var replayFailure: UnavailableRecordingRecordException? = null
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
                if (deferredReceipts > 0) {
                    setRecoveryNotice("$deferredReceipts 条历史录像保存凭据待检查，已保留原文件，可到设置导出日志反馈")
                }
                startupStage = "interrupted_recovery"
                writer.recoverInterrupted()
                startupStage = "controller"
                backupRuntime = NativeBackupRuntime(applicationContext).also { runtime ->
                    runtime.setForeground(foreground)
                }
                controller = NativeRecordingController(
                    context = this@NativeMainActivity,
                    provider = provider,
                    onEvent = { name, payload -> runOnUiThread { handleCameraEvent(name, payload) } },
                )
                recordingViewModel = RecordingViewModel(
                    controller = controller!!,
                    database = durableWriter,
                    shutdownResources = {
                        try {
                            connection.close()
                        } finally {
                            runtimeGate.close()
                        }
                    },
                    canAcceptPresentedFrame = {
                        foreground && (application as TalsaRiaApplication).nativeAccess.isAuthorized()
                    },
                    onPresentedFrameRejected = { error ->
                        lifecycleScope.launch { handlePresentedFrameRejected(error) }
                    },
                )
                // The view model now owns the database lease and the runtime gate.
                activeLease = null
                startupRuntimeGate = null
                setStartupReady(true)
                NativeAppLog.record(this@NativeMainActivity, "recording_ready")
                lifecycleScope.launch { afterRecordingReady() }
                OrderInfoReceiverRuntime.addListener(orderListener)
                startOrderReceiver()
                initializeIfReady()
                startScanningOnEntry()
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                NativeAppLog.record(
                    this@NativeMainActivity,
                    "recording_startup_failed stage=$startupStage",
                    error,
                )
                val startupFailureMessage = generateSequence<Throwable>(error) { it.cause }
                    .take(8)
                    .any { it is SQLiteFullException }
                    .let { full ->
                        if (full) {
                            "手机存储空间不足，无法准备录像，请先清理空间后重试"
                        } else {
                            error.message?.trim()?.trimEnd(*charArrayOf())
                                ?.ifBlank { "录像初始化异常，请导出日志反馈" }
                                ?: "录像初始化异常，请导出日志反馈"
                        }
                    }
                setResult(
                    android.app.Activity.RESULT_CANCELED,
                    android.content.Intent().putExtra(
                        "recording_startup_error",
                        startupFailureMessage,
                    ),
                )
                finish()
            } finally {
                activeLease?.close()
                startupRuntimeGate?.close()
            }
        }
        setContent {
            NativeRecordingScreen(activity = this)
        }
    }

}
