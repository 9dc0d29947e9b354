/*
 * Adapts ContinuousSegmentCamera to the NativeRecordingCamera interface. Each call passes a
 * CameraResult built by the private result helper, which turns the camera's untyped map replies
 * into typed recordings and info and reports any missing or malformed field as a failure.
 * initialize must run first: it checks the requested lens and starts the camera. On a main-thread
 * scope it then verifies zoom, reads diagnostics and picks a capability mode from the cached
 * settings. probe later refines that mode and rewrites the cache, reusing the latestInfo and
 * identity state that initialize filled in.
 */
package app.talsaria.mobile.native_ui

import android.app.Activity
import android.hardware.camera2.CameraCharacteristics
import android.os.SystemClock
import app.talsaria.mobile.CameraResult
import app.talsaria.mobile.ContinuousSegmentCamera
import app.talsaria.mobile.domain.repository.FinalizedRecording
import app.talsaria.mobile.domain.repository.RotatedRecording
import app.talsaria.mobile.probeSequence
import app.talsaria.mobile.recordingVideoCodecOrNull
import app.talsaria.mobile.storage.NativeSettingsStore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Event forwarding, the coroutine scope and the capability cache all belong to this instance;
 * release tears them down.
 */
internal class AndroidRecordingCamera(
    private val activity: Activity,
    private val provider: AndroidPreviewSurfaceProvider,
    private val initialCameraId: String?,
    initialFrontFacing: Boolean,
    private val initialZoomFactor: Double,
    displayWatermarkEnabled: Boolean,
    emit: (String, Any?) -> Unit = { _, _ -> },
) : NativeRecordingCamera {
    // The Boolean picks the lens facing. Events are dropped once release has set disposing, so
    // callers hear nothing from a camera being torn down.
    private val camera = ContinuousSegmentCamera(
        activity, provider, if (initialFrontFacing) CameraCharacteristics.LENS_FACING_FRONT else CameraCharacteristics.LENS_FACING_BACK, initialCameraId, displayWatermarkEnabled, initialZoomFactor,
    ) { name, payload -> if (!disposing) emit(name, payload) }
    // SupervisorJob keeps a failed initialize or probe job from cancelling the other;
    // Main.immediate runs their callbacks on the main thread without a re-dispatch when already
    // there.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    // Set only by a successful initialize; probe updates its capability mode and reads its fps,
    // falling back to 30 while it is null.
    private var latestInfo: NativeCameraInfo? = null
    // Built from diagnostics during initialize, may be replaced by a probe response, and is
    // written to the capability cache alongside the mode.
    private var identity: Map<String, Any?>? = null
    // Collects every onReleased passed to release before disposal finishes, so all of them fire
    // once.
    private val releaseCallbacks = mutableListOf<() -> Unit>()
    private var disposing = false
    private var released = false

    override fun initialize(configuration: NativeCameraConfiguration, callback: (Result<NativeCameraInfo>) -> Unit) {
        // A requested lens must match a listed option on both camera id and exact zoom factor;
        // otherwise initialization fails with invalid_camera before the camera is touched.
        if (initialCameraId != null) {
            val visibleOptions = camera.workLensOptions(configuration.spec)
            if (visibleOptions.none {
                    it.selection.cameraId == initialCameraId && it.selection.zoomFactor == initialZoomFactor
                }
            ) {
                callback(Result.failure(NativeCameraStateException(
                    "invalid_camera",
                    "所选镜头不可用，请选择其他镜头",
                )))
                return
            }
        }
        camera.initialize(result({ value ->
            val map = value as? Map<String, Any?> ?: error("相机初始化回执缺失")
            // Only AVC and HEVC replies are accepted; any other MIME fails the whole conversion.
            val codec = when (map["videoMime"]) { "video/avc" -> "h264"; "video/hevc" -> "hevc"; else -> error("相机编码回执无效") }
            val spec = map["recordingSpec"] as? String ?: error("录像规格回执缺失")
            // Zero, negative or missing frame rates are rejected rather than defaulted.
            val fps = (map["fps"] as? Number)?.toInt()?.takeIf { it > 0 } ?: error("录像帧率回执缺失")
            // Missing preview sizes become 0, which makes the aspect ratio null below.
            val previewWidth = (map["previewWidth"] as? Number)?.toFloat() ?: 0f
            val previewHeight = (map["previewHeight"] as? Number)?.toFloat() ?: 0f
            val sensorOrientation = (map["sensorOrientation"] as? Number)?.toInt() ?: 0
            // A sensor rotated by 90/270 degrees reports the preview size in landscape.
            val aspectRatio = if (previewWidth > 0f && previewHeight > 0f) {
                // Example: a 1920x1080 preview at sensor orientation 90 (or 270) gives 1080/1920 =
                // 0.5625, and at orientation 0 gives 1920/1080 ≈ 1.78.
                if (sensorOrientation % 180 == 90) previewHeight / previewWidth else previewWidth / previewHeight
            } else null
            NativeCameraInfo(
                codec,
                spec,
                fps,
                map["codecFallbackReason"] as? String,
                map["cameraId"] as? String,
                scannableNativeLenses(camera.listCameras()),
                flashAvailable = map["flashAvailable"] == true,
                canSwitchCamera = map["canSwitchCamera"] == true,
                frontFacing = map["lensDirection"] == "front",
                previewAspectRatio = aspectRatio,
            )
        }) { initialized ->
            if (initialized.isFailure) { callback(initialized); return@result }
            // A failed conversion or failed camera init returns above; only a success continues
            // into this coroutine.
            scope.launch {
                try {
                    val info = initialized.getOrThrow()
                    // Bridges the callback into the coroutine. The isActive check skips resuming
                    // once release has cancelled the scope.
                    val zoomRatio = suspendCancellableCoroutine<Double> { continuation ->
                        camera.verifyWorkZoom(result({ value ->
                            (value as? Number)?.toDouble() ?: error("镜头倍率回执缺失")
                        }) { verified ->
                            if (continuation.isActive) continuation.resumeWith(verified)
                        })
                    }
                    // Checked after init as well, because the camera reports which lens it
                    // actually opened.
                    if (initialCameraId != null && info.cameraId != initialCameraId) {
                        throw NativeCameraStateException("lens_mismatch", "实际镜头与所选镜头不一致")
                    }
                    // Lens options are queried on the IO dispatcher to keep the main thread free.
                    val zoomOptions = withContext(Dispatchers.IO) { camera.workLensOptions(info.spec) }
                    val diagnostics = readDiagnostics()
                    identity = nativeCapabilityIdentity(diagnostics)
                    val settings = NativeSettingsStore(activity)
                    val cached = settings.cameraCapability()
                    val cachedIdentity = cached?.optJSONObject("identity")
                    // Mode is unverified when there is no cache, it is marked stale, or it lacks
                    // identity. It is also unverified when any current identity value differs as a
                    // string from the cached one (a missing key reads as null and differs) or when
                    // the cached mode is outside the four known names.
                    val mode = if (cached == null || cached.optBoolean("stale") || cachedIdentity == null) "unverified"
                        else if (identity!!.any { (key, value) -> cachedIdentity.opt(key)?.toString() != "$value" }) "unverified"
                        else cached.optString("mode").takeIf { it in setOf("full", "encoder_analysis", "alternating", "unsupported") } ?: "unverified"
                    camera.setCapabilityMode(mode)
                    latestInfo = info.copy(capabilityMode = mode, zoomFactor = zoomRatio, zoomOptions = zoomOptions)
                    // The reported info carries the chosen mode and the verified zoom ratio rather
                    // than the requested one.
                    callback(Result.success(latestInfo!!))
                } catch (error: Exception) {
                    // Cancellation is rethrown so a released camera never gets a late callback.
                    if (error is CancellationException) throw error
                    callback(Result.failure(error))
                }
            }
        }, configuration.codec, configuration.spec, orientation = configuration.orientation)
    }
    override fun start(path: String, recordAudio: Boolean, trackingNumber: String, callback: (Result<StartedRecording>) -> Unit) = camera.startWork(
        path,
        recordAudio,
        trackingNumber,
        result({ value ->
            val map = value as? Map<String, Any?> ?: error("录像启动回执缺失")
            // Path must be non-blank and the start time non-negative, or the start is reported as
            // failed.
            StartedRecording(requiredPath(map), requiredTime(map, "startedAtMs"))
        }, callback),
    )
    override fun stop(callback: (Result<FinalizedRecording>) -> Unit) = camera.stopWork(result({ value ->
        val map = value as? Map<String, Any?> ?: error("录像完成回执缺失")
        FinalizedRecording(
            requiredPath(map),
            requiredTime(map, "startedAtMs"),
            requiredTime(map, "endedAtMs"),
            map["watermarkDisposition"] as? String ?: error("录像水印回执缺失"),
            recordingVideoCodecOrNull(map["videoCodec"] as? String),
        )
    }, callback))
    // Ignored while disposing so no scan work reaches a camera being torn down.
    override fun setScanning(enabled: Boolean) { if (!disposing) camera.setWorkScanEnabled(enabled) }
    override fun setTorch(enabled: Boolean, callback: (Result<Boolean>) -> Unit) = camera.setTorchEnabled(enabled, result({ value ->
        value as? Boolean ?: error("补光灯状态回执无效")
    }, callback))

    // Tries modes in order from full to alternating. The first passed verdict wins, an error
    // verdict stops at unverified, and if every mode falls through the result stays unsupported.
    override fun probe(callback: (Result<String>) -> Unit) {
        scope.launch {
            try {
                val started = SystemClock.elapsedRealtime()
                var verified = "unsupported"
                for (mode in listOf("full", "encoder_analysis", "alternating")) {
                    // The three attempts share a 30 s budget. The first attempt gets min(25 s, 30
                    // s) = 25 s; if it uses 22 s, only 8 s remain, which is under 10 s, so the
                    // probe ends as unverified.
                    val budget = 30_000L - (SystemClock.elapsedRealtime() - started)
                    if (budget < 10_000L) { verified = "unverified"; break }
                    val response = suspendCancellableCoroutine<Map<String, Any?>> { continuation ->
                        probeSequence(camera, mode, minOf(25_000L, budget).toInt(), result({ value ->
                            value as? Map<String, Any?> ?: error("相机检测回执缺失")
                        }) { probed -> if (continuation.isActive) continuation.resumeWith(probed) })
                    }
                    // A failed restore aborts the probe before any mode is stored or the cache is
                    // written.
                    if (response["restoreError"] != null) throw NativeCameraStateException("restore_failed", "相机检测后恢复失败，请重新进入工作台")
                    (response["identity"] as? Map<String, Any?>)?.let { map -> identity = map.entries.associate { "${it.key}" to it.value } }
                    when (nativeCapabilityVerdict(mode, response, latestInfo?.fps ?: 30)) {
                        "passed" -> { verified = mode; break }
                        "error" -> { verified = "unverified"; break }
                    }
                }
                camera.setCapabilityMode(verified)
                // An unverified result is saved as stale, which makes the next initialize treat it
                // as unverified again.
                val cache = JSONObject().put("mode", verified).put("identity", JSONObject(identity.orEmpty())).put("stale", verified == "unverified")
                NativeSettingsStore(activity).saveCameraCapability(cache)
                latestInfo = latestInfo?.copy(capabilityMode = verified)
                callback(Result.success(verified))
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                callback(Result.failure(error))
            }
        }
    }

    override fun split(path: String, trackingNumber: String, callback: (Result<RotatedRecording>) -> Unit) = camera.split(
        path,
        trackingNumber,
        result({ value ->
            val map = value as? Map<String, Any?> ?: error("换单回执缺失")
            val completedPath = map["completedPath"] as? String ?: error("上一单录像路径缺失")
            val nextPath = map["nextPath"] as? String ?: error("下一单录像路径缺失")
            // The boundary is both the end time of the completed recording and the rotation point
            // reported for the next one.
            val boundaryAt = requiredTime(map, "boundaryAtMs")
            val completed = FinalizedRecording(
                completedPath,
                requiredTime(map, "completedStartedAtMs"),
                boundaryAt,
                map["watermarkDisposition"] as? String ?: error("水印回执缺失"),
                recordingVideoCodecOrNull(map["videoCodec"] as? String),
            )
            RotatedRecording(completed, nextPath, boundaryAt)
        }, callback),
    )

    override fun release(onReleased: () -> Unit) {
        // After disposal completes, later calls just run their callback immediately.
        if (released) { onReleased(); return }
        releaseCallbacks += onReleased
        // Callers arriving while dispose is in flight are queued and do not start a second
        // dispose.
        if (disposing) return
        disposing = true
        // Cancelling the scope stops any pending initialize or probe, and those callbacks are
        // never invoked.
        scope.cancel()
        camera.dispose {
            released = true
            // Copies and clears the list before invoking, so each callback runs exactly once.
            val callbacks = releaseCallbacks.toList()
            releaseCallbacks.clear()
            callbacks.forEach { it() }
        }
    }

    private fun requiredPath(map: Map<String, Any?>): String =
        (map["path"] as? String)?.takeIf { it.isNotBlank() } ?: error("录像路径回执缺失")

    // Zero is accepted; only negative or missing times fail.
    private fun requiredTime(map: Map<String, Any?>, key: String): Long =
        (map[key] as? Number)?.toLong()?.takeIf { it >= 0 } ?: error("录像时间回执缺失")

    private fun <T> result(
        convert: (Any?) -> T,
        callback: (Result<T>) -> Unit,
    ) = object : CameraResult {
        // Conversion runs inside runCatching, so the error(...) calls in converters become failed
        // Results instead of exceptions.
        override fun success(value: Any?) { callback(runCatching { convert(value) }) }
        override fun error(code: String, message: String?, details: Any?) {
            // A camera error keeps its code, and the code doubles as the message when none is
            // given.
            callback(Result.failure(NativeCameraStateException(code, message ?: code)))
        }
    }

    // Only the nested camera map of the diagnostics reply is kept, with keys converted to strings.
    @Suppress("UNCHECKED_CAST")
    private suspend fun readDiagnostics(): Map<String, Any?> = suspendCancellableCoroutine { continuation ->
        camera.getDiagnostics(result({ value ->
            val cameraDiagnostics = (value as? Map<String, Any?>)?.get("camera") as? Map<String, Any?> ?: error("相机诊断回执缺失")
            cameraDiagnostics.entries.associate { "${it.key}" to it.value }
        }) { diagnostics ->
            if (continuation.isActive) continuation.resumeWith(diagnostics)
        })
    }
}
