/*
 * Tests the recording workbench end to end under Robolectric. Before each test it sets up a back
 * camera with a flash, a test AVC encoder that copies frames through, plenty of reported free
 * space and fixed recording settings. open() launches the workbench in a given mode, supplies the
 * preview texture and waits for the camera and for work to start on its own. Tests then drive the
 * workbench by feeding barcode frames through CameraFeed, clicking Compose nodes or dispatching
 * key events, and they read results from the view model state and the Room rows. Teardown destroys
 * the activity and waits until the process-wide runtime gate is free. The last two tests build a
 * controller and a speech queue directly around fake collaborators.
 */
package app.talsaria.mobile.native_ui

import android.Manifest
import android.content.Intent
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCharacteristics
import android.media.MediaCodecInfo.CodecCapabilities
import android.os.Looper
import android.view.KeyEvent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.talsaria.mobile.OrderInfoReceiverRuntime
import app.talsaria.mobile.TalsaRiaApplication
import app.talsaria.mobile.TestAccess
import app.talsaria.mobile.domain.repository.FinalizedRecording
import app.talsaria.mobile.domain.repository.RotatedRecording
import app.talsaria.mobile.native_db.NativeRecordingDatabase
import app.talsaria.mobile.native_db.RecordingEntity
import app.talsaria.mobile.storage.NativeSettingsStore
import com.google.zxing.BarcodeFormat
import com.google.zxing.oned.Code128Writer
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowStatFs

/**
 * The recording workbench behind the licence check, with a back camera on ShadowCameraManager and
 * frames carrying printed waybills handed to the engine where camera frames enter it.
 */
