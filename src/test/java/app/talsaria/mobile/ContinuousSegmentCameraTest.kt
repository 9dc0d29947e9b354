/*
 * Builds one ContinuousSegmentCamera per test against a Robolectric activity with two back
 * cameras, a single AVC encoder and a set amount of free storage, and disposes it afterwards. The
 * call and await helpers make the engine's asynchronous CameraResult replies synchronous by
 * stepping the main looper while real time passes. Engine events are collected in order into
 * events, and scan reads barcode results from them. Frames are built by frame, optionally with a
 * QR or Code 128 code drawn in, and fed through onFrame.
 */
package app.talsaria.mobile

import android.app.Activity
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaFormat
import android.os.Looper
import android.util.SizeF
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.talsaria.mobile.native_ui.AndroidPreviewSurfaceProvider
import app.talsaria.mobile.native_ui.nativeCapabilityVerdict
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import java.io.File
import java.nio.ByteBuffer
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowStatFs

/**
 * The camera engine with a back camera on ShadowCameraManager. The host camera gives no frames, so
 * the tests hand the engine I420 frames where camera frames enter it; the test encoder copies each
 * frame through, so the files hold the frames as recorded.
 */
@RunWith(AndroidJUnit4::class)
class ContinuousSegmentCameraTest {
    /**
     * A real set-up activity, so system services, filesDir and the main looper are available.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * Every engine event in arrival order as name and payload; tests search it for barcodeFrame
     * and storageCritical.
     */
    private val events = mutableListOf<Pair<String, Any?>>()
    private lateinit var camera: ContinuousSegmentCamera

