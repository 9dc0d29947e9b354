/*
 * Builds the sorted back-camera choices for a named recording spec: a catalog lens stays only if
 * it is on the device, has a finite positive zoom, records the spec's size, gives YUV output and
 * has an exposure frame-rate range containing the spec's rate. The main lens can add extra zoom
 * entries, which later filtering may remove.
 */
package app.talsaria.mobile

import android.graphics.ImageFormat
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.MediaRecorder

import app.talsaria.mobile.domain.model.WorkCameraSelection

import kotlin.math.abs

fun workCameraOptions(manager: CameraManager, specName: String): List<WorkCameraOption> {
    val spec = RecordingSpecPolicy.resolve(specName)
    val idsOnDevice = manager.cameraIdList.toSet()
    val catalog = BackCameraCatalog(manager)
    val back = catalog.build(catalog.defaultId())
        .filter { it.cameraId in idsOnDevice && it.zoomRatio.isFinite() && it.zoomRatio > 0.0 }
    val list = back.mapNotNull { lens ->
        val info = manager.getCameraCharacteristics(lens.cameraId)
        val map = info.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP) ?: return@mapNotNull null
        val recordsSpecSize = map.getOutputSizes(MediaRecorder::class.java).orEmpty().any {
            it.width == spec.videoWidth && it.height == spec.videoHeight
        }
        val hasYuvOutput = map.getOutputSizes(ImageFormat.YUV_420_888).orEmpty().isNotEmpty()
        val ranges = info.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES).orEmpty()
        // A lens failing any check is skipped rather than throwing.
        if (!recordsSpecSize || !hasYuvOutput || ranges.none { spec.fps in it.lower..it.upper }) return@mapNotNull null

        val exact = WorkCameraOption(WorkCameraSelection(lens.cameraId), lens.zoomRatio, lens.isMain)
        val list = mutableListOf(exact)
        if (lens.isMain) {
            // Without an ultra-wide lens, offer the main lens's widest zoom; also offer a 2× digital option.
            val range = WorkCameraZoom.range(info)
            // Checks every catalog lens, so a lens below 1.0 suppresses this entry even if that
            // lens failed the format checks.
            if (range.start < 1.0 && back.none { it.zoomRatio < 1.0 }) {
                list += WorkCameraOption(
                    WorkCameraSelection(lens.cameraId, range.start),
                    range.start,
                    false,
                )
            }
            if (2.0 in range) list += WorkCameraOption(WorkCameraSelection(lens.cameraId, 2.0), 2.0, true)
        }
        list
    }.flatten().toMutableList()

    // When a separate 2× lens exists, drop the digital 2× options.
    if (list.any { it.selection.zoomFactor == 1.0 && !it.main && abs(it.relativeZoom - 2.0) < 0.01 }) {
        list.removeAll { it.selection.zoomFactor == 2.0 }
    }
    // The key breaks ties between equal relative zooms, so the order is stable.
    return list.sortedWith(compareBy<WorkCameraOption> { it.relativeZoom }.thenBy { it.key })
}
