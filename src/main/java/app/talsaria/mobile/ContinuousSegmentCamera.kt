/*
 * Public calls only post work to one HandlerThread, so camera, encoder and watermark state changes
 * on one thread in call order. Barcode decoding runs on a single-thread executor, and audio runs
 * on its own thread. initialize must finish before startWork, split, stopWork or the torch can
 * act; without it each of these fails. A segment's muxer starts only when the video format, and
 * the audio format if audio is on, are known, so earlier samples wait under muxLock. split changes
 * files without stopping audio, and probeSequence drives probePhase and finishProbe in turn.
 */
package app.talsaria.mobile

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.TotalCaptureResult
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.Image
import android.media.ImageReader
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaFormat
import android.media.MediaMuxer
import android.media.MediaRecorder
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.SystemClock
import android.view.Surface
import app.talsaria.mobile.native_ui.AndroidPreviewSurfaceProvider
import app.talsaria.mobile.native_ui.PreviewSurface
import app.talsaria.mobile.native_ui.nativeCapabilityIdentity
import app.talsaria.mobile.storage.RecordingSpacePolicy
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.MultiFormatReader
import com.google.zxing.NotFoundException
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ResultPoint
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.multi.GenericMultipleBarcodeReader
import java.nio.ByteBuffer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * The camera engine: camera2 feeds the preview texture and a YUV ImageReader. Every YUV frame
 * enters through [onFrame]; it is decoded for barcodes (while scanning) and, while recording, gets
 * the watermark drawn on and goes to a ByteBuffer-input video encoder whose samples, with the AAC
 * samples of the microphone, are muxed into one MP4 per segment. Replies and events are delivered
 * on the main thread.
 */