    @Before
    fun setUp() {
        // Plenty of free blocks for normal tests; lowStorageWhileRecordingIsReported lowers this
        // to 250_000 after initialization.
        freeSpace(1_000_000)
        val manager = activity.getSystemService(CameraManager::class.java)
        // Both cameras face back with focal lengths 4 and 8, so listCameras reports camera "0" at
        // zoom 1.0 as main and camera "2" at 8 / 4 = 2.0. With no front camera, canSwitchCamera is
        // false.
        shadowOf(manager).addCamera("0", lens(CameraCharacteristics.LENS_FACING_BACK, focal = 4f))
        shadowOf(manager).addCamera("2", lens(CameraCharacteristics.LENS_FACING_BACK, focal = 8f))
        // Only an AVC encoder is registered, which is why asking for "hevc" falls back to
        // "video/avc".
        ShadowMediaCodecList.addCodec(
            MediaCodecInfoBuilder.newBuilder().setName("test.avc").setIsEncoder(true).setCapabilities(
                MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                    .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, WIDTH, HEIGHT))
                    .setIsEncoder(true).setColorFormats(intArrayOf(CodecCapabilities.COLOR_FormatYUV420SemiPlanar)).build(),
            ).build(),
        )
        // Input and output buffers are one frame each, and the callback copies input to output, so
        // a segment of n frames is n × FRAME bytes long.
        ShadowMediaCodec.addEncoder("test.avc", ShadowMediaCodec.CodecConfig(FRAME, FRAME) { input, output -> output.put(input) })
        // The preview provider needs an attached SurfaceTexture before the engine can use it.
        val provider = AndroidPreviewSurfaceProvider().apply { attach(SurfaceTexture(0)) }
        // The event callback only records; assertions read events later on the test thread.
        camera = ContinuousSegmentCamera(activity, provider, 1, null, true, 1.0) { name, payload -> events += name to payload }
    }

    @After
    fun tearDown() {
        // Waits for dispose to reply so engine threads are done before the next test builds its
        // own.
        call { result -> camera.dispose { result.success(null) } }
    }

    private fun lens(facing: Int, focal: Float) = ShadowCameraCharacteristics.newCameraCharacteristics().also {
        shadowOf(it).set(CameraCharacteristics.LENS_FACING, facing)
        shadowOf(it).set(CameraCharacteristics.SENSOR_ORIENTATION, 0)
        // Flash availability here is what makes the initialize reply report flashAvailable true.
        shadowOf(it).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true)
        shadowOf(it).set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, floatArrayOf(focal))
        shadowOf(it).set(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE, SizeF(6f, 4.5f))
    }

    /**
     * Registers the same count for total, free and available blocks of filesDir.
     */
    private fun freeSpace(blocks: Int) = ShadowStatFs.registerStats(activity.filesDir, blocks, blocks, blocks)

    /** Waits for [condition], moving the host clock along with real time so timed engine steps run. */
    private fun await(condition: () -> Boolean) {
        // A 20 s deadline turns a reply that never comes into a failed check instead of a hang.
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            // Advances the main looper by 10 ms while sleeping the same 10 ms of real time, so
            // both looper-timed steps and background threads make progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(10)
        }
    }

    /** Runs one engine call and returns its reply, or "error:code" when it failed. */
    private fun call(start: (CameraResult) -> Unit): Any? {
        // Both success and error set answered, so the wait ends either way; an error becomes the
        // string "error:code" for direct comparison.
        var answer: Any? = null
        var answered = false
        start(object : CameraResult {
            override fun success(value: Any?) { answer = value; answered = true }
            override fun error(code: String, message: String?, details: Any?) { answer = "error:$code"; answered = true }
        })
        await { answered }
        return answer
    }

    /**
     * Always asks for smooth720p30 in portrait; the reply is a map of the chosen camera, codec and
     * spec.
     */
    private fun initialize(codec: String = "h264") =
        call { camera.initialize(it, codec, "smooth720p30", "portrait") } as Map<*, *>

    /** A dark I420 frame, or a light one with [code] printed in the middle. */
    private fun frame(code: String? = null, format: BarcodeFormat = BarcodeFormat.QR_CODE): ByteArray {
        // FRAME is 1280 × 720 × 3 / 2 = 1,382,400 bytes. The first 921,600 luma bytes are 16
        // (dark) or 235 (light), and the chroma bytes are 128, neutral colour.
        val frame = ByteArray(FRAME) { if (it < WIDTH * HEIGHT) (if (code == null) 16 else 235).toByte() else 128.toByte() }
        if (code != null) {
            // QR codes are drawn 600×600; other formats get 600×200 for a wide linear code.
            val bits = MultiFormatWriter().encode(code, format, 600, if (format == BarcodeFormat.QR_CODE) 600 else 200)
            for (y in 0 until bits.height) for (x in 0 until bits.width) {
                // Dark modules go into the luma plane only, offset 300 columns right and centred
                // vertically: a 600-high QR starts at row (720 − 600) / 2 = 60.
                if (bits[x, y]) frame[(y + (HEIGHT - bits.height) / 2) * WIDTH + x + 300] = 16
            }
        }
        return frame
    }

    private fun barcodeFrames() = events.filter { it.first == "barcodeFrame" }.map { it.second as List<*> }

    /**
     * Notes how many barcode events came before, feeds one frame, waits for one more and returns
     * that event's value and format pairs. A frame without a code still yields an event, with an
     * empty list.
     */
    private fun scan(frame: ByteArray): List<Pair<Any?, Any?>> {
        val seen = barcodeFrames().size
        camera.onFrame(frame, WIDTH, HEIGHT)
        await { barcodeFrames().size > seen }
        return barcodeFrames()[seen].map { (it as Map<*, *>)["value"] to it["format"] }
    }

    @Test
    fun initializeRepliesAndEveryAnalysedFrameGivesItsCodes() {
        val reply = initialize(codec = "hevc")
        // No HEVC encoder here, so the engine records H.264 and says why.
        assertEquals("video/avc", reply["videoMime"])
        assertEquals("hevc_encoder_unavailable", reply["codecFallbackReason"])
        // Camera "0" is picked, the 4 mm lens listed as main, and the spec's rate is 30 fps.
        assertEquals(listOf("smooth720p30", 30, "0", true, false, "back"),
            listOf("recordingSpec", "fps", "cameraId", "flashAvailable", "canSwitchCamera", "lensDirection").map { reply[it] })
        assertEquals(listOf(mapOf("cameraId" to "0", "zoomRatio" to 1.0, "isMain" to true), mapOf("cameraId" to "2", "zoomRatio" to 2.0, "isMain" to false)),
            camera.listCameras())

        // Work scanning is switched on before any frame is fed for scanning.
        camera.setWorkScanEnabled(true)
        assertEquals(listOf("SF1234567890123" to "qr"), scan(frame("SF1234567890123")))
        assertEquals(listOf("YT9876543210" to "code128"), scan(frame("YT9876543210", BarcodeFormat.CODE_128)))
        assertEquals(emptyList<Any>(), scan(frame()))
    }

    /**
     * NATIVE graphics mode makes Robolectric draw real pixels, so the watermark shows up in the
     * recorded bytes.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun recordingSplitsIntoWatermarkedFilesAndStops() {
        initialize()
        val first = File(activity.filesDir, "first.mp4")
        val second = File(activity.filesDir, "second.mp4")
        // The second argument is false here and true in the sound test, so this recording has
        // video only.
        val started = call { camera.startWork(first.path, false, "SF1234567890", it) } as Map<*, *>
        assertEquals(first.path, started["path"])
        repeat(3) { camera.onFrame(frame(), WIDTH, HEIGHT) }

        // Closes the first file and continues into the second with a new tracking number. The
        // reply carries both paths and the boundary time used as the second segment's start.
        val split = call { camera.split(second.path, "YT9876543210", it) } as Map<*, *>
        assertEquals(listOf(first.path, second.path, started["startedAtMs"], "completed", "h264"),
            listOf("completedPath", "nextPath", "completedStartedAtMs", "watermarkDisposition", "videoCodec").map { split[it] })
        val boundary = split["boundaryAtMs"] as Long
        assertTrue(boundary >= started["startedAtMs"] as Long)
        // Three frames went in, so the first file is 3 × 1,382,400 = 4,147,200 bytes.
        assertEquals(3L * FRAME, first.length())
        // The dark source frame comes out with the light watermark text near its top-left corner.
        val recorded = first.readBytes()
        // Some luma byte in the top 120 rows and first 600 columns is lighter than 128 …
        assertTrue((0 until 120).any { y -> (0 until 600).any { x -> recorded[y * WIDTH + x].toInt() and 0xFF > 128 } })
        // … while column 900 from row 400 down stays dark, so the light bytes come from the
        // overlay and not from the source.
        assertFalse((400 until HEIGHT).any { y -> recorded[y * WIDTH + 900].toInt() and 0xFF > 128 })

        repeat(2) { camera.onFrame(frame(), WIDTH, HEIGHT) }
        // A compositor failure leaves the segment as partial output.
        camera.handleCameraGlFailure(CameraGlFailure("watermark", IllegalStateException()))
        val stopped = call { camera.stopWork(it) } as Map<*, *>
        // The stopped segment is the second file, starting at the split boundary and marked
        // failedPartial after the simulated compositor failure.
        assertEquals(listOf(second.path, boundary, "failedPartial"), listOf("path", "startedAtMs", "watermarkDisposition").map { stopped[it] })
        assertTrue(stopped["endedAtMs"] as Long >= boundary)
        // Only the two frames fed after the split reach the second file.
        assertEquals(2L * FRAME, second.length())
        // A second stop has nothing to stop and replies with the not_recording error.
        assertEquals("error:not_recording", call { camera.stopWork(it) })
    }

    @Test
    fun recordingWithSoundMuxesTheMicrophone() {
        // The host microphone answers at once; this one gives 20 ms of silence per read, like a real one.
        ShadowAudioRecord.setSourceProvider {
            object : ShadowAudioRecord.AudioRecordSource {
                override fun readInDirectBuffer(buffer: ByteBuffer, sizeInBytes: Int, isBlocking: Boolean): Int {
                    Thread.sleep(20)
                    return minOf(buffer.remaining(), sizeInBytes)
                }
            }
        }
        initialize()
        val file = File(activity.filesDir, "sound.mp4")
        call { camera.startWork(file.path, true, "SF1234567890", it) }
        repeat(2) { camera.onFrame(frame(), WIDTH, HEIGHT) }
        // Leaves time for audio reads so the muxer receives an audio track.
        Thread.sleep(300)
        assertEquals(file.path, (call { camera.stopWork(it) } as Map<*, *>)["path"])
        // Two video frames are 2 × FRAME bytes; anything more in the file comes from the audio
        // track.
        assertTrue(file.length() > 2L * FRAME)
    }

    @Test
    fun lowStorageWhileRecordingIsReported() {
        initialize()
        // Free space drops after initialization, so the low level is met during recording, and one
        // frame is enough to raise storageCritical.
        freeSpace(250_000)
        call { camera.startWork(File(activity.filesDir, "low.mp4").path, false, "SF1234567890", it) }
        camera.onFrame(frame(), WIDTH, HEIGHT)
        await { events.any { it.first == "storageCritical" } }
    }

    @Test
    fun torchDiagnosticsAndProbeAnswer() {
        initialize()
        // setTorchEnabled replies true here, on a camera whose characteristics report a flash.
        assertEquals(true, call { camera.setTorchEnabled(true, it) })
        assertEquals(
            mapOf("cameraId" to "0", "videoWidth" to WIDTH, "videoHeight" to HEIGHT, "analysisWidth" to WIDTH,
                "analysisHeight" to HEIGHT, "videoMime" to "video/avc", "recordingSpec" to "smooth720p30"),
            (call { camera.getDiagnostics(it) } as Map<*, *>)["camera"],
        )

        // Frames flow while the probe runs its five phases, idle and record in turn.
        var probing = true
        // Feeds a dark frame every 40 ms on its own thread while the probe blocks the test thread
        // in call.
        val feeder = Thread { while (probing) { camera.onFrame(frame(), WIDTH, HEIGHT); Thread.sleep(40) } }.apply { start() }
        // finally stops and joins the feeder even when the probe call fails or times out.
        val sensor = try { call { probeSequence(camera, "full", 25_000, it) } as Map<*, *> } finally { probing = false; feeder.join() }
        val phases = sensor["phases"] as List<*>
        assertEquals("completed", sensor["status"])
        // Five phases alternate between idle and record, starting and ending idle.
        assertEquals(listOf("idle", "record", "idle", "record", "idle"), phases.map { (it as Map<*, *>)["phase"] })
        // Every phase configured the camera and analysed at least two frames.
        assertTrue(phases.all { (it as Map<*, *>)["outcome"] == "configured" && it["analysisFrames"] as Int >= 2 })
        // Odd indices 1 and 3 are the record phases, and each used encoder buffers.
        assertTrue(phases.filterIndexed { i, _ -> i % 2 == 1 }.all { (it as Map<*, *>)["encoderBuffers"] as Int > 0 })
        assertEquals("0", (sensor["identity"] as Map<*, *>)["cameraId"])
        // The host camera shows no preview frames, so the full mode fails its preview floor.
        assertEquals("failed", nativeCapabilityVerdict("full", sensor, 30))
        // A budget too small for one phase ends the run at once.
        assertEquals("budget_exceeded", (call { probeSequence(camera, "full", 1_000, it) } as Map<*, *>)["status"])
    }

    @Test
    fun watermarkCacheAndSpecRules() {
        // The assertions below show 1_500 mapping to key 1 with next key 2; 1_999 stays on key 1
        // and 2_000 moves to key 2.
        val policy = LiveWatermarkTextureCachePolicy()
        val first = policy.update(1_500, "A")
        assertEquals(LiveWatermarkCacheDecision(LiveWatermarkFrameKey(1, "A"), LiveWatermarkFrameKey(2, "A"), true), first)
        assertFalse(policy.update(1_999, "A").overlayKeyChanged)
        assertTrue(policy.update(2_000, "A").overlayKeyChanged)
        // A text change alone changes the key within the same time bucket.
        assertTrue(policy.update(2_100, "B").overlayKeyChanged)
        // A time of -1 is kept as -1 in the key.
        assertEquals(LiveWatermarkFrameKey(-1, "B"), policy.update(-1, "B").current)
        // After reset, the very same key counts as changed again.
        policy.reset()
        assertTrue(policy.update(-1, "B").overlayKeyChanged)

        // Each spec name gives width, height and frame rate.
        assertEquals(RecordingSpec("hd1080p30", 1920, 1080, 30), RecordingSpecPolicy.resolve("hd1080p30"))
        assertEquals(RecordingSpec("uhd4k30", 3840, 2160, 30), RecordingSpecPolicy.resolve("uhd4k30"))
        // A name outside the known specs throws instead of falling back.
        assertThrows(IllegalArgumentException::class.java) { RecordingSpecPolicy.resolve("hd1080p60") }
    }

    private companion object {
        const val WIDTH = 1280
        const val HEIGHT = 720
        /**
         * One I420 frame: a full-size luma plane plus two quarter-size chroma planes, 1,382,400
         * bytes.
         */
        const val FRAME = WIDTH * HEIGHT * 3 / 2
    }
}
