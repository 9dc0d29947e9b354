package app.talsaria.mobile

import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager

/**
 * The back lenses of the device, each with its field of view relative to the main lens.
 */
internal class BackCameraCatalog(private val manager: CameraManager) {
    data class Lens(val cameraId: String, val zoomRatio: Double, val isMain: Boolean)

    private val backIds: List<String> = manager.cameraIdList.filter {
        manager.getCameraCharacteristics(it).get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_BACK
    }

    /**
     * The first back camera the system lists is its main camera.
     */
    fun defaultId(): String? = backIds.firstOrNull()

    /**
     * The ratio compares focal length per sensor width, so a lens with half the main lens's field
     * of view reads 2.0; a lens lacking either value reads NaN.
     */
    fun build(mainId: String?): List<Lens> {
        if (mainId == null) return emptyList()
        val main = equivalentFocal(mainId)
        return backIds.map { Lens(it, if (it == mainId) 1.0 else equivalentFocal(it) / main, it == mainId) }
    }

    private fun equivalentFocal(id: String): Double {
        val info = manager.getCameraCharacteristics(id)
        val focal = info.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)?.minOrNull() ?: return Double.NaN
        val width = info.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE)?.width ?: return Double.NaN
        return focal.toDouble() / width.toDouble()
    }
}
