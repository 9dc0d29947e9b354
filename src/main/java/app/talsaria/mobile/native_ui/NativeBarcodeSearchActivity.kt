/*
 * Runs a camera screen that reads barcodes and returns either a tracking number for search or,
 * when the intent asks for pairing, an address decoded from a QR code. onAuthorizedStart calls
 * restart, which takes a handoff lease, loads settings and builds the preview provider, recording
 * controller and binding. openWhenReady then initializes the controller and turns scanning on.
 * Controller frames go through frame, which sets a result and finishes. closeCamera tears
 * everything down and bumps generation, so callbacks from an older session see a different epoch
 * and do nothing.
 */
package app.talsaria.mobile.native_ui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Bundle
import android.os.SystemClock
import android.view.WindowManager
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.lifecycleScope
import app.talsaria.mobile.access.NativeProtectedActivity
import app.talsaria.mobile.storage.NativeSettingsStore
import app.talsaria.mobile.storage.NativeWorkSettings
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

internal class NativeBarcodeSearchActivity : NativeProtectedActivity() {
    /**
     * Read from the current intent on every access; true switches the notices, the frame handling
     * and the result extra to pairing mode.
     */
    private val pairingScan: Boolean
        get() = intent.getBooleanExtra("backup_pairing_scan", false)

