package app.talsaria.mobile.native_ui

import android.os.SystemClock
import androidx.lifecycle.lifecycleScope
import app.talsaria.mobile.TalsaRiaApplication
import app.talsaria.mobile.access.NativeProtectedActivity
import app.talsaria.mobile.domain.model.ExternalScannerParser
import java.util.Locale
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class NativeMainActivity : NativeProtectedActivity() {
    private var lensSwitchJob: Job? = null
    private var autoStartPending = true
    private var workGeneration = 0L
    private var recordingViewModel: RecordingViewModel? = null
    private var storageCoordinator: NativeStorageCoordinator? = null
    private lateinit var speechQueue: NativeSpeechQueue
    private lateinit var permissionGate: NativeCameraPermissionGate
    private val externalParser = ExternalScannerParser()
    private val barcodeFrames = NativeBarcodeFrameProcessor()
    /**
     * Starting this far below zero makes the first warning always pass the one-second check.
     * Long.MIN_VALUE itself would overflow in the subtraction and go negative.
     */
    private var lastExternalWarning = Long.MIN_VALUE / 4

    // Text collected from key events; dropped while external input is disabled.
    private fun handleExternalText(text: String) {
        if (externalInputEnabled()) {
            receiveExternalInput(text)
        } else {
            externalParser.interrupt()
        }
    }

    private fun rejectExternalInput(reason: String) {
        setScanNotice(reason)
        val now = SystemClock.elapsedRealtime()
        // Spoken warnings are throttled to one per second, but the on-screen notice above is still
        // updated for every rejection.
        if (now - lastExternalWarning >= 1_000) {
            lastExternalWarning = now
            // Any pending warning with the same incident key is cleared first, so repeated
            // rejections leave only the latest one queued.
            speechQueue.resolveIncident("externalScannerRejected")
            speechQueue.enqueueDynamic(
                text = reason,
                interactive = true,
                incidentKey = "externalScannerRejected"
            )
        }
    }

    private fun receiveExternalInput(value: String) {
        val now = SystemClock.elapsedRealtime()
        val events = externalParser.feed(value, now, externalWaybillAllowed())
        for (event in events) {
            when (event) {
                is ExternalScannerParser.Event.Rejected -> rejectExternalInput(event.reason)
                is ExternalScannerParser.Event.Complete ->
                    handleExternalFrame(event.frame, now)
            }
        }
    }

    private fun handleExternalFrame(
        frame: ExternalScannerParser.Frame,
        now: Long
    ) {
        // The state is checked again for each frame, because events from one feed are handled in
        // sequence and an earlier one may change it.
        if (!externalInputEnabled()) {
            externalParser.interrupt()
            return
        }
        // Duplicates are dropped silently, before any rejection, so one scan read twice gives no
        // warning.
        if (externalParser.isDuplicate(frame.value, now)) return
        val viewModel = recordingViewModel ?: return
        val current = viewModel.state.value ?: return
        when (ExternalScannerParser.command(frame.value)) {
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
                // accept is called only after every check passes, so a rejected frame is never
                // recorded as accepted.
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
                // In sameCodeStop mode, scanning the code being recorded ends the recording. The
                // stored number is trimmed and uppercased before it is compared.
                val stopCode =
                    settings.workMode == "sameCodeStop" &&
                    current.state == RecordingUiState.RECORDING &&
                    current.trackingNumber?.trim()?.uppercase(Locale.ROOT) == frame.value

                // A stop code skips the length and custom rules, so those rules can never block
                // ending a recording.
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
                setScanNotice(null)
                // A different code while recording in sameCodeStop mode does nothing. In other
                // modes it splits, unless it equals the current number.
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
        // This is cleared before the permission check, so auto-start runs at most once even when
        // permissions are denied.
        autoStartPending = false
        val cameraAndAudio =
            workSettings?.recordAudioEnabled ?: true
        if (permissionGate.isPermanentlyDenied(cameraAndAudio)) {
            setScanNotice("需要相机及所选收音权限，请点击开始按钮前往设置")
        } else {
            beginScanning()
        }
    }

    fun beginScanning() {
        // Start requests are ignored while a lens switch is still running.
        if (lensSwitchJob?.isActive == true) return
        autoStartPending = false
        withFreshAccess {
            withRecordingSpace { beginAuthorizedScanning() }
        }
    }

    private fun withRecordingSpace(action: () -> Unit) {
        // A call made while a check is pending is dropped, not queued.
        if (storageCheckPending) return
        // The waybill state is invalidated before the async check, so frames scanned earlier are
        // not carried into the new session.
        externalParser.invalidateWaybill()
        storageCheckPending = true
        val generation = workGeneration
        lifecycleScope.launch {
            try {
                // A missing coordinator counts as no space.
                val available = storageCoordinator?.check() == true
                // The action runs only if nothing bumped workGeneration, the activity is still in
                // the foreground and access is still authorized.
                if (
                    available &&
                    foreground &&
                    generation == workGeneration &&
                    (application as TalsaRiaApplication).nativeAccess.isAuthorized()
                ) action()
            } finally {
                // The flag is cleared in finally, so a failed or cancelled check does not block
                // later starts.
                storageCheckPending = false
            }
        }
    }

    fun beginPairingScan() {
        withFreshAccess {
            // State is checked inside the callback because it may change during the async access
            // check.
            if (scanning) return@withFreshAccess
            val current = recordingViewModel
                ?.state?.value?.state ?: return@withFreshAccess
            if (current != RecordingUiState.IDLE) return@withFreshAccess
            pairingQr = true
            barcodeFrames.reset()
            setScanNotice("请将电脑连接二维码放入预览画面")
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

    fun cancelPairingScan() {
        pairingQr = false
        barcodeFrames.reset()
        setScanNotice(null)
    }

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

    private fun beginAuthorizedScanning() {
        // An active pairing scan takes precedence over normal scanning.
        if (pairingQr) return
        // Buffers are reset only when scanning begins, not when it is already running.
        if (!scanning) barcodeFrames.reset()
        if (!scanning) externalParser.interrupt()
        scanning = true
        val settings = workSettings
        setScanNotice(
            if (settings?.externalScannerEnabled == true)
                "等待扫码枪输入，请先扫描一次校准，再重新扫描"
            else "等待扫描面单"
        )
        val cameraAndAudio =
            workSettings?.recordAudioEnabled ?: true
        if (!permissionGate.isGranted(cameraAndAudio)) {
            if (permissionGate.isPermanentlyDenied(cameraAndAudio)) {
                permissionGate.openAppSettings()
            } else requestNativePermissions()
            return
        }
        initializeIfReady()
    }

}
