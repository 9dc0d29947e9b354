/*
 * Keeps at most one recording camera at a time and orders its lifecycle: initialize disposes the
 * current camera, builds a new one through the factory and records its configuration as applied on
 * success, while release tears it down and closes the preview. Recording, torch and probe calls
 * reach a camera only through activeCamera, which needs an applied configuration and nothing in
 * flight. Waiters are queued and drained together when the camera's asynchronous callbacks finish,
 * and results from a replaced or closing camera are dropped.
 */
package app.talsaria.mobile.native_ui

import android.app.Activity
import app.talsaria.mobile.domain.repository.FinalizedRecording
import app.talsaria.mobile.domain.repository.RotatedRecording
import app.talsaria.mobile.storage.NativeWorkSettings

internal class NativeRecordingController(
    private val ready: () -> Boolean,
    private val closePreview: () -> Unit,
    private val factory: (NativeCameraConfiguration) -> NativeRecordingCamera,
) : RecordingEnginePort {
    /**
     * Readiness and preview closing come from the provider, and each configuration builds an
     * AndroidRecordingCamera seeded with its camera id, facing and zoom.
     */
    constructor(
        activity: Activity,
        provider: AndroidPreviewSurfaceProvider,
        idleWatermarkEnabled: Boolean = true,
        emit: (String, Any?) -> Unit,
    ) : this(
        ready = provider::isReady,
        closePreview = provider::close,
        factory = { configuration ->
            AndroidRecordingCamera(
                activity = activity,
                provider = provider,
                initialCameraId = configuration.cameraId,
                initialFrontFacing = configuration.frontFacing,
                initialZoomFactor = configuration.zoomFactor,
                displayWatermarkEnabled = idleWatermarkEnabled,
                emit = emit,
            )
        },
    )

    /**
     * Compared by identity in callbacks, so results from a replaced camera are ignored.
     */
    private var camera: NativeRecordingCamera? = null
    /**
     * Configuration the current camera finished initializing with; while null, activeCamera
     * returns nothing.
     */
    private var applied: NativeCameraConfiguration? = null
    /**
     * Non-null while an initialize is in flight.
     */
    private var requested: NativeCameraConfiguration? = null
    private val initializationCallbacks = mutableListOf<(Throwable?) -> Unit>()
    private val releaseCallbacks = mutableListOf<() -> Unit>()
    private val suspensionCallbacks = mutableListOf<(Result<Unit>) -> Unit>()
    /**
     * Set by release and never cleared, so the controller cannot be reused afterwards.
     */
    private var closing = false
    private var disposing = false
    private var probing = false
    private var recording = false
    private var released = false
    var info: NativeCameraInfo? = null
        private set

    fun initialize(
        settings: NativeWorkSettings,
        cameraId: String? = null,
        frontFacing: Boolean = false,
        zoomFactor: Double = 1.0,
        callback: (Throwable?) -> Unit,
    ) {
        val configuration = NativeCameraConfiguration(
            settings = settings,
            cameraId = cameraId,
            frontFacing = frontFacing,
            zoomFactor = zoomFactor,
        )
        if (closing) {
            callback(NativeCameraStateException("closed", "相机正在关闭"))
            return
        }
        if (!ready()) {
            callback(PreviewUnavailableException())
            return
        }
        // Order matters here. A request equal to the pending one joins its callbacks. Any other
        // request while one is pending, probing or releasing the camera is busy. An already
        // applied configuration then succeeds without touching the camera.
        if (requested == configuration) {
            initializationCallbacks += callback
            return
        }
        if (requested != null || probing || disposing) {
            callback(NativeCameraStateException("busy", "相机正在应用录像设置"))
            return
        }
        if (applied == configuration) {
            callback(null)
            return
        }
        // Checked after the applied match, so repeating the current configuration during a
        // recording still succeeds; only a real change is refused.
        if (recording) {
            callback(
                NativeCameraStateException(
                    "recording",
                    "请先结束当前录像再修改录像设置",
                ),
            )
            return
        }
        // Clearing applied and info first makes activeCamera return null for the whole switch, so
        // recording calls fail with not_ready until the new camera reports back.
        requested = configuration
        initializationCallbacks += callback
        applied = null
        info = null
        // If release starts while the old camera is being disposed, no new camera is created;
        // release has already failed the queued callbacks with closed.
        disposeCamera { if (!closing) createCamera(configuration) }
    }

    private fun createCamera(configuration: NativeCameraConfiguration) {
        try {
            // Rechecked because the preview may have changed while the old camera was being
            // disposed.
            if (!ready()) throw PreviewUnavailableException()
            val next = factory(configuration)
            camera = next
            next.initialize(configuration) { result ->
                if (closing || camera !== next || requested != configuration) return@initialize
                if (result.isSuccess) {
                    applied = configuration
                    info = result.getOrThrow()
                }
                completeInitialization(result.exceptionOrNull())
            }
        } catch (e: Exception) {
            // Exceptions from the factory or a synchronous initialize fail every queued waiter
            // with the same error.
            completeInitialization(e)
        }
    }

    private fun completeInitialization(error: Throwable?) {
        requested = null
        // Copying and clearing before the callbacks run lets a callback call initialize again and
        // queue into a fresh list without losing it.
        val callbacks = initializationCallbacks.toList()
        initializationCallbacks.clear()
        callbacks.forEach { it(error) }
    }

    private fun activeCamera(): NativeRecordingCamera? =
        camera.takeIf { !closing && !disposing && !probing && requested == null && applied != null }

    override fun start(
        path: String,
        recordAudio: Boolean,
        trackingNumber: String,
        callback: (Result<StartedRecording>) -> Unit,
    ) {
        val active = activeCamera()
        if (active == null) {
            callback(Result.failure(NativeCameraStateException("not_ready", "相机尚未准备完成")))
            return
        }
        if (recording) {
            callback(Result.failure(NativeCameraStateException("recording", "当前录像尚未结束")))
            return
        }
        // Set before the asynchronous start so a second start is refused while the first is
        // pending; a failed start clears it.
        recording = true
        active.start(path, recordAudio, trackingNumber) { result ->
            if (result.isFailure) recording = false
            callback(result)
        }
    }

    override fun stop(callback: (Result<FinalizedRecording>) -> Unit) {
        val active = activeCamera() ?: run {
            callback(Result.failure(NativeCameraStateException("not_ready", "相机尚未准备完成")))
            return
        }
        active.stop { result ->
            if (result.isSuccess) recording = false
            callback(result)
        }
    }

    override fun split(
        path: String,
        trackingNumber: String,
        callback: (Result<RotatedRecording>) -> Unit,
    ) {
        activeCamera()?.split(path, trackingNumber, callback)
            ?: callback(Result.failure(NativeCameraStateException("not_ready", "相机尚未准备完成")))
    }

    fun setScanning(enabled: Boolean) {
        // Same gate as activeCamera, but an unusable camera makes this a silent no-op rather than
        // an error.
        if (closing || disposing || probing || requested != null || applied == null) return
        camera?.setScanning(enabled)
    }

    fun setTorch(enabled: Boolean, callback: (Result<Boolean>) -> Unit) {
        val active = activeCamera() ?: run {
            callback(Result.failure(NativeCameraStateException("not_ready", "相机尚未准备完成")))
            return
        }
        // Uses the info cached at initialization, so lenses without flash fail here without
        // calling the camera.
        if (info?.flashAvailable != true) {
            callback(Result.failure(NativeCameraStateException("unsupported_torch", "当前镜头不支持补光灯")))
            return
        }
        active.setTorch(enabled) { result ->
            if (camera === active) result.getOrNull()?.let { torchEnabled ->
                info = info?.copy(torchEnabled = torchEnabled)
            }
            callback(result)
        }
    }

    fun suspendForSearch(callback: (Result<Unit>) -> Unit) {
        if (closing || disposing || probing || requested != null || recording) {
            callback(
                Result.failure(
                    NativeCameraStateException(
                        "camera_busy",
                        "相机正在收尾，请稍后重试扫码搜索",
                    ),
                ),
            )
            return
        }
        // Dropping the configuration makes the next initialize rebuild the camera even with
        // identical settings.
        applied = null
        info = null
        suspensionCallbacks += callback
        // With no current camera the callback completes synchronously; if release begins during
        // disposal, finishRelease completes the suspension instead.
        disposeCamera { completeSuspension() }
    }

    private fun completeSuspension() {
        val callbacks = suspensionCallbacks.toList()
        suspensionCallbacks.clear()
        callbacks.forEach { it(Result.success(Unit)) }
    }

    fun probe(callback: (Result<String>) -> Unit) {
        val active = activeCamera() ?: run {
            callback(Result.failure(NativeCameraStateException("not_ready", "相机尚未准备完成")))
            return
        }
        if (recording) {
            callback(Result.failure(NativeCameraStateException("recording", "请先结束录像")))
            return
        }
        // probing blocks activeCamera and new requests until the probe reports; scanning is turned
        // off first.
        probing = true
        active.setScanning(false)
        active.probe { result ->
            probing = false
            // After close or a camera change, the result is not passed to the caller.
            if (!closing && camera === active) {
                result.getOrNull()?.let { info = info?.copy(capabilityMode = it) }
                callback(result)
            }
        }
    }

    private fun disposeCamera(after: () -> Unit = {}) {
        // A running disposal is not restarted and this call's after action is skipped; initialize
        // and suspendForSearch refuse while disposing, and release relies on the running disposal
        // to call finishRelease.
        if (disposing) return
        val old = camera
        camera = null
        if (old == null) {
            if (closing) {
                finishRelease()
            } else {
                after()
            }
            return
        }
        disposing = true
        old.setScanning(false)
        old.release {
            disposing = false
            // closing is read when the release finishes, so a release() that arrived mid-disposal
            // replaces the original continuation.
            if (closing) {
                finishRelease()
            } else {
                after()
            }
        }
    }

    override fun release(onReleased: () -> Unit) {
        // Once released, later calls complete immediately; while closing they only queue.
        if (released) {
            onReleased()
            return
        }
        releaseCallbacks += onReleased
        if (closing) return
        closing = true
        applied = null
        info = null
        // Pending initialize waiters fail with closed at once instead of waiting for disposal.
        completeInitialization(NativeCameraStateException("closed", "相机初始化已取消"))
        disposeCamera()
    }

    private fun finishRelease() {
        // The preview closes before released is set and before any waiter runs; pending
        // suspensions are reported as successful.
        closePreview()
        released = true
        completeSuspension()
        val callbacks = releaseCallbacks.toList()
        releaseCallbacks.clear()
        callbacks.forEach { it() }
    }
}

/**
 * Keeps rows with a non-blank cameraId and a finite zoomRatio above zero; isMain holds only for
 * exactly Boolean true. distinctBy keeps the first row per id, so ids 0 with zoom 1 and then 0
 * with zoom 2 give one lens at 1.0, and a zoomRatio of 0 is dropped.
 */
internal fun scannableNativeLenses(rows: List<Map<String, Any?>>): List<NativeCameraLens> =
    rows.mapNotNull { row ->
        val id = (row["cameraId"] as? String)?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
        val zoom = (row["zoomRatio"] as? Number)?.toDouble()
            ?.takeIf { it.isFinite() && it > 0 }
            ?: return@mapNotNull null
        NativeCameraLens(id, zoom, row["isMain"] == true)
    }.distinctBy { it.id }
