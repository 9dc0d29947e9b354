package app.talsaria.mobile.native_ui

import android.app.Application
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaFormat
import android.os.Handler
import android.os.Looper
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import com.google.zxing.common.BitMatrix
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowMediaCodecList

/** Test helper for the camera screens: their preview, and I420 frames handed to the engine where camera frames enter it. */
internal object CameraFeed {
    /** Gives the host back camera "0", with [more] characteristics, and an AVC encoder that takes [colorFormat]. */
    fun install(app: Application, colorFormat: Int, more: ShadowCameraCharacteristics.() -> Unit = {}) {
        val back = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(back).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
        shadowOf(back).set(CameraCharacteristics.SENSOR_ORIENTATION, 0)
        shadowOf(back).more()
        shadowOf(app.getSystemService(CameraManager::class.java)).addCamera("0", back)
        ShadowMediaCodecList.addCodec(
            MediaCodecInfoBuilder.newBuilder().setName("test.avc.encoder").setIsEncoder(true).setCapabilities(
                MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                    .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1280, 720)).setIsEncoder(true)
                    .setColorFormats(intArrayOf(colorFormat)).build(),
            ).build(),
        )
    }

    fun findTexture(view: View): TextureView? = when (view) {
        is TextureView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findTexture(view.getChildAt(it)) }
        else -> null
    }

    fun field(owner: Any, name: String): Any =
        owner.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(owner)!!

    /** The engine's own camera behind a screen's camera controller. */
    fun engine(screen: Any): Any = field(field(field(screen, "controller"), "camera"), "camera")

    /** A light I420 frame with [bars] printed dark [top] rows down and 190 columns in, or a blank one. */
    fun frame(width: Int, height: Int, bars: BitMatrix?, top: Int): ByteArray {
        val frame = ByteArray(width * height * 3 / 2) { if (it < width * height) 235.toByte() else 128.toByte() }
        if (bars != null) {
            for (y in 0 until bars.height) for (x in 0 until bars.width) if (bars[x, y]) frame[(y + top) * width + x + 190] = 16
        }
        return frame
    }

    /** Hands [engine] a copy of [frame] and waits until it is analysed and its event is handled. */
    fun show(engine: Any, frame: ByteArray, width: Int, height: Int) {
        val onFrame = engine.javaClass.declaredMethods
            .first { it.name.startsWith("onFrame") && it.parameterTypes[0] == ByteArray::class.java }
            .apply { isAccessible = true }
        onFrame.invoke(engine, frame.copyOf(), width, height)
        val queued = CountDownLatch(1)
        (field(engine, "worker") as Handler).post { queued.countDown() }
        queued.await(10, TimeUnit.SECONDS)
        (field(engine, "analysis") as ExecutorService).submit {}.get(10, TimeUnit.SECONDS)
        shadowOf(Looper.getMainLooper()).idle()
    }
}
