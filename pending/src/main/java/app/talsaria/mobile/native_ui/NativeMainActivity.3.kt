package app.talsaria.mobile.native_ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.lifecycle.lifecycleScope
import app.talsaria.mobile.MaxVolumeController
import app.talsaria.mobile.NativeBackupRuntime
import app.talsaria.mobile.OrderInfoReceiverRuntime
import app.talsaria.mobile.OrderInfoRecord
import app.talsaria.mobile.access.NativeProtectedActivity
import app.talsaria.mobile.native_db.NativeMigrationCoordinator
import kotlinx.coroutines.launch

class NativeMainActivity : NativeProtectedActivity() {
    /**
     * Kept as a single property so that removeListener in onDestroy gets the same function
     * instance.
     */
    private val orderListener: (List<OrderInfoRecord>) -> Unit = {}
    private var controller: NativeRecordingController? = null
    private var backupRuntime: NativeBackupRuntime? = null
    private var migrationCoordinator: NativeMigrationCoordinator? = null
    private var nativeProvider: AndroidPreviewSurfaceProvider? = null
    private var previewBinding: NativePreviewBinding? = null
    private lateinit var permissionGate: NativeCameraPermissionGate
    internal var recordingViewModel: RecordingViewModel? = null
    private lateinit var sessionSnapshotStore: RecordingSessionSnapshotStore
    internal var storageCoordinator: NativeStorageCoordinator? = null
    private lateinit var speechQueue: NativeSpeechQueue
    private var volumeController: MaxVolumeController? = null

    /**
     * Each owned runtime is closed before super.onDestroy(), and the nullable ones are cleared so
     * a later lookup sees them as gone.
     */
    override fun onDestroy() {
        NativeCameraSearchHandoff.unregister(this)
        recordingViewModel?.close()
        // The provider is closed directly only when no view model was created; when one exists,
        // this method closes only the view model.
        if (recordingViewModel == null) nativeProvider?.close()
        controller = null
        backupRuntime?.close()
        storageCoordinator?.close()
        volumeController?.disable()
        backupRuntime = null
        OrderInfoReceiverRuntime.removeListener(orderListener)
        previewBinding?.close()
        previewBinding = null
        // onDestroy can run before speechQueue is assigned, and reading an unassigned lateinit
        // throws.
        if (::speechQueue.isInitialized) speechQueue.close()
        migrationCoordinator?.close()
        migrationCoordinator = null
        super.onDestroy()
    }

    override val recreateAfterRevocation: Boolean = false


    companion object {
        private fun recoverPreview(activity: NativeMainActivity) {
            // This skips re-initialising once the activity is finishing, so a late retry does not
            // rebuild the preview.
            if (!activity.isFinishing) activity.initializeIfReady()
        }

        @Composable
        fun PreviewContent(activity: NativeMainActivity) {
            // The !! reads of recordingViewModel and workSettings, and the lateinit reads, rely on
            // all of these being set whenever startupReady is true.
            if (activity.startupReady) {
                // remember(activity) keeps each callback the same instance across recompositions
                // for the same activity.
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
                    onPairQr = remember(activity) {{ activity.startScanning(pairingQr = true) } },
                    onScan = remember(activity) {{ activity.startScanning(pairingQr = false) } },
                    onOperationModeChange = remember(activity) {{ mode -> activity.setScanMode(mode) } },
                    canSwitchWorkLens = activity.canSwitchWorkLens(),
                    onRecordAudioChange = remember(activity) {{ enabled -> activity.setRecordAudio(enabled) } },
                    onCaptureForSearch = remember(activity) {{ activity.captureForSearch() } },
                    onEndScan = remember(activity) {{ activity.endScanning() } },
                    onStart = remember(activity) {{ activity.startRecordingFromMainAction() } },
                    onScanRulesChange = remember(activity) {{ settings -> activity.saveScanRules(settings) } },
                    onStopAfterPending = remember(activity) {{ activity.stopRecordingAfterPending() } },
                    onForceStop = remember(activity) {{ activity.forceStopRecording() } },
                    onSplit = remember(activity) {{ activity.splitRecording() } },
                )
            } else {
                // Until startup is ready, closing is the only action offered.
                RecordingPreparingScreen(close = remember(activity) { { activity.finish() } })
            }
        }

        // True while a scan, QR pairing or a recording is in progress.
        private fun isScanFlowBusy(activity: NativeMainActivity): Boolean {
            // A null view model gives a null state, which is not in the set, so only scanning or
            // pairingQr count then.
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

        private fun stopRecordingAfterPending(activity: NativeMainActivity) {
            activity.cameraReady = false
            activity.recordingViewModel?.stopAfterPending()
        }

        private fun reportCameraFailure(activity: NativeMainActivity, error: Throwable) {
            activity.cameraReady = false
            // Falls back to a fixed message when the throwable has none.
            activity.cameraError = error.message ?: "预览初始化失败"
            // The retry runs on lifecycleScope, so it is cancelled if the activity is destroyed
            // first.
            activity.lifecycleScope.launch {
                recoverPreview(activity)
            }
        }

    }

}
