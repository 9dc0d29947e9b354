package app.talsaria.mobile.native_ui

import androidx.activity.result.ActivityResultLauncher
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.lifecycle.lifecycleScope
import app.talsaria.mobile.NativeBackupRuntime
import app.talsaria.mobile.TalsaRiaApplication
import app.talsaria.mobile.access.NativeProtectedActivity
import app.talsaria.mobile.domain.model.ExternalScannerParser
import app.talsaria.mobile.storage.NativeSettingsStore
import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// This file shows the last part of NativeMainActivity. It deals with starting a manual
// scan, recording a tracking number, switching the operation mode, ending scanning and
// requesting permissions. Members used here but declared in other parts of the class:
//   var cameraReady: Boolean (private set)
//   private var foreground: Boolean
//   private var pairingQr: Boolean
//   private var orderLookupPending: Boolean
//   private var settingsChangePending: Boolean
//   private var workSettings: NativeWorkSettings?
//   private fun setScanNotice(s: String)
//   private fun setScanning(z: Boolean)
//   private fun withRecordingSpace(action: () -> Unit)
//   private fun withFreshAccess(action: () -> Unit)
//   private fun beginAuthorizedScanning()
@OptIn(ExperimentalMaterial3Api::class)
class NativeMainActivity : NativeProtectedActivity() {
    private var controller: NativeRecordingController? = null
    private var backupRuntime: NativeBackupRuntime? = null
    private lateinit var permissionGate: NativeCameraPermissionGate
    private var recordingViewModel: RecordingViewModel? = null
    private lateinit var speechQueue: NativeSpeechQueue
    private val barcodeFrames: NativeBarcodeFrameProcessor
    private val externalParser: ExternalScannerParser
    private var storageCoordinator: NativeStorageCoordinator? = null
    private val permissionLauncher: ActivityResultLauncher<Array<String>>

    private var autoStartPending = false
    private var startupJob: Job? = null
    private var settingsJob: Job? = null
    private var workGeneration = 0L

    fun startManual(trackingNumber: String) {
        withFreshAccess {
            val custom = workSettings?.scanRules?.activeCustom
            val rejection = custom?.rejection(trackingNumber)
            if (rejection != null) setScanNotice(rejection)
            else if (cameraReady) withRecordingSpace {
                beginAuthorizedScanning()
                // append = false starts a fresh recording rather than splitting the current one.
                recordTracking(trackingNumber.trim(), append = false)
            }
        }
    }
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
        // speechQueue is lateinit and may not be set yet if access is revoked early in startup.
        if (::speechQueue.isInitialized) speechQueue.setEnabled(false)
        recordingViewModel?.close()
    }

    private fun recordTracking(tracking: String, append: Boolean) {
        val settings = workSettings ?: return
        val model = recordingViewModel ?: return
        if (orderLookupPending || settingsChangePending || !foreground || !cameraReady) return
        val application = application as TalsaRiaApplication
        if (!application.nativeAccess.isAuthorized()) return
        externalParser.invalidateWaybill()
        // Set before launching and cleared only in finally, so a second scan is ignored (see the
        // guard above) until this lookup completes or fails.
        orderLookupPending = true
        // Snapshot of workGeneration; endScanning bumps it, so a lookup that finishes after
        // scanning ended is discarded below.
        val generation = workGeneration
        lifecycleScope.launch {
            try {
                val record = withContext(Dispatchers.IO) { orderLookup(this@NativeMainActivity, tracking) }
                // Foreground and authorization are checked again because either may have changed
                // during the IO lookup.
                if (!foreground || generation != workGeneration || !application.nativeAccess.isAuthorized()) return@launch
                // A random UUID gives each recording its own file, so earlier output is never
                // overwritten.
                val output = File(filesDir, "native-recording-${UUID.randomUUID()}.mp4").absolutePath
                val payload = record?.toJson()?.toString()
                if (append) model.split(output, tracking, settings.operationMode, payload, settings.maxRecordingSeconds, settings.duplicateScanRule)
                else model.start(output, settings.recordAudioEnabled, tracking, settings.operationMode, payload, settings.maxRecordingSeconds, settings.duplicateScanRule)
            } catch (error: Exception) {
                // Cancellation is rethrown so a cancelled coroutine stops quietly instead of
                // showing a scan notice.
                if (error is CancellationException) throw error
                setScanNotice(error.message ?: "订单读取失败，请重新扫描面单")
                barcodeFrames.reset()
            } finally { orderLookupPending = false }
        }
    }

    fun changeOperationMode(mode: String) {
        if (!foreground || mode !in setOf("shipping", "return") || settingsChangePending) return
        // Choosing the current mode does nothing: no save, notice or speech.
        if (workSettings?.operationMode == mode) return
        externalParser.invalidateWaybill()
        // Blocks recordTracking and further mode changes until the save finishes or fails.
        settingsChangePending = true
        lifecycleScope.launch {
            try {
                workSettings = NativeSettingsStore(this@NativeMainActivity).update("operationMode", mode)
                setScanNotice(if (mode == "return") "已切换退货模式，下一单生效" else "已切换发货模式，下一单生效")
                speechQueue.enqueueFixed(if (mode == "return") "returnMode" else "shippingMode")
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                setScanNotice(error.message ?: "模式保存失败")
            } finally { settingsChangePending = false }
        }
    }


    fun endScanning() {
        externalParser.interrupt()
        autoStartPending = false
        setScanning(false)
        // Invalidates any order lookup still in flight that captured the old value.
        workGeneration += 1
        recordingViewModel?.stopAfterPending()
        storageCoordinator?.workEnded()
    }

    fun requestNativePermissions() {
        // Pairing never requests audio; with no settings loaded yet, audio is requested by
        // default.
        val audio = if (pairingQr) false else workSettings?.recordAudioEnabled ?: true
        permissionGate.markRequested(audio)
        permissionLauncher.launch(permissionGate.permissions(audio))
    }

    companion object
}
