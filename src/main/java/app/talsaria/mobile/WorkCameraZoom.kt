/*
 * Handles zoom for a camera in two modes: the zoom-ratio control when the API level,
 * characteristics and request keys all allow it, otherwise a centered crop of the sensor's active
 * array. Range, apply and actual each call usesRatio, so they agree on the mode for the same
 * characteristics.
 */
package app.talsaria.mobile

import android.graphics.Rect
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.os.Build

import kotlin.ranges.ClosedFloatingPointRange

object WorkCameraZoom {
    fun usesRatio(info: CameraCharacteristics): Boolean {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
            info.get(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE) != null &&
            info.availableCaptureRequestKeys?.contains(CaptureRequest.CONTROL_ZOOM_RATIO) == true
    }

    fun range(info: CameraCharacteristics): ClosedFloatingPointRange<Double> {
        if (usesRatio(info)) {
            val value = info.get(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE)!!
            return value.lower.toDouble()..value.upper.toDouble()
        }
        val maxZoom = info.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM)?.toDouble() ?: 1.0
        val cropSupported =
            info.availableCaptureRequestKeys?.contains(CaptureRequest.SCALER_CROP_REGION) == true &&
                info.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE) != null
        // Without crop support or a valid maximum, the range collapses to 1.0..1.0, so only
        // unzoomed capture is allowed.
        return 1.0..(if (cropSupported && maxZoom.isFinite() && maxZoom >= 1.0) maxZoom else 1.0)
    }

    fun crop(active: Rect, zoom: Double): Rect {
        require(zoom.isFinite() && zoom >= 1.0 && active.width() > 0 && active.height() > 0)
        // Integer division truncates: a zero-origin 4000×3000 array at 3.0 gives a 1333×1000 crop
        // at left 1333, top 1000.
        val cropWidth = (active.width() / zoom).toInt().coerceAtLeast(1)
        val cropHeight = (active.height() / zoom).toInt().coerceAtLeast(1)
        val left = active.left + (active.width() - cropWidth) / 2
        val top = active.top + (active.height() - cropHeight) / 2
        return Rect(left, top, left + cropWidth, top + cropHeight)
    }

    fun apply(request: CaptureRequest.Builder, info: CameraCharacteristics, zoom: Double) {
        // Checked before anything is set, so an out-of-range zoom throws and leaves the builder
        // untouched.
        require(zoom in range(info)) { "当前镜头不支持所选倍率" }
        if (usesRatio(info)) {
            request.set(CaptureRequest.CONTROL_ZOOM_RATIO, zoom.toFloat())
            return
        }
        // At 1.0 no crop region is set, so the request's existing crop stays as it was.
        if (zoom == 1.0) return
        val active = requireNotNull(info.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE))
        request.set(CaptureRequest.SCALER_CROP_REGION, crop(active, zoom))
    }

    fun actual(result: CaptureResult, info: CameraCharacteristics): Double? {
        if (usesRatio(info)) return result.get(CaptureResult.CONTROL_ZOOM_RATIO)?.toDouble()
        val active = info.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE) ?: return null
        val crop = result.get(CaptureResult.SCALER_CROP_REGION) ?: return null
        if (crop.width() <= 0 || crop.height() <= 0) return null
        // Takes the smaller axis ratio; for example, 4000×3000 with a 2000×1000 crop reports 2.0.
        return minOf(
            active.width().toDouble() / crop.width().toDouble(),
            active.height().toDouble() / crop.height().toDouble(),
        )
    }
}