internal class ContinuousSegmentCamera(
    private val activity: Activity,
    private val provider: AndroidPreviewSurfaceProvider,
    private val lensFacing: Int,
    private val cameraId: String?,
    idleWatermarkEnabled: Boolean,
    private val zoomFactor: Double,
    private val emit: (String, Any?) -> Unit,
) {
    private val manager = activity.getSystemService(Context.CAMERA_SERVICE) as CameraManager
    /**
     * Started at construction; dispose quits it after releasing the camera.
     */
    private val thread = HandlerThread("ContinuousSegmentCamera").apply { start() }
    private val worker = Handler(thread.looper)
    private val main = Handler(Looper.getMainLooper())
    /**
     * Paired with analysing, so at most one decode runs at a time; frames that arrive meanwhile
     * skip analysis rather than queue for it.
     */
    private val analysis = Executors.newSingleThreadExecutor()
    private val analysing = AtomicBoolean(false)
    /**
     * Counts frames posted to the worker but not yet processed; onFrame refuses a frame that would
     * push it past MAX_QUEUED_FRAMES (3).
     */
    private val queuedFrames = AtomicInteger()
    private val barcodeReader = GenericMultipleBarcodeReader(MultiFormatReader())
    private val compositorFailure = CameraGlFailureForwarder(this)
    private val muxWritten = MuxWriteForwarder(this)
    private val videoSample = VideoSampleForwarder(this)
    private val videoFormatChanged = VideoFormatChangeForwarder(this)

    // Camera state, confined to the worker thread.
    private var characteristics: CameraCharacteristics? = null
    /**
     * Set together with characteristics and spec once open has resolved a lens; diagnostics
     * reports it.
     */
    private var openedId: String? = null
    /**
     * Stays null until open has resolved a recording spec; getDiagnostics and finishProbe read
     * null as not ready.
     */
    private var spec: RecordingSpec? = null
    /**
     * open sets mime, encoder name and colour format together (HEVC may fall back to AVC), and
     * startVideoEncoder reuses all three for every segment and probe.
     */
    private var videoMime = MediaFormat.MIMETYPE_VIDEO_AVC
    private var encoderName: String? = null
    private var colorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible
    /**
     * Degrees the muxer is told to turn the stored picture; barcode rotation and watermark
     * placement follow it too.
     */
    private var orientationHint = 0
    private var device: CameraDevice? = null
    private var session: CameraCaptureSession? = null
    private var reader: ImageReader? = null
    private var previewTexture: PreviewSurface? = null
    private var preview: Surface? = null
    /**
     * Set each time a request is built and read by its capture callback, so preview frames are
     * counted only while the preview is a target.
     */
    private var previewTargeted = false
    private var torch = false
    /**
     * Holds the initialize reply until the session is configured or fails; answerInitialize clears
     * it so the reply goes out once, and cameraLost uses it to choose between failing initialize
     * and emitting an event.
     */
    private var pendingInitialize: CameraResult? = null
    @Volatile private var lastCapture: CaptureResult? = null
    /**
     * scanning and capabilityMode are written directly by their setters, not posted, and read on
     * the worker.
     */
    @Volatile private var scanning = false
    @Volatile private var capabilityMode = "unverified"
    @Volatile private var probe: ProbeCounters? = null
    /**
     * While a probe runs, its mode overrides capabilityMode in applyRequest and processFrame;
     * finishProbe sets it back to null.
     */
    private var probeMode: String? = null

    // Recording state: the encoder and watermark on the worker thread; the segment and formats are
    // shared with the audio thread under muxLock.
    private var encoder: MediaCodec? = null
    private var audio: AudioCapture? = null
    /**
     * Second watermark line; split changes it only after rotate, so the completed file keeps the
     * old number and the next file shows the new one.
     */
    private var trackingNumber = ""
    /**
     * Last video timestamp given to the encoder, kept strictly increasing; the end-of-stream
     * buffer is stamped one microsecond after it.
     */
    private var lastPtsUs = 0L
    private val watermarkPolicy = LiveWatermarkTextureCachePolicy()
    /**
     * Holds at most the current overlay and one prefetched overlay, keyed by the policy's frame
     * keys.
     */
    private val overlays = HashMap<LiveWatermarkFrameKey, WatermarkOverlay>()
    private var overlay: WatermarkOverlay? = null
    private val clock = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
    private val muxLock = Any()
    private var segment: Segment? = null
    private var videoFormat: MediaFormat? = null
    private var audioFormat: MediaFormat? = null
    /**
     * Fixed per recording by startWork; when true the muxer also waits for the audio format before
     * it starts.
     */
    private var withAudio = false
    /**
     * Reset by startWork, so each recording checks space on its first write and reports low space
     * at most once.
     */
    private var lastStorageCheckMs = 0L
    private var storageReported = false

    fun workLensOptions(spec: String): List<WorkCameraOption> = workCameraOptions(manager, spec)

    /**
     * Zoom ratios are relative to the first back camera, which reads 1.0; with no back camera the
     * list is empty.
     */
    fun listCameras(): List<Map<String, Any?>> {
        val catalog = BackCameraCatalog(manager)
        return catalog.build(catalog.defaultId()).map {
            mapOf("cameraId" to it.cameraId, "zoomRatio" to it.zoomRatio, "isMain" to it.isMain)
        }
    }

    /**
     * Only posts; the reply comes later from open, once the capture session is configured or
     * fails.
     */
    fun initialize(result: CameraResult, codec: String, spec: String, orientation: String) {
        worker.post { open(result, codec, spec, orientation) }
    }

    fun verifyWorkZoom(result: CameraResult) {
        // The zoom the camera reports in its latest capture result; before the first one, or on a
        // device that reports none, the zoom that was requested.
        worker.post {
            // characteristics is set in open before the camera opens, so this passes once a lens
            // is chosen, even before a capture result exists.
            val info = characteristics ?: return@post fail(result, "not_ready", "相机尚未准备完成")
            reply(result, lastCapture?.let { WorkCameraZoom.actual(it, info) } ?: zoomFactor)
        }
    }

    fun setCapabilityMode(mode: String) {
        capabilityMode = mode
    }

    fun setWorkScanEnabled(enabled: Boolean) {
        scanning = enabled
    }

    fun getDiagnostics(result: CameraResult) {
        worker.post {
            if (spec == null) fail(result, "not_ready", "相机尚未准备完成") else reply(result, mapOf("camera" to diagnostics()))
        }
    }

    fun setTorchEnabled(enabled: Boolean, result: CameraResult) {
        worker.post {
            try {
                // Uses the opened lens's characteristics; the torch flag is then reapplied by
                // every later applyRequest.
                if (characteristics?.get(CameraCharacteristics.FLASH_INFO_AVAILABLE) != true) {
                    return@post fail(result, "unsupported_torch", "当前镜头不支持补光灯")
                }
                torch = enabled
                applyRequest()
                reply(result, enabled)
            } catch (e: Exception) {
                fail(result, "torch_failed", e.message)
            }
        }
    }

    fun startWork(path: String, recordAudio: Boolean, trackingNumber: String, result: CameraResult) {
        worker.post {
            // A recording needs a configured session, and only one segment can be open at a time.
            if (session == null) return@post fail(result, "not_ready", "相机尚未准备完成")
            if (segment != null) return@post fail(result, "recording", "当前录像尚未结束")
            try {
                val startedAt = System.currentTimeMillis()
                this.trackingNumber = trackingNumber
                // Watermark cache and storage checks start afresh for each recording.
                watermarkPolicy.reset()
                storageReported = false
                lastStorageCheckMs = 0L
                // Segment and cleared formats are published under muxLock before the encoder and
                // audio start, since their format callbacks run startMuxerIfReady against this
                // segment.
                synchronized(muxLock) {
                    withAudio = recordAudio
                    videoFormat = null
                    audioFormat = null
                    segment = Segment(path, startedAt)
                }
                // The encoder must exist before applyRequest, which then chooses TEMPLATE_RECORD.
                encoder = startVideoEncoder()
                if (recordAudio) audio = AudioCapture().also { it.start() }
                applyRequest()
                reply(result, mapOf("path" to path, "startedAtMs" to startedAt))
            } catch (e: Exception) {
                // stopMux releases whatever of encoder, audio and segment was created before the
                // failure; runCatching keeps the start_failed reply in place if that cleanup
                // throws too.
                runCatching { stopMux() }
                fail(result, "start_failed", e.message)
            }
        }
    }

    fun stopWork(result: CameraResult) {
        worker.post {
            // current is kept because stopMux clears segment, and its disposition is still needed
            // for the reply.
            val current = segment ?: return@post fail(result, "not_recording", "当前没有进行中的录像")
            val summary = stopMux()
            // Rebuilds the request without the encoder so the camera goes back to preview; a
            // failure here does not hold back the reply.
            runCatching { applyRequest() }
            // A segment whose muxer never started, or whose stop failed, leaves no playable file.
            if (summary.path == null) return@post fail(result, "empty_recording", "录像没有写入画面")
            reply(result, mapOf(
                "path" to summary.path,
                "startedAtMs" to summary.startedAtMs,
                "endedAtMs" to summary.endedAtMs,
                "watermarkDisposition" to current.disposition.wireName(),
                "videoCodec" to videoCodecName(),
            ))
        }
    }

    fun split(path: String, trackingNumber: String, result: CameraResult) {
        worker.post {
            val current = segment ?: return@post fail(result, "not_recording", "当前没有进行中的录像")
            try {
                // The disposition sent is the completed segment's, read from the captured
                // reference, because rotate installs a fresh segment.
                val rotation = rotate(path)
                this.trackingNumber = trackingNumber
                reply(result, mapOf(
                    "completedPath" to rotation.completedPath,
                    "nextPath" to rotation.nextPath,
                    "boundaryAtMs" to rotation.boundaryAtMs,
                    "completedStartedAtMs" to rotation.completedStartedAtMs,
                    "watermarkDisposition" to current.disposition.wireName(),
                    "videoCodec" to videoCodecName(),
                ))
            } catch (e: Exception) {
                fail(result, "split_failed", e.message)
            }
        }
    }

    /**
     * Releases any recording, then the session, device, reader and preview, in that order.
     * onDisposed goes to the main thread before quitSafely, which still lets messages already due
     * run.
     */
    fun dispose(onDisposed: () -> Unit) {
        worker.post {
            if (segment != null) runCatching { stopMux() }
            runCatching { session?.close() }
            device?.close()
            reader?.close()
            preview?.release()
            previewTexture?.close()
            session = null
            device = null
            reader = null
            analysis.shutdown()
            main.post(onDisposed)
            thread.quitSafely()
        }
    }

    /**
     * Where camera frames enter the engine: one I420 frame (Y plane, then U, then V). Like the
     * camera's own image queue, it holds a few frames and drops new ones while those wait.
     */
    internal fun onFrame(i420: ByteArray, width: Int, height: Int) {
        // Raised first and lowered again on overflow, so concurrent callers cannot together pass
        // the limit; the finally below lowers it even if processing throws.
        if (queuedFrames.incrementAndGet() > MAX_QUEUED_FRAMES) {
            queuedFrames.decrementAndGet()
            return
        }
        worker.post {
            try {
                processFrame(i420, width, height)
            } finally {
                queuedFrames.decrementAndGet()
            }
        }
    }

    internal fun handleCameraGlFailure(failure: CameraGlFailure) {
        // The mark stays with this segment into its stopWork or split reply; every new Segment
        // starts as COMPLETED.
        synchronized(muxLock) { segment?.disposition = LiveWatermarkSegmentDisposition.FAILED_PARTIAL }
    }

    /**
     * Free space is looked at again at most every few seconds of writing.
     */
    internal fun recordMuxWrite(bytes: Long) {
        val now = SystemClock.elapsedRealtime()
        // The check runs on the first write after a reset and then at most every STORAGE_CHECK_MS.
        // For example, after a check at 0 s, a write at 2 s is skipped and a write at 6 s checks
        // again. Empty writes, and any write after a report, are ignored.
        if (bytes <= 0 || storageReported || now - lastStorageCheckMs < STORAGE_CHECK_MS && lastStorageCheckMs != 0L) return
        lastStorageCheckMs = now
        // An unknown free space skips this check but still starts the next wait.
        val available = availableRecordingStorageBytes(activity) ?: return
        if (available < RecordingSpacePolicy.MINIMUM_BYTES) {
            storageReported = true
            event("storageCritical", mapOf("availableBytes" to available, "message" to "存储空间不足，录像已停止"))
        }
    }

    internal fun handleVideoSample(buffer: ByteBuffer, info: MediaCodec.BufferInfo) {
        // Counts every encoder output buffer, including config buffers that writeSample then
        // skips.
        probe?.let { it.encoderBuffers++ }
        writeSample(false, buffer, info)
    }

    internal fun handleVideoEncoderOutputFormatChanged() {
        synchronized(muxLock) {
            // Read under muxLock because the audio thread may be starting the same muxer at that
            // moment.
            videoFormat = encoder?.outputFormat
            segment?.let(::startMuxerIfReady)
        }
    }

    /**
     * A record phase starts a bare encoder; with no segment, writeSample drops its samples, so
     * they are counted but not saved. After durationMs the counters are read and the encoder
     * finished. A phase that could not be configured reports at once with no delay.
     */
    internal fun probePhase(record: Boolean, mode: String, durationMs: Long, done: (Map<String, Any?>) -> Unit) {
        worker.post {
            val counters = ProbeCounters()
            probeMode = mode
            var outcome = "configured"
            if (record) {
                outcome = when {
                    encoderName == null -> "codec_missing"
                    else -> try {
                        encoder = startVideoEncoder()
                        outcome
                    } catch (e: Exception) {
                        "codec_config_failed"
                    }
                }
            }
            if (outcome == "configured") {
                try {
                    applyRequest()
                    // probe is set only after the request succeeds, so a failed phase reports zero
                    // counts.
                    probe = counters
                } catch (e: Exception) {
                    outcome = "configure_failed"
                }
            }
            // Posted on the worker, so frames keep being processed and counted while the phase
            // waits.
            worker.postDelayed({
                probe = null
                encoder?.let { finishEncoder(it) }
                encoder = null
                val phase = mapOf(
                    "phase" to if (record) "record" else "idle",
                    "outcome" to outcome,
                    "previewFrames" to counters.previewFrames,
                    "analysisFrames" to counters.analysisFrames.get(),
                    "encoderBuffers" to counters.encoderBuffers,
                )
                main.post { done(phase) }
            }, if (outcome == "configured") durationMs else 0L)
        }
    }

    internal fun finishProbe(done: (identity: Map<String, Any?>?, restoreError: String?) -> Unit) {
        worker.post {
            probeMode = null
            // The request is rebuilt under capabilityMode; a failure comes back as text instead of
            // being thrown.
            val restoreError = try {
                applyRequest()
                null
            } catch (e: Exception) {
                e.message ?: e.javaClass.simpleName
            }
            val identity = spec?.let { nativeCapabilityIdentity(diagnostics()) }
            main.post { done(identity, restoreError) }
        }
    }

    private fun open(result: CameraResult, codec: String, specName: String, orientation: String) {
        try {
            val spec = RecordingSpecPolicy.resolve(specName)
            val facingOf = { id: String -> manager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING) }
            // An explicit cameraId wins; otherwise back takes the first listed back camera and
            // front the first listed front camera.
            val id = cameraId
                ?: if (lensFacing == CameraCharacteristics.LENS_FACING_BACK) BackCameraCatalog(manager).defaultId()
                else manager.cameraIdList.firstOrNull { facingOf(it) == CameraCharacteristics.LENS_FACING_FRONT }
            if (id == null) return fail(result, "no_camera", "未找到可用相机")
            val info = manager.getCameraCharacteristics(id)
            val front = info.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT

            // HEVC falls back to H.264 when the device has no HEVC encoder.
            val wanted = if (codec == "hevc") MediaFormat.MIMETYPE_VIDEO_HEVC else MediaFormat.MIMETYPE_VIDEO_AVC
            var found = findEncoder(wanted)
            var fallbackReason: String? = null
            if (found == null && wanted == MediaFormat.MIMETYPE_VIDEO_HEVC) {
                found = findEncoder(MediaFormat.MIMETYPE_VIDEO_AVC)
                fallbackReason = "hevc_encoder_unavailable"
            }
            val (mime, codecInfo) = found ?: return fail(result, "codec_missing", "设备没有可用的视频编码器")
            val formats = codecInfo.getCapabilitiesForType(mime).colorFormats
            // The first entry of INPUT_COLOR_FORMATS the encoder supports wins: flexible, then
            // semi-planar (written as NV12), then planar.
            colorFormat = INPUT_COLOR_FORMATS.firstOrNull { it in formats }
                ?: return fail(result, "codec_missing", "视频编码器不支持所需的画面格式")
            videoMime = mime
            encoderName = codecInfo.name

            val sensorOrientation = info.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 0
            val deviceRotation = when (orientation) { "landscapeLeft" -> 90; "landscapeRight" -> 270; else -> 0 }
            // Back lens with sensor 90 and landscapeRight: (90 - 270 + 360) % 360 = 180. Front
            // lens with sensor 270 and landscapeLeft: (270 + 90) % 360 = 0.
            orientationHint = if (front) (sensorOrientation + deviceRotation) % 360 else (sensorOrientation - deviceRotation + 360) % 360

            // The preview takes the largest size of the video's aspect up to 1080p.
            val map = info.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
            // Aspect is matched by cross-multiplying: 1440x1080 against a 1920x1080 spec gives
            // 1,555,200 against 2,073,600 and is rejected. The widest match up to 1920 wins; with
            // none, the video size is used.
            val previewSize = map?.getOutputSizes(SurfaceTexture::class.java).orEmpty()
                .filter { it.width * spec.videoHeight == it.height * spec.videoWidth && it.width <= 1920 }
                .maxByOrNull { it.width }
            val previewWidth = previewSize?.width ?: spec.videoWidth
            val previewHeight = previewSize?.height ?: spec.videoHeight
            val texture = provider.create()
            texture.surfaceTexture.setDefaultBufferSize(previewWidth, previewHeight)
            previewTexture = texture
            preview = Surface(texture.surfaceTexture)
            // The reader uses the video size, so recorded and analysed frames come at spec size,
            // whatever the preview size.
            val imageReader = ImageReader.newInstance(spec.videoWidth, spec.videoHeight, ImageFormat.YUV_420_888, MAX_QUEUED_FRAMES)
            imageReader.setOnImageAvailableListener({ source ->
                source.acquireLatestImage()?.use { image -> onFrame(image.toI420(), image.width, image.height) }
            }, worker)
            reader = imageReader
            characteristics = info
            openedId = id
            this.spec = spec

            val reply = mapOf(
                "videoMime" to mime,
                "recordingSpec" to spec.name,
                "fps" to spec.fps,
                "previewWidth" to previewWidth,
                "previewHeight" to previewHeight,
                "sensorOrientation" to sensorOrientation,
                "codecFallbackReason" to fallbackReason,
                "cameraId" to id,
                "flashAvailable" to (info.get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true),
                "canSwitchCamera" to manager.cameraIdList.map(facingOf).toSet().containsAll(
                    listOf(CameraCharacteristics.LENS_FACING_FRONT, CameraCharacteristics.LENS_FACING_BACK),
                ),
                "lensDirection" to if (front) "front" else "back",
            )
            // Set before openCamera so session callbacks and cameraLost can answer this call.
            pendingInitialize = result
            manager.openCamera(id, object : CameraDevice.StateCallback() {
                override fun onOpened(camera: CameraDevice) {
                    device = camera
                    try {
                        @Suppress("DEPRECATION")
                        camera.createCaptureSession(listOf(preview!!, imageReader.surface), object : CameraCaptureSession.StateCallback() {
                            override fun onConfigured(configured: CameraCaptureSession) {
                                session = configured
                                try {
                                    applyRequest()
                                    answerInitialize { reply(it, reply) }
                                } catch (e: Exception) {
                                    answerInitialize { fail(it, "configure_failed", e.message) }
                                }
                            }

                            override fun onConfigureFailed(failed: CameraCaptureSession) {
                                answerInitialize { fail(it, "configure_failed", "相机配置失败") }
                            }
                        }, worker)
                    } catch (e: Exception) {
                        answerInitialize { fail(it, "configure_failed", e.message) }
                    }
                }

                override fun onDisconnected(camera: CameraDevice) {
                    camera.close()
                    cameraLost("camera_disconnected", "相机连接已断开")
                }

                override fun onError(camera: CameraDevice, error: Int) {
                    camera.close()
                    cameraLost("camera_error_$error", "相机出现错误，请重试")
                }
            }, worker)
        } catch (e: Exception) {
            // This catch answers the call itself, so no later callback may answer it again.
            pendingInitialize = null
            fail(result, "initialize_failed", e.message)
        }
    }

    private fun answerInitialize(answer: (CameraResult) -> Unit) {
        pendingInitialize?.let(answer)
        pendingInitialize = null
    }

    /**
     * Ignored when nothing is open or pending, e.g. after dispose. During initialize the pending
     * reply carries the error; afterwards it goes out as a nativeError event.
     */
    private fun cameraLost(code: String, message: String) {
        if (device == null && session == null && pendingInitialize == null) return
        device = null
        session = null
        if (pendingInitialize != null) answerInitialize { fail(it, code, message) }
        else event("nativeError", mapOf("code" to code, "message" to message))
    }

    /**
     * One repeating request serves every state. The preview is left out while recording in
     * encoder_analysis mode.
     */
    private fun applyRequest() {
        // Callers catch this, so a request made before the session exists fails that one call.
        val current = session ?: throw IllegalStateException("相机尚未准备完成")
        val info = characteristics!!
        val encoding = encoder != null
        val builder = device!!.createCaptureRequest(if (encoding) CameraDevice.TEMPLATE_RECORD else CameraDevice.TEMPLATE_PREVIEW)
        // TEMPLATE_RECORD is used whenever an encoder exists, whether for recording or for a
        // record probe. The preview is dropped only while encoding in encoder_analysis mode, and a
        // probe's mode overrides the configured one.
        previewTargeted = !(encoding && (probeMode ?: capabilityMode) == "encoder_analysis")
        if (previewTargeted) builder.addTarget(preview!!)
        builder.addTarget(reader!!.surface)
        // Among ranges whose upper bound equals the spec fps, the highest lower bound wins: at 30
        // fps, [30,30] beats [15,30]. With none, the default range stays.
        info.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES).orEmpty()
            .filter { it.upper == spec!!.fps }
            .maxByOrNull { it.lower }
            ?.let { builder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, it) }
        builder.set(CaptureRequest.FLASH_MODE, if (torch) CaptureRequest.FLASH_MODE_TORCH else CaptureRequest.FLASH_MODE_OFF)
        // At 1.0 every lens shows its full field, which is what the request gives by default.
        if (zoomFactor != 1.0) WorkCameraZoom.apply(builder, info, zoomFactor)
        current.setRepeatingRequest(builder.build(), object : CameraCaptureSession.CaptureCallback() {
            override fun onCaptureCompleted(s: CameraCaptureSession, request: CaptureRequest, result: TotalCaptureResult) {
                // This is the result verifyWorkZoom reads.
                lastCapture = result
                if (previewTargeted) probe?.let { it.previewFrames++ }
            }
        }, worker)
    }

    private fun processFrame(frame: ByteArray, width: Int, height: Int) {
        val counters = probe
        val recording = encoder
        // In alternating mode the analysis pauses while recording. A frame arriving while the
        // previous one is still being decoded is not analysed.
        if ((scanning || counters != null) &&
            (recording == null || (probeMode ?: capabilityMode) != "alternating") &&
            analysing.compareAndSet(false, true)
        ) {
            // Only the Y plane, width*height bytes, is copied. The copy is needed because the
            // watermark is drawn into frame while the decode may still be running.
            val luma = frame.copyOf(width * height)
            // Probe frames are counted but never sent as barcode events.
            val emitting = scanning && counters == null
            val hint = orientationHint
            analysis.execute {
                val codes = try {
                    decode(luma, width, height, hint)
                } finally {
                    // Cleared in finally, so a decode error does not block later analysis.
                    analysing.set(false)
                }
                counters?.analysisFrames?.incrementAndGet()
                if (emitting) event("barcodeFrame", codes)
            }
        }
        if (recording == null) return
        val now = System.currentTimeMillis()
        try {
            val decision = watermarkPolicy.update(now, trackingNumber)
            if (decision.overlayKeyChanged) {
                // On a key change, the overlay comes from the cache (possibly filled by an earlier
                // prefetch) or is rendered now. The cache is then cut to this key, and the
                // prefetch key is rendered ahead.
                overlay = overlays[decision.current] ?: renderOverlay(decision.current, width, height)
                overlays.keys.retainAll(setOf(decision.current))
                overlays[decision.current] = overlay!!
                overlays[decision.prefetch] = renderOverlay(decision.prefetch, width, height)
            }
            overlay?.drawOnto(frame, width, height)
        } catch (e: Exception) {
            // A watermark failure marks the segment FAILED_PARTIAL, but the frame is still
            // encoded.
            compositorFailure(CameraGlFailure("watermark", e))
        }
        try {
            encode(recording, frame, width, height)
        } catch (e: Exception) {
            // An encode failure only raises an event; later frames are still offered to the
            // encoder.
            event("nativeError", mapOf("code" to "encoder_failed", "message" to "录像编码失败：${e.message}"))
        }
    }

    private fun decode(luma: ByteArray, width: Int, height: Int, rotation: Int): List<Map<String, Any?>> {
        // Codes are read as the recording shows them, so a label upright on screen reads upright.
        val (upright, w, h) = rotateLuma(luma, width, height, rotation)
        val bitmap = BinaryBitmap(HybridBinarizer(PlanarYUVLuminanceSource(upright, w, h, 0, 0, w, h, false)))
        val results = try {
            barcodeReader.decodeMultiple(bitmap)
        } catch (e: NotFoundException) {
            emptyArray()
        }
        return results.map {
            mapOf("value" to it.text, "format" to formatName(it.barcodeFormat), "area" to area(it.resultPoints))
        }
    }

    private fun encode(codec: MediaCodec, frame: ByteArray, width: Int, height: Int) {
        // Waits up to 10 ms; with no free input buffer the frame is dropped, but pending output is
        // still drained below.
        val index = codec.dequeueInputBuffer(INPUT_TIMEOUT_US)
        if (index >= 0) {
            // A flexible codec is written through its Image; one that gives none takes NV12.
            val image = if (colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible) codec.getInputImage(index) else null
            if (image != null) {
                image.writeI420(frame)
            } else {
                val buffer = codec.getInputBuffer(index)!!
                buffer.clear()
                // Planar input has the I420 layout, so the frame is copied unchanged.
                if (colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) {
                    buffer.put(frame)
                } else {
                    // NV12: the Y plane, then U and V interleaved.
                    val chroma = width * height / 4
                    buffer.put(frame, 0, width * height)
                    // For a 4x2 frame: 8 Y bytes, chroma = 2, then U0 V0 U1 V1.
                    for (i in 0 until chroma) {
                        buffer.put(frame[width * height + i])
                        buffer.put(frame[width * height + chroma + i])
                    }
                }
            }
            // Follows elapsedRealtime in microseconds but is forced at least one above the last:
            // last 1000 with clock 1000 gives 1001.
            lastPtsUs = maxOf(lastPtsUs + 1, SystemClock.elapsedRealtimeNanos() / 1_000L)
            // The byte count is the I420 size, width * height * 3 / 2.
            codec.queueInputBuffer(index, 0, width * height * 3 / 2, lastPtsUs, 0)
        }
        drainVideo(codec, endOfStream = false)
    }

    private fun drainVideo(codec: MediaCodec, endOfStream: Boolean) {
        val info = MediaCodec.BufferInfo()
        var waits = 0
        while (true) {
            // Without end of stream it polls without waiting and returns at the first empty
            // answer. At end of stream it waits 10 ms per try and gives up after more than
            // EOS_WAITS empty answers, about a second.
            val index = codec.dequeueOutputBuffer(info, if (endOfStream) INPUT_TIMEOUT_US else 0L)
            when {
                index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> videoFormatChanged()
                index >= 0 -> {
                    videoSample(codec.getOutputBuffer(index)!!, info)
                    codec.releaseOutputBuffer(index, false)
                    if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) return
                }
                index == MediaCodec.INFO_TRY_AGAIN_LATER && (!endOfStream || ++waits > EOS_WAITS) -> return
            }
        }
    }

    private fun startVideoEncoder(): MediaCodec {
        val spec = spec!!
        val format = MediaFormat.createVideoFormat(videoMime, spec.videoWidth, spec.videoHeight).apply {
            setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat)
            // Bit rate is four bits per pixel per second: 1920x1080 gives 8,294,400; key frames
            // come every second.
            setInteger(MediaFormat.KEY_BIT_RATE, spec.videoWidth * spec.videoHeight * 4)
            setInteger(MediaFormat.KEY_FRAME_RATE, spec.fps)
            setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1)
        }
        val codec = MediaCodec.createByCodecName(encoderName!!)
        try {
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            codec.start()
        } catch (e: Exception) {
            // A codec that fails to configure or start is released here, so callers get either a
            // running encoder or an exception.
            codec.release()
            throw e
        }
        return codec
    }

    /**
     * Sends end of stream and writes everything the encoder still holds.
     */
    private fun finishEncoder(codec: MediaCodec) {
        try {
            // With no input buffer within 10 ms, no end flag is sent and nothing is drained, but
            // stop and release still run.
            val index = codec.dequeueInputBuffer(INPUT_TIMEOUT_US)
            if (index >= 0) {
                codec.queueInputBuffer(index, 0, 0, lastPtsUs + 1, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                drainVideo(codec, endOfStream = true)
            }
            codec.stop()
        } finally {
            codec.release()
        }
    }

    /**
     * Closes the current file at this instant and goes on into nextPath. The video encoder starts
     * afresh so that the next file opens on a key frame; the audio runs on into the next file.
     */
    private fun rotate(nextPath: String): MuxSegmentRotation {
        // The old encoder is finished before the swap, so its last samples land in the old file.
        encoder?.let { finishEncoder(it) }
        encoder = null
        val boundary = System.currentTimeMillis()
        val completed = synchronized(muxLock) {
            val old = segment!!
            segment = Segment(nextPath, boundary)
            // videoFormat is cleared so the new muxer waits for the fresh encoder's format;
            // audioFormat is kept because audio carries on.
            videoFormat = null
            // Closing inside the lock means no audio write to the old muxer can be in progress.
            old.close()
            old
        }
        watermarkPolicy.reset()
        encoder = startVideoEncoder()
        return MuxSegmentRotation(completed.path, nextPath, completed.startedAtMs, boundary)
    }

    private fun stopMux(): MuxStopSummary {
        // Video is finished first and audio stopped next, so both streams' final samples reach the
        // segment before it is detached and closed.
        encoder?.let { runCatching { finishEncoder(it) } }
        encoder = null
        audio?.stop()
        audio = null
        val endedAt = System.currentTimeMillis()
        // Callers check segment first; with no segment this throws.
        val closed = synchronized(muxLock) { segment.also { segment = null } }!!
        val written = closed.close()
        overlays.clear()
        overlay = null
        return MuxStopSummary(if (written) closed.path else null, closed.startedAtMs, endedAt)
    }

    private fun startMuxerIfReady(target: Segment) {
        // Callers hold muxLock. The first caller to find every needed format starts the muxer;
        // later calls return at once.
        if (target.started) return
        val video = videoFormat ?: return
        if (withAudio && audioFormat == null) return
        target.videoTrack = target.muxer.addTrack(video)
        if (withAudio) target.audioTrack = target.muxer.addTrack(audioFormat!!)
        target.muxer.start()
        target.started = true
        // Buffered samples are written in arrival order; their BufferInfo offsets are 0 because
        // each was copied into its own array.
        target.pending.forEach { (isAudio, data, info) -> write(target, isAudio, ByteBuffer.wrap(data), info) }
        target.pending.clear()
    }

    /**
     * Samples that come before every track of the file is known wait in memory.
     */
    private fun writeSample(isAudio: Boolean, buffer: ByteBuffer, info: MediaCodec.BufferInfo) {
        // Config data reaches the muxer through the track format, so config buffers and empty
        // buffers are skipped.
        if (info.size <= 0 || info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0) return
        synchronized(muxLock) {
            val target = segment ?: return
            if (target.started) return write(target, isAudio, buffer, info)
            // Copied because the codec's buffer is released as soon as this returns.
            val data = ByteArray(info.size)
            buffer.position(info.offset)
            buffer.get(data)
            target.pending += Triple(isAudio, data, MediaCodec.BufferInfo().apply {
                set(0, info.size, info.presentationTimeUs, info.flags)
            })
        }
    }

    private fun write(target: Segment, isAudio: Boolean, buffer: ByteBuffer, info: MediaCodec.BufferInfo) {
        target.muxer.writeSampleData(if (isAudio) target.audioTrack else target.videoTrack, buffer, info)
        muxWritten(info.size.toLong())
    }

    /**
     * Runs on the audio thread; the lock orders it against the video format callback.
     */
    private fun onAudioFormat(format: MediaFormat) {
        synchronized(muxLock) {
            audioFormat = format
            segment?.let(::startMuxerIfReady)
        }
    }

    private fun renderOverlay(key: LiveWatermarkFrameKey, width: Int, height: Int): WatermarkOverlay {
        // The policy key's second is formatted with the device locale; an empty tracking number
        // leaves one line.
        val lines = listOf(clock.format(Date(key.epochSecond * 1_000L)), key.trackingNumber).filter { it.isNotEmpty() }
        // Picture height as shown after rotation: a 1920x1080 frame with hint 90 shows 1920 tall,
        // giving text size 1920 / 24 = 80.
        val shownHeight = if (orientationHint % 180 == 0) height else width
        val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            textSize = shownHeight / 24f
        }
        val outline = Paint(fill).apply {
            color = Color.BLACK
            style = Paint.Style.STROKE
            // At text size 80 the stroke is 10 and pad is 12.
            strokeWidth = fill.textSize / 8f
        }
        val pad = outline.strokeWidth.toInt() + 2
        val lineHeight = fill.fontSpacing
        val textWidth = (lines.maxOfOrNull { fill.measureText(it) } ?: 0f).toInt() + pad * 2
        val textHeight = (lineHeight * lines.size).toInt() + pad * 2
        val text = Bitmap.createBitmap(textWidth.coerceAtLeast(1), textHeight.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(text)
        lines.forEachIndexed { i, line ->
            val y = pad - fill.ascent() + i * lineHeight
            canvas.drawText(line, pad.toFloat(), y, outline)
            canvas.drawText(line, pad.toFloat(), y, fill)
        }
        // The muxer rotates the picture by the orientation hint, so the text is drawn turned back by
        // it and placed where the top-left corner of the shown picture falls.
        val turned = if (orientationHint == 0) text else {
            Bitmap.createBitmap(text, 0, 0, text.width, text.height, Matrix().apply { postRotate(-orientationHint.toFloat()) }, false)
        }
        // 1920 / 40 = 48 pixels from the shown picture's edges.
        val margin = shownHeight / 40
        // Turned clockwise by the hint, the frame's bottom-left (90), bottom-right (180) or
        // top-right (270) corner becomes the shown top-left.
        val x = if (orientationHint == 180 || orientationHint == 270) width - margin - turned.width else margin
        val y = if (orientationHint == 90 || orientationHint == 180) height - margin - turned.height else margin
        val pixels = IntArray(turned.width * turned.height)
        turned.getPixels(pixels, 0, turned.width, 0, 0, turned.width, turned.height)
        return WatermarkOverlay(x, y, turned.width, turned.height, pixels)
    }

    /**
     * Analysis size equals video size because analysis uses the reader's frames.
     */
    private fun diagnostics(): Map<String, Any?> = mapOf(
        "cameraId" to openedId,
        "videoWidth" to spec?.videoWidth,
        "videoHeight" to spec?.videoHeight,
        "analysisWidth" to spec?.videoWidth,
        "analysisHeight" to spec?.videoHeight,
        "videoMime" to videoMime,
        "recordingSpec" to spec?.name,
    )

    private fun videoCodecName() = if (videoMime == MediaFormat.MIMETYPE_VIDEO_HEVC) "hevc" else "h264"

    /**
     * Takes the first encoder the regular codec list gives for the mime, compared ignoring case.
     */
    private fun findEncoder(mime: String): Pair<String, MediaCodecInfo>? =
        MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos
            .firstOrNull { info -> info.isEncoder && info.supportedTypes.any { it.equals(mime, ignoreCase = true) } }
            ?.let { mime to it }

    /**
     * Replies and events all go through the main handler, so callers see them on the main thread.
     */
    private fun reply(result: CameraResult, value: Any?) {
        main.post { result.success(value) }
    }

    private fun fail(result: CameraResult, code: String, message: String?) {
        main.post { result.error(code, message, null) }
    }

    private fun event(name: String, payload: Any?) {
        main.post { emit(name, payload) }
    }

    private inner class Segment(val path: String, val startedAtMs: Long) {
        /**
         * The hint is read when the segment is created, so each file carries the hint current at
         * its start.
         */
        val muxer = MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4).apply { setOrientationHint(orientationHint) }
        var videoTrack = -1
        var audioTrack = -1
        var started = false
        val pending = mutableListOf<Triple<Boolean, ByteArray, MediaCodec.BufferInfo>>()
        var disposition = LiveWatermarkSegmentDisposition.COMPLETED

        /**
         * Returns whether a playable file was written.
         */
        fun close(): Boolean {
            // stop is tried only when the muxer started; release always runs.
            val written = started && runCatching { muxer.stop() }.isSuccess
            muxer.release()
            return written
        }
    }

    /**
     * The microphone through an AAC encoder, on its own thread, into the current segment.
     */
    private inner class AudioCapture {
        private val minimum = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        /**
         * The buffer is twice the larger of the system minimum and 8192 bytes.
         */
        private val record = AudioRecord(
            MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
            maxOf(minimum, 8_192) * 2,
        )
        private val codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC)
        @Volatile private var running = true
        private val loop = Thread({ run() }, "ContinuousSegmentCameraAudio")

        /**
         * The encoder is configured and the recorder started before the loop thread, and both are
         * released if any step fails.
         */
        fun start() {
            val format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, SAMPLE_RATE, 1).apply {
                setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
                setInteger(MediaFormat.KEY_BIT_RATE, 96_000)
            }
            try {
                codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
                codec.start()
                record.startRecording()
            } catch (e: Exception) {
                record.release()
                codec.release()
                throw e
            }
            loop.start()
        }

        /**
         * Clearing running makes the loop queue end of stream. The join waits up to
         * AUDIO_STOP_WAIT_MS, and the recorder and codec are released afterwards either way.
         */
        fun stop() {
            running = false
            loop.join(AUDIO_STOP_WAIT_MS)
            runCatching { record.stop() }
            record.release()
            runCatching { codec.stop() }
            codec.release()
        }

        private fun run() {
            val info = MediaCodec.BufferInfo()
            val baseUs = SystemClock.elapsedRealtimeNanos() / 1_000L
            var bytes = 0L
            var endQueued = false
            var waits = 0
            // Ends on the end-of-stream output, or after EOS_WAITS more rounds once end of stream
            // is queued.
            while (waits <= EOS_WAITS) {
                if (!endQueued) {
                    val index = codec.dequeueInputBuffer(INPUT_TIMEOUT_US)
                    if (index >= 0) {
                        // running is read only when an input buffer is free, so end of stream goes
                        // in on an empty buffer.
                        endQueued = !running
                        val buffer = codec.getInputBuffer(index)!!
                        buffer.clear()
                        // Negative read results, which signal errors, count as 0 bytes.
                        val read = if (endQueued) 0 else record.read(buffer, buffer.remaining()).coerceAtLeast(0)
                        // Mono 16-bit is 2 bytes per sample, so 88,200 bytes read gives baseUs +
                        // 1,000,000.
                        val ptsUs = baseUs + bytes * 1_000_000L / (SAMPLE_RATE * 2)
                        codec.queueInputBuffer(index, 0, read, ptsUs, if (endQueued) MediaCodec.BUFFER_FLAG_END_OF_STREAM else 0)
                        bytes += read
                    }
                } else {
                    waits++
                }
                while (true) {
                    val index = codec.dequeueOutputBuffer(info, if (endQueued) INPUT_TIMEOUT_US else 0L)
                    if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        onAudioFormat(codec.outputFormat)
                    } else if (index >= 0) {
                        writeSample(true, codec.getOutputBuffer(index)!!, info)
                        codec.releaseOutputBuffer(index, false)
                        if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) return
                    } else {
                        break
                    }
                }
            }
        }
    }

    private class ProbeCounters {
        /**
         * previewFrames and encoderBuffers change on the worker; analysisFrames changes on the
         * analysis executor, hence the atomic.
         */
        @Volatile var previewFrames = 0
        val analysisFrames = AtomicInteger()
        @Volatile var encoderBuffers = 0
    }

    /**
     * The watermark as ARGB pixels at its place in the frame.
     */
    private class WatermarkOverlay(val x: Int, val y: Int, val width: Int, val height: Int, val pixels: IntArray) {
        /**
         * Blends each opaque-enough pixel into Y using the 0.299/0.587/0.114 weights, and pulls U
         * and V toward 128 at even coordinates only. Example: Y 100 under a white pixel with alpha
         * 128 gives (100*127 + 255*128) / 255 = 177.
         */
        fun drawOnto(frame: ByteArray, frameWidth: Int, frameHeight: Int) {
            val chromaWidth = frameWidth / 2
            val uStart = frameWidth * frameHeight
            // In I420 the V plane follows a U plane of chromaWidth * (height / 2) bytes.
            val vStart = uStart + chromaWidth * (frameHeight / 2)
            for (row in 0 until height) {
                val fy = y + row
                if (fy !in 0 until frameHeight) continue
                for (col in 0 until width) {
                    val fx = x + col
                    val pixel = pixels[row * width + col]
                    val alpha = pixel ushr 24
                    if (alpha == 0 || fx !in 0 until frameWidth) continue
                    val luma = (Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114) / 1000
                    val i = fy * frameWidth + fx
                    frame[i] = (((frame[i].toInt() and 0xFF) * (255 - alpha) + luma * alpha) / 255).toByte()
                    if (fy % 2 == 0 && fx % 2 == 0) {
                        val c = (fy / 2) * chromaWidth + fx / 2
                        frame[uStart + c] = (((frame[uStart + c].toInt() and 0xFF) * (255 - alpha) + 128 * alpha) / 255).toByte()
                        frame[vStart + c] = (((frame[vStart + c].toInt() and 0xFF) * (255 - alpha) + 128 * alpha) / 255).toByte()
                    }
                }
            }
        }
    }

    private companion object {
        const val SAMPLE_RATE = 44_100
        /**
         * Matches the reader's maxImages.
         */
        const val MAX_QUEUED_FRAMES = 3
        const val INPUT_TIMEOUT_US = 10_000L
        const val EOS_WAITS = 100
        const val AUDIO_STOP_WAIT_MS = 3_000L
        const val STORAGE_CHECK_MS = 5_000L

        /** Flexible first: it is written through the codec's own Image layout. */
        val INPUT_COLOR_FORMATS = listOf(
            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible,
            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar,
            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar,
        )
    }
}

