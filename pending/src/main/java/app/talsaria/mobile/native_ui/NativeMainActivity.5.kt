package app.talsaria.mobile.native_ui

import androidx.lifecycle.lifecycleScope
import app.talsaria.mobile.TalsaRiaApplication
import app.talsaria.mobile.WorkCameraOption
import app.talsaria.mobile.access.NativeProtectedActivity
import app.talsaria.mobile.domain.model.ExternalScannerParser
import app.talsaria.mobile.domain.model.WorkCameraSelection
import app.talsaria.mobile.storage.NativeSettingsStore
import app.talsaria.mobile.storage.NativeWorkSettings
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.math.abs

class NativeMainActivity : NativeProtectedActivity() {
    private var controller: NativeRecordingController? = null
    private var selectedCameraId: String? = null
    private var selectedZoomFactor: Double = 1.0
    private var selectedFrontFacing: Boolean = false
    private var lensSwitchJob: Job? = null
    internal lateinit var externalParser: ExternalScannerParser
    private lateinit var barcodeFrames: NativeBarcodeFrameProcessor
    internal var recordingViewModel: RecordingViewModel? = null
    private var workGeneration: Long = 0L

    internal suspend fun configureWorkLens(
        settings: NativeWorkSettings,
        selection: WorkCameraSelection,
        front: Boolean,
    ): NativeCameraInfo = suspendCancellableCoroutine { continuation ->
        val active = controller
        // A missing controller fails the suspension at once, so the caller never waits on a
        // callback that cannot come.
        if (active == null) {
            continuation.resumeWithException(NativeCameraStateException("camera_closed", "相机已关闭"))
            return@suspendCancellableCoroutine
        }
        active.initialize(
            settings = settings,
            selectedCameraId = selection.cameraId,
            frontFacing = front,
            selectedZoomFactor = selection.zoomFactor,
            callback = { result ->
                result.fold(
                    onSuccess = {
                        if (continuation.isActive) {
                            continuation.resume(it)
                        } else {
                            // The caller is gone; release the camera it configured.
                            active.releaseAfterCancelledInitialize()
                        }
                    },
                    onFailure = { error ->
                        if (continuation.isActive) continuation.resumeWithException(error)
                    },
                )
            },
        )
    }

    internal fun switchWorkLens(option: WorkCameraOption) {
        if (!canSwitchWorkLens()) return
        // Only options offered by the current camera are accepted. Without camera info the list is
        // empty, so every request is dropped.
        if (option !in cameraInfo?.zoomOptions.orEmpty()) return
        val current = cameraInfo
        // A request matching the current rear lens within 0.01 zoom and the saved work camera does
        // nothing. A front-facing camera always switches back.
        if (current != null && !current.frontFacing &&
            current.cameraId == option.selection.cameraId &&
            abs(current.zoomFactor - option.selection.zoomFactor) < 0.01 &&
            workSettings?.workCamera == option.selection
        ) return
        performWorkLensSwitch(option.selection)
    }

    private fun performWorkLensSwitch(selection: WorkCameraSelection) {
        val baseline = workSettings ?: return
        // This is captured before any state changes so a failed switch can restore the lens that
        // was actually in use.
        val previous = WorkCameraSelection(selectedCameraId, selectedZoomFactor)
        val previousFront = selectedFrontFacing
        val torch = cameraInfo?.torchEnabled == true
        val previouslyScanning = scanning
        // Completions are ignored once the work generation has moved on.
        val generation = workGeneration
        // The camera is marked unavailable and frame and scanner input are stopped, so no barcode
        // read during the switch is acted on.
        cameraConfigurationPending = true
        cameraReady = false
        cameraError = null
        barcodeFrames.reset()
        externalParser.interrupt()
        controller?.setScanning(false)
        scanNotice = "正在切换镜头"

        // Re-derives every apply/resume condition before the lens task writes state.
        fun current(
            generation: Long,
            expectedScanning: Boolean,
            settings: NativeWorkSettings,
        ): Boolean {
            // A scanning state different from the one at the start means the user stopped or
            // restarted work mid-switch, so the result is stale.
            if (!foreground || generation != workGeneration || scanning != expectedScanning) {
                return false
            }
            if (recordingViewModel?.state?.value?.state != RecordingUiState.IDLE ||
                isFinishing ||
                isDestroyed ||
                workSettings != settings
            ) {
                return false
            }

            return (application as TalsaRiaApplication).nativeAccess.isAuthorized()
        }

        lensSwitchJob = lifecycleScope.launch {
            try {
                val store = NativeSettingsStore(this@NativeMainActivity)
                val outcome = transitionNativeWorkLens(
                    requested = selection,
                    previous = previous,
                    previousFrontFacing = previousFront,
                    settings = baseline,
                    isCurrent = { current(generation, previouslyScanning, baseline) },
                    configure = { requested, front -> configureWorkLens(baseline, requested, front) },
                    persist = store::saveWorkCamera,
                )
                when (outcome) {
                    is NativeWorkLensOutcome.Applied -> {
                        // Only an applied switch becomes the previous selection for a later switch.
                        selectedCameraId = selection.cameraId
                        selectedZoomFactor = selection.zoomFactor
                        // An applied selection is always a rear lens. The selection carries no
                        // facing.
                        selectedFrontFacing = false
                        cameraInfo = outcome.info
                        cameraReady = true
                        workSettings = outcome.settings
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
                    // If the activity is in the background or finishing, nothing is changed.
                    NativeWorkLensOutcome.Interrupted -> if (foreground && !isFinishing) {
                        if (scanning) endScanning()
                        cameraError = "镜头切换条件已变化，请主动重试"
                    }
                }
            } catch (cancelled: CancellationException) {
                // Cancellation is rethrown so the coroutine ends normally, and the finally block
                // still clears the pending flag.
                throw cancelled
            } catch (error: Exception) {
                // Errors surface only while this switch is still the current work generation.
                if (foreground && generation == workGeneration) {
                    endScanning()
                    cameraReady = false
                    cameraError = "镜头偏好恢复失败，请主动重试：${error.message}"
                }
            } finally {
                cameraConfigurationPending = false
                // Scanning resumes for every outcome that left the camera ready. In external
                // scanner mode camera scanning stays off unless a pairing QR is expected.
                if (foreground && cameraReady && generation == workGeneration) {
                    val scannerMode = !pairingQr && workSettings?.externalScannerEnabled == true
                    controller?.setScanning(!scannerMode)
                    // The torch is turned back on only if it was on before and the new lens has a
                    // flash.
                    if (torch && cameraInfo?.flashAvailable == true) {
                        torchPending = true
                        controller?.setTorch(true) { result ->
                            torchPending = false
                            if (foreground && generation == workGeneration) {
                                // The torch result is applied only if no newer switch has started.
                                cameraInfo = controller?.info
                                result.exceptionOrNull()?.let { scanNotice = "镜头已就绪，补光灯恢复失败：${it.message}" }
                            }
                        }
                    }
                }
            }
        }
    }
}
