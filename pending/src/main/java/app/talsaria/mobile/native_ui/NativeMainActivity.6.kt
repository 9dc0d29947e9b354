package app.talsaria.mobile.native_ui

import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import android.view.KeyEvent
import androidx.lifecycle.lifecycleScope
import app.talsaria.mobile.NativeBackupActivity
import app.talsaria.mobile.TalsaRiaApplication
import app.talsaria.mobile.access.NativeProtectedActivity
import app.talsaria.mobile.domain.model.ExternalScannerKeyInput
import app.talsaria.mobile.domain.model.ExternalScannerParser
import app.talsaria.mobile.storage.NativeAppLog
import kotlinx.coroutines.launch

class NativeMainActivity : NativeProtectedActivity() {

    private var controller: NativeRecordingController? = null
    internal var recordingViewModel: RecordingViewModel? = null
    private var selectedCameraId: String? = null
    private var selectedFrontFacing = false
    internal val externalParser = ExternalScannerParser()
    private val barcodeFrames = NativeBarcodeFrameProcessor()
    private var selectedZoomFactor = 1.0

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
        // Picks the opposite of the current facing. When the facing is unknown, this picks front.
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
        // Marking the camera not ready and clearing frame history keeps frames from the old camera
        // from confirming a code on the new one.
        cameraReady = false
        barcodeFrames.reset()
        initializeIfReady()
    }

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
        // Requests the opposite of the current torch state. An unknown state counts as off.
        controller?.setTorch(cameraInfo?.torchEnabled != true) { result ->
            torchPending = false
            cameraInfo = controller?.info
            result.exceptionOrNull()?.let { scanNotice = it.message ?: "补光灯切换失败" }
        }
    }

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
            // The pending flag is cleared before this check, so a probe that ends in the
            // background does not block the next probe.
            if (!foreground || isFinishing || isDestroyed) return@probe
            cameraInfo = controller?.info
            cameraError = result.exceptionOrNull()?.message
            // A probe that succeeds with the result "unsupported" still leaves the camera not
            // ready.
            cameraReady = result.isSuccess && result.getOrNull() != "unsupported"
            scanNotice = result.getOrNull()?.nativeCapabilityMessage()
            if (cameraReady) {
                // Camera barcode scanning is on while pairing, or when no external scanner is
                // enabled.
                controller?.setScanning(
                    pairingQr || workSettings?.externalScannerEnabled != true
                )
            }
        }
    }

    fun completeCurrentRecording() {
        externalParser.invalidateWaybill()
        recordingViewModel?.stopAfterPending()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString("nativeSelectedCameraId", selectedCameraId)
        outState.putBoolean("nativeFrontFacing", selectedFrontFacing)
        super.onSaveInstanceState(outState)
    }

    fun retryOrderReceiver() {
        startOrderReceiver()
    }

    private fun startOrderReceiver() {
        if (!foreground) return
        lifecycleScope.launch {
            val status = (application as TalsaRiaApplication).refreshOrderReceiver()
            // Checked again after the suspend, because the activity may have left the foreground
            // while waiting.
            if (!foreground) return@launch
            val url = status["url"] as? String
            val notice = when {
                status["running"] == true && !url.isNullOrEmpty() -> "订单接收：$url"

                else -> status["errorMessage"] as? String
            }
            receiverNotice = notice
            // Retry is offered whenever the receiver is not running, even if there is no error
            // message.
            receiverRetryAvailable = status["running"] != true
        }
    }

    private fun handleCameraEvent(name: String, payload: Any?) {
        if (!foreground) return
        val state = recordingViewModel ?: return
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
                state.stopAfterPending()
            }

            "barcodeFrame" -> {
                if (!cameraReady) {
                    return
                }
                if (pairingQr) {
                    val frame = payload.nativePairingFrame()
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
                // With an external scanner enabled, camera frames are used only for pairing and
                // never for waybills.
                if (settings.externalScannerEnabled) {
                    return
                }
                val ui = state.state.value
                val recordingReady = !orderLookupPending &&
                    !settingsChangePending &&
                    ui.state in setOf(RecordingUiState.IDLE, RecordingUiState.RECORDING)
                // Map entries without a string value are dropped, and a missing area counts as 0.
                // A payload that is not a list ends handling.
                val values = (payload as? List<*>)?.mapNotNull {
                    val item = it as? Map<*, *> ?: return@mapNotNull null
                    val value = item["value"] as? String ?: return@mapNotNull null
                    BarcodeFrameCandidate(
                        value = value,
                        format = item["format"] as? String,
                        area = (item["area"] as? Number)?.toLong() ?: 0L
                    )
                } ?: return
                val frame = barcodeFrames.process(
                    candidates = values,
                    elapsedRealtimeMillis = SystemClock.elapsedRealtime(),
                    workMinimumLength = settings.scanRules.workMinimumLength,
                    recordingReady = recordingReady,
                    baseRule = settings.scanRules.baseRule,
                    activeCustomRules = settings.scanRules.activeCustom
                )
                // The current notice is kept unless this frame brings a new one.
                frame.notice?.let { scanNotice = it }
                // Command codes are handled even when not scanning or not ready, and they never
                // become tracking numbers.
                when (frame.command) {
                    NativeBarcodeCandidatePolicy.Command.SHIPPING -> {
                        changeOperationMode("shipping")
                        return
                    }

                    NativeBarcodeCandidatePolicy.Command.RETURN -> {
                        changeOperationMode("return")
                        return
                    }

                    NativeBarcodeCandidatePolicy.Command.START -> {
                        beginScanning()
                        return
                    }

                    NativeBarcodeCandidatePolicy.Command.STOP -> {
                        endScanning()
                        return
                    }

                    null -> Unit
                }
                // A confirmed code is used only while scanning, with no lookup or settings change
                // pending.
                if (!recordingReady ||
                    !scanning ||
                    frame.confirmedCode.isBlank()
                ) {
                    return
                }
                scanNotice = null
                when (ui.state) {
                    RecordingUiState.IDLE -> recordTracking(
                        frame.confirmedCode,
                        split = false
                    )

                    // In sameCodeStop, scanning the current code again stops recording, and a
                    // different code is ignored. In other modes, a different code starts a split
                    // recording, and the same code is ignored.
                    RecordingUiState.RECORDING -> if (settings.workMode == "sameCodeStop") {
                        if (ui.trackingNumber == frame.confirmedCode) {
                            state.stopAfterPending()
                        }
                    } else if (ui.trackingNumber != frame.confirmedCode) {
                        recordTracking(frame.confirmedCode, split = true)
                    }

                    else -> Unit
                }
            }
        }
    }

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
     * Adds the scanning state and the idle or recording state to externalInputEnabled(). No order
     * lookup, settings change, access check or storage check may be pending.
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

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val settings = workSettings
        // This gate is looser than externalInputEnabled(). The parser keeps reading while the
        // camera is not ready, and each callback applies the full checks itself.
        if (settings == null ||
            !settings.externalScannerEnabled ||
            !foreground ||
            !resumed ||
            !hasWindowFocus() ||
            pairingQr
        ) {
            // Clears any partly read scanner text while input is not eligible, so leftover keys
            // are not joined to a later scan.
            externalParser.interrupt()
            return super.dispatchKeyEvent(event)
        }
        // Keys go to the scanner input first. Any key it does not consume falls through to normal
        // dispatch, so ordinary keyboard use still works.
        val consumed = ExternalScannerKeyInput.dispatch(event) { text ->
            externalParser.process(
                value = text,
                recordingActive =
                    recordingViewModel?.state?.value?.state == RecordingUiState.RECORDING,
                receivedAt = event.eventTime,
                accept = {
                    if (!externalWaybillAllowed()) return@process false
                    recordTracking(
                        it,
                        split =
                            recordingViewModel?.state?.value?.state ==
                                RecordingUiState.RECORDING
                    )
                    true
                },
                stop = { externalWaybillAllowed() },
                addMode = {
                    if (externalWaybillAllowed()) changeOperationMode(it)
                },
                end = {
                    if (externalInputEnabled() && scanning) endScanning()
                }
            )
        }
        return consumed || super.dispatchKeyEvent(event)
    }
}