private fun LiveWatermarkSegmentDisposition.wireName() = when (this) {
    LiveWatermarkSegmentDisposition.COMPLETED -> "completed"
    LiveWatermarkSegmentDisposition.FAILED_PARTIAL -> "failedPartial"
}

/**
 * Format names as NativeBarcodeCandidatePolicy reads them.
 */
private fun formatName(format: BarcodeFormat): String = when (format) {
    BarcodeFormat.QR_CODE -> "qr"
    BarcodeFormat.DATA_MATRIX -> "dataMatrix"
    BarcodeFormat.CODE_128 -> "code128"
    BarcodeFormat.CODE_39 -> "code39"
    BarcodeFormat.CODE_93 -> "code93"
    BarcodeFormat.EAN_13 -> "ean13"
    BarcodeFormat.EAN_8 -> "ean8"
    BarcodeFormat.UPC_A -> "upca"
    BarcodeFormat.UPC_E -> "upce"
    else -> format.name.lowercase(Locale.ROOT).replace("_", "")
}

/**
 * The bounding box of the result points; a linear code, found along one row, counts one pixel
 * high.
 */
private fun area(points: Array<ResultPoint?>?): Long {
    // Points (10,5) and (110,5) give width 100 and height 0, raised to 1, so area 100.
    val found = points.orEmpty().filterNotNull()
    if (found.isEmpty()) return 0L
    val width = found.maxOf { it.x } - found.minOf { it.x }
    val height = found.maxOf { it.y } - found.minOf { it.y }
    return (width.toLong().coerceAtLeast(1L)) * (height.toLong().coerceAtLeast(1L))
}

