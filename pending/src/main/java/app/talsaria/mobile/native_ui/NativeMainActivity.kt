package app.talsaria.mobile.native_ui

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.lifecycleScope
import app.talsaria.mobile.MaxVolumeController
import app.talsaria.mobile.NativeBackupRuntime
import app.talsaria.mobile.OrderInfoRecord
import app.talsaria.mobile.access.NativeProtectedActivity
import app.talsaria.mobile.domain.model.ExternalScannerParser
import app.talsaria.mobile.native_db.NativeMigrationCoordinator
import app.talsaria.mobile.native_db.RoomRecordingWriter
import app.talsaria.mobile.storage.NativeWorkSettings
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class NativeMainActivity : NativeProtectedActivity() {
    private var backupRuntime: NativeBackupRuntime? = null
    private var startupJob: Job? = null
    private var lensSwitchJob: Job? = null
    /**
     * Compose-observed flags below trigger recomposition when set; plain vars do not.
     */
    private var startupReady by mutableStateOf(false)
    private var recoveryNotice by mutableStateOf<String?>(null)
    private var previewBinding: NativePreviewBinding? = null
    private var permissionGate: NativeCameraPermissionGate? = null
    private var recordingViewModel: RecordingViewModel? = null
    private var orderWriter: RoomRecordingWriter? = null
    private var migrationCoordinator: NativeMigrationCoordinator? = null
    private var sessionSnapshotStore: RecordingSessionSnapshotStore? = null
    private var nativeProvider: AndroidPreviewSurfaceProvider? = null
    private var controller: NativeRecordingController? = null
    private var storageCoordinator: NativeStorageCoordinator? = null
    private lateinit var speechQueue: NativeSpeechQueue
    private var cameraReady by mutableStateOf(false)
    private var cameraConfigurationPending by mutableStateOf(false)
    private var cameraError by mutableStateOf<String?>(null)
    private var cameraInfo by mutableStateOf<NativeCameraInfo?>(null)
    private var selectedCameraId: String? = null
    private var selectedFrontFacing: Boolean = false
    private var foreground by mutableStateOf(false)
    // The parser starts out interrupted until scanning is started.
    private val externalParser = ExternalScannerParser().apply { interrupt() }
    private var lastExternalWarning = -1_000L
    private var resumed by mutableStateOf(false)
    private val barcodeFrames = NativeBarcodeFrameProcessor()
    private var scanNotice by mutableStateOf<String?>(null)
    private var scanning by mutableStateOf(false)
    private var autoStartPending = true
    private var pairingQr by mutableStateOf(false)
    private var selectedZoomFactor = 1.0
    private var windowFocused by mutableStateOf(false)
    private var torchPending by mutableStateOf(false)
    private var orderLookupPending by mutableStateOf(false)
    private var settingsChangePending by mutableStateOf(false)
    private var storageCheckPending by mutableStateOf(false)
    private var accessCheckPending by mutableStateOf(false)
    private var receiverNotice by mutableStateOf<String?>(null)
    private var receiverRetryAvailable by mutableStateOf(false)
    private var workSettings by mutableStateOf<NativeWorkSettings?>(null)
    private var settingsJob: Job? = null
    private var workGeneration = 0L
    private var volumeController: MaxVolumeController? = null
    private val orderListener: (List<OrderInfoRecord>) -> Unit = { orders ->
        runOnUiThread {
            // Orders arriving while not in the foreground are dropped, not queued.
            if (foreground) orders.forEach { order ->
                val state = recordingViewModel?.state?.value
                // Test orders are only announced and never attached to a recording.
                if (order.isTest) speechQueue.enqueueFixed("testOrderReceived")
                else if (state?.recordingId != null &&
                    state.trackingNumber == order.trackingNumber) {
                    // Matching needs an active recording whose tracking number equals the order's.
                    val recordingId = state.recordingId ?: return@forEach
                    val writer = orderWriter ?: return@forEach
                    // The view model is captured now so the coroutine reports to the instance that
                    // matched, even if the field changes meanwhile.
                    val viewModel = recordingViewModel
                    lifecycleScope.launch {
                        writer.attachOrderInfo(recordingId, order)
                        viewModel?.onOrderInfo(order)
                        // The receiver notice is cleared only after the order info has been
                        // written and delivered.
                        receiverNotice = null
                    }
                }
            }
        }
    }
    /**
     * Registered as a property initializer so registration happens before the activity is started,
     * which the Activity Result API requires.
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
    private val recreateAfterRevocation = true

    companion object {
        const val EXTRA_OPERATION_MODE = "recording_operation_mode"
        const val EXTRA_STARTUP_ERROR = "recording_startup_error"
    }
}