    private var binding by mutableStateOf<NativePreviewBinding?>(null)
    private var provider: AndroidPreviewSurfaceProvider? = null
    private var controller: NativeRecordingController? = null
    private var handoff: AutoCloseable? = null
    private var settings: NativeWorkSettings? = null
    private var startup: Job? = null
    private var ready by mutableStateOf(false)
    /**
     * Set while controller.initialize is in flight; it blocks both restart and a second
     * openWhenReady until the init callback clears it or closeCamera resets it.
     */
    private var initializing = false
    private var cameraInfo by mutableStateOf<NativeCameraInfo?>(null)
    private var torchPending by mutableStateOf(false)
    private var notice by mutableStateOf<String?>(null)
    /**
     * Incremented only in closeCamera; each session copies it into epoch, and a mismatch marks
     * that session's callbacks as stale.
     */
    private var generation = 0
    private var foreground = false
    private val frames = NativeBarcodeFrameProcessor()
    /**
     * A grant may still not open the camera if the preview is not ready yet; the binding's onReady
     * calls openWhenReady again later.
     */
    private val permission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) openWhenReady() else notice = if (pairingScan) "扫码连接需要相机权限，可重试授权或返回备份页面" else "扫码搜索需要相机权限，可重试授权或返回输入单号"
    }

    override fun onAuthorizedCreate(savedInstanceState: Bundle?) {
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        enableEdgeToEdge(SystemBarStyle.dark(Color.TRANSPARENT), SystemBarStyle.dark(Color.TRANSPARENT))
        setContent {
            NativeBarcodeSearchScreen(
                binding = binding,
                aspect = cameraInfo?.previewAspectRatio,
                cameraReady = ready,
                message = notice,
                isQrCode = pairingScan,
                showTorch = cameraInfo?.flashAvailable == true,
                torchOn = cameraInfo?.torchEnabled == true,
                torchLocked = torchPending,
                onClose = { finish() },
                onRetry = { if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) permission.launch(Manifest.permission.CAMERA) else restart() },
                onTorch = {
                    torchPending = true
                    controller?.setTorch((cameraInfo?.torchEnabled != true)) { result ->
                        torchPending = false
                        // Re-read after the toggle so the button shows the controller's real torch
                        // state, not the requested one, even when the toggle failed.
                        cameraInfo = controller?.info
                        result.exceptionOrNull()?.let { notice = it.message ?: "补光灯切换失败" }
                    }
                },
            )
        }
    }

    override fun onAuthorizedStart() {
        foreground = true
        restart()
        // The session is built before permission is known; openWhenReady checks permission itself,
        // so the camera opens only after a grant.
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) permission.launch(Manifest.permission.CAMERA)
    }

    private fun restart() {
        // A retry during initialization is ignored rather than tearing down the camera mid-setup.
        if (!foreground || initializing) return
        closeCamera()
        notice = null
        val epoch = generation
        startup = lifecycleScope.launch {
            var acquired: AutoCloseable? = null
            try {
                val handle = NativeCameraSearchHandoff.acquire()
                acquired = handle
                val loaded = NativeSettingsStore(this@NativeBarcodeSearchActivity).load()
                // Stored codec, recording spec and orientation are overridden with fixed values
                // for scanning; other settings such as scanRules are kept.
                settings = loaded.copy(videoCodec = "h264", recordingSpec = "smooth720p30", recordingOrientation = "portrait")
                ensureActive()
                // Catches a closeCamera that ran while load was suspended; returning here leaves
                // handoff unset, so the finally block closes the lease.
                if (!foreground || epoch != generation) return@launch
                handoff = handle
                val nextProvider = AndroidPreviewSurfaceProvider()
                provider = nextProvider
                // Frames arrive off the UI thread and are posted back; those from an older
                // generation are dropped.
                controller = NativeRecordingController(this@NativeBarcodeSearchActivity, nextProvider, idleWatermarkEnabled = false) { name, payload -> runOnUiThread { if (epoch == generation) frame(name, payload) } }
                binding = NativePreviewBinding(nextProvider, onReady = { openWhenReady() }, onDisposed = { ready = false }, onSetupError = { notice = it.message ?: "扫码画面初始化失败" })
            } catch (error: Exception) {
                // Cancellation is rethrown so closeCamera's cancel stops the coroutine instead of
                // being shown as a notice.
                if (error is CancellationException) throw error
                notice = error.message ?: "扫码相机暂不可用"
            } finally {
                // Once handed over, the lease is released by closeCamera instead.
                acquired?.takeIf { it !== handoff }?.close()
            }
        }
    }

    private fun openWhenReady() {
        // Every precondition must hold at once. This is called from both the permission result and
        // the preview's onReady, whichever comes last.
        if (!foreground || initializing || ready || provider?.isReady() != true || checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) return
        val currentSettings = settings ?: return
        initializing = true
        val epoch = generation
        controller?.initialize(currentSettings) { error ->
            if (epoch != generation) return@initialize
            initializing = false
            cameraInfo = controller?.info
            // An initialization that succeeds after onStop still leaves ready false.
            ready = error == null && foreground
            // Frame history from an earlier session is cleared before scanning restarts.
            if (ready) { frames.reset(); controller?.setScanning(true); notice = null } else notice = error?.message ?: "扫码相机暂不可用"
        }
    }

    private fun frame(name: String, payload: Any?) {
        if (!foreground || !ready) return
        // A native error stops frame handling until a retry; the message comes from the payload
        // map when present.
        if (name == "nativeError") { ready = false; notice = (payload as? Map<*, *>)?.get("message") as? String ?: "相机暂不可用，请重试"; return }
        if (name != "barcodeFrame") return
        if (pairingScan) {
            val pairing = nativePairingFrame(payload)
            pairing.address?.let { address ->
                ready = false; controller?.setScanning(false)
                setResult(Activity.RESULT_OK, Intent().putExtra("backup_pairing_address", address))
                finish()
                return
            }
            // A QR code was seen but carried no pairing address, so the user is told to scan the
            // desktop client's code.
            if (pairing.sawQr) { notice = "请扫描电脑客户端显示的连接二维码"; return }
            return
        }
        val list = payload as? List<*> ?: return
        // Entries without a string value are skipped; a missing area counts as 0.
        val candidates = list.mapNotNull { item -> val map = item as? Map<*, *> ?: return@mapNotNull null; val value = map["value"] as? String ?: return@mapNotNull null; BarcodeFrameCandidate(value, map["format"] as? String, (map["area"] as? Number)?.toLong() ?: 0L) }
        // Frames are ignored until settings have loaded.
        val scanRules = settings?.scanRules ?: return
        val result = frames.process(candidates, SystemClock.elapsedRealtime(), scanRules.historyMinimumLength, baseRule = scanRules.baseRule)
        // A frame that yields a command is not a tracking number, so the user is asked to scan the
        // label barcode instead.
        if (result.command != null) { notice = "请扫描面单条码"; return }
        result.notice?.let { notice = it }
        // Scanning is turned off before finishing so no further frame can replace the result.
        if (result.confirmedCode.isNotBlank()) {
            ready = false; controller?.setScanning(false)
            setResult(Activity.RESULT_OK, Intent().putExtra("search_tracking_number", result.confirmedCode))
            finish()
        }
    }

    private fun closeCamera() {
        // Bumped first so any callback still pending from this session fails its epoch check.
        generation++
        startup?.cancel(); startup = null
        ready = false; initializing = false; cameraInfo = null; torchPending = false
        frames.reset(); binding?.close(); binding = null
        val activeController = controller; controller = null
        val lease = handoff; handoff = null
        val activeProvider = provider; provider = null
        // The lease is closed only after the controller finishes releasing; without a controller,
        // the provider and lease are closed directly.
        if (activeController != null) activeController.release { lease?.close() } else { activeProvider?.close(); lease?.close() }
    }

    /**
     * Clearing foreground first makes restart and openWhenReady refuse to reopen the camera while
     * stopped.
     */
    override fun onStop() { foreground = false; closeCamera(); super.onStop() }
    override fun onAccessRevoked() { foreground = false; closeCamera() }
    override fun onDestroy() { closeCamera(); super.onDestroy() }
}
