/*
 * Holds an optional camera ID and a zoom factor, validated on construction.
 */
package app.talsaria.mobile.domain.model

data class WorkCameraSelection(val cameraId: String? = null, val zoomFactor: Double = 1.0) {
    init {
        require(cameraId == null || cameraId.isNotBlank())
        require(zoomFactor.isFinite() && zoomFactor > 0)
        // Without a camera ID, zoom must be exactly 1.0.
        require(cameraId != null || zoomFactor == 1.0)
    }
}