@RunWith(AndroidJUnit4::class)
class NativeMainActivityTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app: TalsaRiaApplication = ApplicationProvider.getApplicationContext()
    private lateinit var screen: ActivityController<NativeMainActivity>
    private val activity get() = screen.get()
    private val model get() = activity.recordingViewModel!!.state.value

    @Before
    fun setUp() {
        TestAccess.authorize()
        TestAccess.bindRoomInvalidation()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        // 4 GB free: above the 2 GB stop and the 3 GB warning.
        listOf("/", app.filesDir.path).forEach { ShadowStatFs.registerStats(it, 1_000_000, 1_000_000, 1_000_000) }
        // The flash characteristic gives the torch button something to switch on; the request-key
        // list is set empty.
        CameraFeed.install(app, CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {
            set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true)
            set(CameraCharacteristics.REQUEST_AVAILABLE_REQUEST_KEYS, intArrayOf())
        }
        // The test encoder copies each frame through.
        ShadowMediaCodec.addEncoder("test.avc.encoder", ShadowMediaCodec.CodecConfig(FRAME, FRAME) { input, output -> output.put(input) })
        // These recording spec and codec settings are saved before any activity opens, so every
        // test starts with the same configuration.
        settings("recordingSpec" to "smooth720p30", "preferredVideoCodec" to "h264")
    }

    @After
    fun tearDown() {
        // Nothing to tear down when a test never opened the workbench.
        if (!::screen.isInitialized) return
        screen.pause().stop().destroy()
        // The workbench's runtime gate is process-wide: the next test may start once it is free.
        await("workbench released") { NativeRecordingRuntimeGate.tryAcquire()?.also { it.close() } != null }
        TestAccess.awaitDatabasesClosed()
    }

    private fun settings(vararg values: Pair<String, Any>) = runBlocking {
        values.forEach { (key, value) -> NativeSettingsStore(app).update(key, value) }
    }

    /**
     * Polls against a wall-clock timeout. Each round moves both the Compose clock and the main
     * looper forward, so animations and delayed posts progress while the host thread sleeps.
     */
    private fun await(what: String, timeoutMs: Long = 60_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            // Compose frames come from the rule's clock; the host clock moves with real time.
            compose.mainClock.advanceTimeByFrame()
            // 10 ms of looper time per round lets timed posts fire without jumping far past short
            // delays.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(20)
        }
    }

    /** Opens the workbench, gives its preview a texture and waits for the camera and auto-started work. */
    private fun open(mode: String = "shipping") {
        // windowFocusChanged(true) reports the window as focused, which setup() alone does not do.
        screen = Robolectric.buildActivity(
            NativeMainActivity::class.java,
            Intent(app, NativeMainActivity::class.java).putExtra(NativeMainActivity.EXTRA_OPERATION_MODE, mode),
        ).setup().windowFocusChanged(true)
        await("startup") { CameraFeed.findTexture(activity.window.decorView) != null }
        val texture = CameraFeed.findTexture(activity.window.decorView)!!
        texture.surfaceTextureListener!!.onSurfaceTextureAvailable(SurfaceTexture(1), 720, 1280)
        await("camera ready") { activity.cameraReady }
        // Work starts without a tap, as the waiting-for-scan status shows.
        compose.onNodeWithText("工作中 · 等待扫描面单").assertExists()
    }

    /** An I420 frame of the preview size with [code] printed as CODE 128, or a blank one. */
    private fun frame(code: String?): ByteArray =
        CameraFeed.frame(WIDTH, HEIGHT, code?.let { Code128Writer().encode(it, BarcodeFormat.CODE_128, 900, 200) }, top = 260)

    /** Hands the engine [count] frames showing [code], each analysed and its event handled. */
    private fun feed(code: String?, count: Int = 3) {
        val engine = CameraFeed.engine(activity)
        // The 900x200 barcode is printed 260 rows down and 190 columns in, covering columns 190 to
        // 1089 and rows 260 to 459 of the 1280x720 frame.
        val pixels = frame(code)
        // show hands the engine a copy on every call, so one pixel array serves all repeats.
        repeat(count) { CameraFeed.show(engine, pixels, WIDTH, HEIGHT) }
    }

    /** Shows [code] to the camera until [condition] holds. */
    private fun show(code: String?, what: String, condition: () -> Boolean) =
        await(what) { condition() || run { feed(code, 1); condition() } }

    /**
     * Each lookup takes and closes its own lease, so every read sees the current row.
     */
    private fun row(id: String): RecordingEntity? =
        NativeRecordingDatabase.acquire(app).use { runBlocking { it.database.recordingDao().find(id) } }

    @Test
    fun scannedWaybillsRecordSplitAndWorkEnds() {
        open()
        show("SF1234567890", "recording of the first waybill") { model.state == RecordingUiState.RECORDING }
        // The id is taken once recording starts and is compared with the id of the split recording
        // later.
        val first = model.recordingId!!
        assertEquals("SF1234567890", row(first)!!.trackingNumber)
        compose.onNodeWithText("单号：SF1234567890").assertExists()

        // A new waybill while recording closes the first file and goes on into a second one.
        show("YT9876543210", "split") { model.state == RecordingUiState.RECORDING && model.trackingNumber == "YT9876543210" }
        val second = model.recordingId!!
        // The first file is saved only after the split, so the test waits for its finish time to
        // appear.
        await("first file saved") { row(first)?.finishedAtMillis != null }
        // A split writes to a new file path, and the closed first file is not empty.
        assertTrue(row(first)!!.filePath != row(second)!!.filePath)
        assertTrue(File(row(first)!!.filePath).length() > 0)

        // Torch, then the mode switch for the next order.
        compose.onNodeWithContentDescription("打开补光灯").performClick()
        // The click only asks for the torch; the test waits until the camera info reports it on.
        await("torch on") { activity.cameraInfo()?.torchEnabled == true }
        compose.onNodeWithText("退货").performClick()
        // The mode switch is written to settings, and the notice says it applies from the next
        // order.
        await("return mode") { runBlocking { NativeSettingsStore(app).load() }.operationMode == "return" }
        compose.onNodeWithText("已切换退货模式，下一单生效").assertExists()

        // Ending work finishes the open recording.
        compose.onNodeWithText("结束工作").performClick()
        await("work ended") { model.state == RecordingUiState.IDLE }
        // Ending work gives the open second recording a finish time.
        assertNotNull(row(second)!!.finishedAtMillis)
        compose.onNodeWithText("工作已停止").assertExists()
        compose.onNodeWithText("开始工作").performClick()
        // assertExists throws until the node appears, so runCatching turns it into a condition for
        // polling.
        await("work begun again") { runCatching { compose.onNodeWithText("工作中 · 等待扫描面单").assertExists() }.isSuccess }
    }

    @Test
    fun theSameWaybillStopsTheRecordingInSameCodeStopMode() {
        // In this work mode, the same waybill shown again stops the recording.
        settings("workMode" to "sameCodeStop")
        // Entered from home in return mode.
        open("return")
        show("SF1234567890", "recording") { model.state == RecordingUiState.RECORDING }
        val id = model.recordingId!!
        // The mode passed in the intent is stored on the new row.
        assertEquals("return", row(id)!!.operationMode)
        // Still in view, it does not stop; a different waybill is ignored in this mode.
        feed("SF1234567890")
        feed("YT9876543210")
        // 1.5 s of looper time and then a blank frame follow the repeat and the foreign code. The
        // recording must still be unchanged after them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1_500))
        feed(null, 1)
        assertEquals(RecordingUiState.RECORDING, model.state)
        assertEquals(id, model.recordingId)
        // Showing the same waybill again after that ends the recording.
        show("SF1234567890", "stopped") { model.state == RecordingUiState.IDLE }
        // Saving finishes asynchronously after the state goes idle, so the test waits for the
        // row's finish time.
        await("saved") { row(id)?.finishedAtMillis != null }
    }

    @Test
    fun manualEntryAndScannerKeysStartRecordings() {
        // The scanner setting is saved before open so that key events are treated as scans.
        settings("externalScannerEnabled" to true)
        open()
        compose.onNodeWithContentDescription("手动输入单号").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("JT0001112223")
        compose.onNodeWithText("开始录像").performClick()
        // The recording starts from the typed number, not from a camera scan.
        await("manual recording") { model.state == RecordingUiState.RECORDING && model.trackingNumber == "JT0001112223" }
        compose.onNodeWithText("完成本单").performClick()
        await("manual recording saved") { model.state == RecordingUiState.IDLE }

        // A keyboard-wedge scanner: the first line only calibrates, the next one is taken.
        fun scan(text: String) = activity.dispatchKeyEvent(KeyEvent(0L, "$text\r", 0, 0))
        // Each scan is one key event built from a whole character string ending in a carriage
        // return.
        scan("SF5556667778")
        // The first scan only calibrates the scanner input and starts no recording, so the same
        // code is scanned a second time.
        await("calibrated") { runCatching { compose.onNodeWithText("扫码输入已校准，请重新扫描；本次未执行").assertExists() }.isSuccess }
        scan("SF5556667778")
        await("scanner recording") { model.state == RecordingUiState.RECORDING && model.trackingNumber == "SF5556667778" }
        assertEquals("SF5556667778", row(model.recordingId!!)!!.trackingNumber)
        // This code is taken as a command that ends work, not as a tracking number for a new
        // recording.
        scan("PACKEYE:STOP")
        await("scanner ended work") { model.state == RecordingUiState.IDLE }
        compose.onNodeWithText("工作已停止").assertExists()
    }

    private companion object {
        const val WIDTH = 1280
        const val HEIGHT = 720
        /**
         * 1280 × 720 × 3 / 2 = 1,382,400 bytes: a full-size luma plane plus two quarter-size
         * chroma planes, used as the test encoder's input and output size.
         */
        const val FRAME = WIDTH * HEIGHT * 3 / 2
    }

    /**
     * cameraInfo is a delegated Compose state in the activity, so its value is read through the
     * cameraInfo$delegate field as a MutableState.
     */
    private fun NativeMainActivity.cameraInfo(): NativeCameraInfo? =
        NativeMainActivity::class.java.getDeclaredField("cameraInfo\$delegate").apply { isAccessible = true }
            .get(this).let { (it as androidx.compose.runtime.MutableState<*>).value as NativeCameraInfo? }

    @Test
    fun anOrderSentForTheActiveRecordingIsSavedOnItsRow() {
        open()
        // The receiver is expected to start with the workbench, and its status map supplies the
        // URL shown on screen.
        await("receiver") { OrderInfoReceiverRuntime.status()["running"] == true }
        val url = OrderInfoReceiverRuntime.status()["url"] as String
        compose.onNodeWithText("订单接收：$url").assertExists()
        activity.startManual("SF1234567890")
        await("recording") { model.state == RecordingUiState.RECORDING }
        val id = model.recordingId!!
        // Runs the stub script with python3 from the working directory, passing the URL, then a
        // tracking number and key=value pairs, and requires exit code 0.
        fun send(vararg args: String) =
            assertEquals(0, ProcessBuilder(listOf("python3", "stubs/computer/send_orders.py", url) + args).inheritIO().start().waitFor())
        send("SF1234567890", "orderId=A-1", "buyerMessage=轻放")
        await("order saved") { row(id)?.orderInfoJson?.contains("A-1") == true }
        // The summary made from the stored JSON shows the buyer's message.
        assertEquals("买家留言：轻放", NativeOrderSummary(row(id)!!.orderInfoJson!!).summary)
        // A test order and an order for another waybill leave the row as it is.
        send("SF1234567890", "--test", "orderId=T-9")
        send("YT0000000000", "orderId=B-2")
        // No state change can be awaited here, so a short real sleep and a looper drain come
        // before the row is checked.
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(row(id)!!.orderInfoJson!!.contains("A-1"))
    }

    @Test
    fun aCameraStillReleasingForSearchAnswersANewSetUpAsBusy() {
        // Release callbacks are collected instead of run, so the test decides when a release
        // completes.
        val releases = mutableListOf<() -> Unit>()
        val camera = object : NativeRecordingCamera {
            override fun initialize(configuration: NativeCameraConfiguration, callback: (Result<NativeCameraInfo>) -> Unit) =
                callback(Result.success(NativeCameraInfo(configuration.codec, configuration.spec, 30, null)))
            override fun setScanning(enabled: Boolean) = Unit
            override fun start(path: String, recordAudio: Boolean, trackingNumber: String, callback: (Result<StartedRecording>) -> Unit) = Unit
            override fun split(path: String, trackingNumber: String, callback: (Result<RotatedRecording>) -> Unit) = Unit
            override fun stop(callback: (Result<FinalizedRecording>) -> Unit) = Unit
            override fun release(onReleased: () -> Unit) { releases += onReleased }
        }
        val controller = NativeRecordingController({ true }, {}, { camera })
        val work = runBlocking { NativeSettingsStore(app).load() }
        val answers = mutableListOf<String?>()
        // Records null for success or the code of the NativeCameraStateException.
        val answer: (Throwable?) -> Unit = { answers += (it as NativeCameraStateException?)?.code }
        controller.initialize(work, callback = answer)
        // Starts a release that stays pending until the collected callback runs.
        controller.suspendForSearch { }
        // Set-up during the pending release must answer with the code "busy".
        controller.initialize(work, callback = answer)
        // single() also checks that exactly one release was requested; running it ends that
        // release.
        releases.single()()
        controller.initialize(work, callback = answer)
        // Success, then busy, then success once the release has completed.
        assertEquals(listOf(null, "busy", null), answers)
    }

    @Test
    fun aSecondWarningWaitsForTheOneBeingSpoken() {
        val spoken = mutableListOf<String>()
        val finish = mutableListOf<(Boolean) -> Unit>()
        // speakDynamic records the text and holds its completion, so the first warning stays in
        // progress until the test finishes it; cues complete at once.
        val queue = NativeSpeechQueue(object : NativeSpeechPlayback {
            override fun playFixed(promptId: String, onComplete: (Boolean) -> Unit) = Unit
            override fun speakDynamic(text: String, onComplete: (Boolean) -> Unit) { spoken += text; finish += onComplete }
            override fun playCue(cue: NativeSpeechCue, onComplete: (Boolean) -> Unit) = onComplete(true)
            override fun stop() = Unit
            override fun close() = Unit
        })
        queue.enqueueDynamic("空间不足", warning = true)
        queue.enqueueDynamic("面单重复", warning = true)
        // The second warning waits while the first is still being spoken.
        assertEquals(listOf("空间不足"), spoken)
        // Completing the first warning with true lets the queue speak the next one.
        finish.last()(true)
        assertEquals(listOf("空间不足", "面单重复"), spoken)
    }
}
