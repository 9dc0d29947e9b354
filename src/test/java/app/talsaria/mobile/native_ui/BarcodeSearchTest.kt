/*
 * Tests the barcode search screen under Robolectric by scanning synthetic frames. Each test
 * launches the screen, gives its preview a texture so the camera comes up, then pushes I420 frames
 * built by CameraFeed into the engine until the activity finishes, and checks the result intent.
 * open must run before showUntilFinished, because the engine is reached through the activity's
 * controller and is only fed once the ready state is true. The second test adds the pairing extra,
 * so the screen answers with the QR code's text under a different result key instead of a tracking
 * number.
 */
package app.talsaria.mobile.native_ui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.SurfaceTexture
import android.media.MediaCodecInfo.CodecCapabilities
import android.os.Looper
import androidx.compose.runtime.State
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.talsaria.mobile.TalsaRiaApplication
import app.talsaria.mobile.TestAccess
import com.google.zxing.BarcodeFormat
import com.google.zxing.common.BitMatrix
import com.google.zxing.oned.Code128Writer
import com.google.zxing.qrcode.QRCodeWriter
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Barcode search on a back camera of ShadowCameraManager, fed frames where camera frames enter the engine. */
@RunWith(AndroidJUnit4::class)
class BarcodeSearchTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app: TalsaRiaApplication = ApplicationProvider.getApplicationContext()
    private lateinit var screen: ActivityController<NativeBarcodeSearchActivity>
    private val activity get() = screen.get()

    @Before
    fun setUp() {
        TestAccess.authorize()
        // The camera permission is granted before launch so the screen can open the camera without
        // a permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        CameraFeed.install(app, CodecCapabilities.COLOR_FormatYUV420Flexible)
    }

    @After
    fun tearDown() {
        // screen is lateinit and stays unset if a test fails before open. Driving it to destroyed
        // and then idling the main looper lets the activity's teardown callbacks run before the
        // next test.
        if (::screen.isInitialized) screen.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Polls for up to 60 s of wall time, draining the main looper and Compose before each check.
     * The deadline is checked only after a failed check, so the condition is always evaluated at
     * least once.
     */
    private fun await(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 60_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            compose.waitForIdle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(20)
        }
    }

    /** Opens the search, gives its preview a texture and waits until the camera scans. */
    private fun open(intent: Intent) {
        screen = Robolectric.buildActivity(NativeBarcodeSearchActivity::class.java, intent).setup()
        await("preview") { CameraFeed.findTexture(activity.window.decorView) != null }
        // The listener is called directly with a 720x1280 size, so the screen receives a
        // SurfaceTexture to start the camera on.
        CameraFeed.findTexture(activity.window.decorView)!!.surfaceTextureListener!!.onSurfaceTextureAvailable(SurfaceTexture(1), 720, 1280)
        // ready is a delegated Compose property, so it is read through its backing field
        // ready$delegate as a State.
        await("camera ready") { (CameraFeed.field(activity, "ready\$delegate") as State<*>).value == true }
    }

    /** Shows [bars] in 1280x720 I420 frames to the engine until the search closes. */
    private fun showUntilFinished(bars: BitMatrix) {
        val frame = CameraFeed.frame(1280, 720, bars, top = 100)
        val engine = CameraFeed.engine(activity)
        // isFinishing is checked before feeding so that no frame is shown after a result.
        // Otherwise one frame is shown and analysed, and finishing is checked again straight
        // after.
        await("a result") { activity.isFinishing || run { CameraFeed.show(engine, frame, 1280, 720); activity.isFinishing } }
    }

    @Test
    fun aScannedWaybillIsReturnedAsTheSearch() {
        open(Intent(app, NativeBarcodeSearchActivity::class.java))
        // The 900x200 barcode, printed 100 rows down and 190 columns in, covers columns 190 to
        // 1089 and rows 100 to 299, so it fits inside the 1280x720 frame.
        showUntilFinished(Code128Writer().encode("SF1234567890", BarcodeFormat.CODE_128, 900, 200))
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals("SF1234567890", shadowOf(activity).resultIntent.getStringExtra("search_tracking_number"))
    }

    @Test
    fun pairingModeReturnsTheComputerAddressOfItsQrCode() {
        open(Intent(app, NativeBarcodeSearchActivity::class.java).putExtra("backup_pairing_scan", true))
        showUntilFinished(QRCodeWriter().encode("http://192.168.1.20:8765", BarcodeFormat.QR_CODE, 480, 480))
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals("http://192.168.1.20:8765", shadowOf(activity).resultIntent.getStringExtra("backup_pairing_address"))
    }
}