private fun rotateLuma(luma: ByteArray, width: Int, height: Int, degrees: Int): Triple<ByteArray, Int, Int> {
    if (degrees == 0) return Triple(luma, width, height)
    val out = ByteArray(luma.size)
    for (y in 0 until height) for (x in 0 until width) {
        val value = luma[y * width + x]
        when (degrees) {
            // Clockwise 90: pixel (x, y) goes to row x, column height-1-y of a height-wide image,
            // so a 4x2 image's (0,0) lands at index 1.
            90 -> out[x * height + (height - 1 - y)] = value
            180 -> out[(height - 1 - y) * width + (width - 1 - x)] = value
            else -> out[(width - 1 - x) * height + y] = value
        }
    }
    return if (degrees == 180) Triple(out, width, height) else Triple(out, height, width)
}

/**
 * Copies a YUV_420_888 image into I420, whatever its row and pixel strides.
 */
private fun Image.toI420(): ByteArray {
    val out = ByteArray(width * height * 3 / 2)
    var offset = 0
    // Planes come as Y, U, V, so the output is I420 whatever each plane's strides are.
    planes.forEachIndexed { i, plane ->
        val planeWidth = if (i == 0) width else width / 2
        val planeHeight = if (i == 0) height else height / 2
        val buffer = plane.buffer
        for (row in 0 until planeHeight) {
            // Tightly packed rows are bulk-copied; otherwise each sample is picked out by its
            // pixel stride.
            if (plane.pixelStride == 1) {
                buffer.position(row * plane.rowStride)
                buffer.get(out, offset, planeWidth)
                offset += planeWidth
            } else {
                for (col in 0 until planeWidth) out[offset++] = buffer.get(row * plane.rowStride + col * plane.pixelStride)
            }
        }
    }
    return out
}

