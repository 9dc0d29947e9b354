package app.talsaria.mobile.native_ui

import android.content.res.Configuration
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import app.talsaria.mobile.MaxVolumeController
import app.talsaria.mobile.NativeBackupRuntime
import app.talsaria.mobile.TalsaRiaApplication
import app.talsaria.mobile.access.NativeProtectedActivity
import app.talsaria.mobile.domain.model.ExternalScannerParser
import app.talsaria.mobile.domain.model.WorkCameraSelection
import app.talsaria.mobile.storage.NativeSettingsStore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class NativeMainActivity : NativeProtectedActivity() {
    private lateinit var permissionGate: NativeCameraPermissionGate
    private lateinit var speechQueue: NativeSpeechQueue
    private val externalParser: ExternalScannerParser
    private val barcodeFrames: NativeBarcodeFrameProcessor
    private var controller: NativeRecordingController? = null
    private var nativeProvider: AndroidPreviewSurfaceProvider? = null
    private var backupRuntime: NativeBackupRuntime? = null
    private var volumeController: MaxVolumeController? = null
    private var settingsJob: Job? = null
    private var startupJob: Job? = null
    private var lensSwitchJob: Job? = null
    private var workGeneration: Long = 0L
    private var selectedCameraId: String? = null
    private var selectedZoomFactor: Double = 0.0
    private var selectedFrontFacing: Boolean = false
    private var autoStartPending: Boolean = false
    var recordingViewModel: RecordingViewModel? = null
    var storageCoordinator: NativeStorageCoordinator? = null

    override fun onAuthorizedStart() {
        if (isFinishing || !hasRecordingEntryPermissions()) return
        foreground = true
        storageCoordinator?.setForeground(true)
        backupRuntime?.setForeground(true)
        cameraReady = false
        settingsJob?.cancel()
        // onStop bumps workGeneration, so a settings load that finishes after the activity stopped
        // sees a different value and exits without applying anything.
        val generation = workGeneration
        if (startupReady) settingsJob = lifecycleScope.launch {
            try {
                // Waits for any running lens switch, so the loaded camera selection is not applied
                // in the middle of that switch.
                lensSwitchJob?.join()
                val settings = NativeSettingsStore(this@NativeMainActivity).load()
                if (!foreground || generation != workGeneration) return@launch
                // Barcode frame state is cleared only when the scan rules actually changed.
                if (workSettings?.scanRules != settings.scanRules) barcodeFrames.reset()
                externalParser.interrupt()
                workSettings = settings
                // A front-facing selection is kept; otherwise the stored work camera and zoom
                // replace the current selection.
                if (!selectedFrontFacing) {
                    selectedCameraId = settings.workCamera.cameraId
                    selectedZoomFactor = settings.workCamera.zoomFactor
                }
                speechQueue.enabled = true
                applyVolumePreference()
                backupRuntime?.refreshSettings()
                initializeIfReady()
                startOrderReceiver()
                startScanningOnEntry()
            } catch (exception: Exception) {
                // Cancellation from onStop or a newer start is rethrown, so it is never shown as a
                // camera error.
                if (exception is CancellationException) throw exception
                cameraReady = false
                cameraError = exception.message
            }
        }
    }

    private fun hasRecordingEntryPermissions(): Boolean {
        if (permissionGate.isGranted(requireMicrophone = true)) return true
        Toast.makeText(this, "请在首页允许相机和麦克风权限后再进入录像", Toast.LENGTH_LONG).show()
        finish()
        return false
    }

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

    override fun onStop() {
        externalParser.interrupt()
        // OR keeps an earlier pending auto-start, so it is not lost if scanning was already off at
        // this stop.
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

    internal fun initializeIfReady() {
        val settings = workSettings
        if (
            settings == null || NativeCameraSearchHandoff.busy || cameraConfigurationPending ||
            !foreground || !startupReady
        ) return
        val provider = nativeProvider ?: return
        if (!provider.isReady()) return
        if (!::permissionGate.isInitialized) return
        val gate = permissionGate
        val state = recordingViewModel?.state?.value?.state
        // The microphone is required only when audio recording is on and no pairing QR scan is
        // active.
        if (!gate.isGranted(requireMicrophone = settings.recordAudioEnabled && !pairingQr)) return
        // The camera is configured only while the recorder is idle; a null view model or state
        // also returns here.
        if (state != RecordingUiState.IDLE) return
        val activeController = controller ?: return
        externalParser.invalidateWaybill()
        // Set before initialize and cleared only in its callback; this blocks re-entry and lens
        // switches while configuration runs.
        cameraConfigurationPending = true
        activeController.initialize(
            settings,
            selectedCameraId,
            selectedFrontFacing,
            selectedZoomFactor,
        ) { error ->
            cameraConfigurationPending = false
            // The callback may arrive after stop or destroy; its result is then dropped.
            if (!foreground || isFinishing || isDestroyed) return@initialize
            // An "unsupported" capability mode leaves the camera not ready even when no error is
            // reported.
            cameraReady = error == null &&
                controller?.info?.capabilityMode != "unsupported"
            cameraError = error?.message
            if (error == null) cameraInfo = controller?.info
            if (error == null && foreground) {
                // The camera scans barcodes while pairing a QR code or when the external scanner
                // is not enabled.
                controller?.setScanning(pairingQr || workSettings?.externalScannerEnabled != true)
            }
        }
    }

    internal suspend fun releaseCameraForSearch() {
        if (foreground) throw NativeCameraStateException("workbench_active", "请先返回录像列表再扫码搜索")
        // Startup must finish before the camera can be released.
        startupJob?.join()
        recordingViewModel?.awaitStoppedForCameraSearch()
        cameraReady = false
        val activeController = controller ?: return
        // Release completes even if the calling coroutine is cancelled, so the camera is not left
        // half-released.
        withContext(NonCancellable) {
            activeController.releaseForSearch()
        }
    }

    internal fun resumeAfterCameraSearch() {
        initializeIfReady()
    }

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

    fun selectLens(cameraId: String?) {
        if (!foreground || cameraConfigurationPending || scanning || pairingQr || orderLookupPending ||
            settingsChangePending || accessCheckPending || storageCheckPending || torchPending
        ) return
        val state = recordingViewModel?.state?.value?.state
        if (state != RecordingUiState.IDLE) return
        if (cameraId != null) {
            // With no camera info the request is ignored; a non-null id must match one of the zoom
            // options.
            val zoomOptions = cameraInfo?.zoomOptions ?: return
            if (zoomOptions.isEmpty() || zoomOptions.none { it.selection.cameraId == cameraId }) return
        }
        performWorkLensSwitch(WorkCameraSelection(cameraId = cameraId))
    }

    private fun canSwitchWorkLens(): Boolean {
        val state = recordingViewModel?.state?.value?.state
        return foreground && resumed && windowFocused && cameraReady && !cameraConfigurationPending &&
            !pairingQr && !orderLookupPending && !settingsChangePending && !accessCheckPending &&
            !storageCheckPending && !torchPending && (lensSwitchJob == null ||
            !lensSwitchJob!!.isActive) && state == RecordingUiState.IDLE &&
            (application as TalsaRiaApplication).nativeAccess.isAuthorized
    }

}