private fun Image.writeI420(frame: ByteArray) {
    var offset = 0
    planes.forEachIndexed { i, plane ->
        val planeWidth = if (i == 0) width else width / 2
        val planeHeight = if (i == 0) height else height / 2
        val buffer = plane.buffer
        for (row in 0 until planeHeight) for (col in 0 until planeWidth) {
            // Absolute puts honour the codec image's row and pixel strides.
            buffer.put(row * plane.rowStride + col * plane.pixelStride, frame[offset++])
        }
    }
}

/**
 * Runs the capability probe: five phases, idle and record in turn, each counting the preview,
 * analysis and encoder frames it saw, within budgetMs.
 */
internal fun probeSequence(camera: ContinuousSegmentCamera, mode: String, budgetMs: Int, result: CameraResult) {
    val startedAt = SystemClock.elapsedRealtime()
    val phases = mutableListOf<Map<String, Any?>>()
    fun finish(status: String) = camera.finishProbe { identity, restoreError ->
        result.success(mapOf("status" to status, "phases" to phases, "identity" to identity, "restoreError" to restoreError))
    }
    fun next() {
        // Phases alternate idle and record, starting with idle. With a 5000 ms budget the fifth
        // phase would start near 4800 ms, and 4800 + 1200 > 5000, so the run ends as
        // budget_exceeded after four phases.
        if (phases.size == PROBE_PHASES) return finish("completed")
        if (SystemClock.elapsedRealtime() - startedAt + PROBE_PHASE_MS > budgetMs) return finish("budget_exceeded")
        // done arrives on the main thread, so each next step starts there.
        camera.probePhase(phases.size % 2 == 1, mode, PROBE_PHASE_MS) { phase ->
            phases += phase
            next()
        }
    }
    next()
}

private const val PROBE_PHASES = 5
private const val PROBE_PHASE_MS = 1_200L
