/*
 * Carries native camera state: the codec, spec and fps in use, any fallback reason, available
 * lenses, capability mode, flash and torch state, and camera switching and zoom options.
 */
package app.talsaria.mobile.native_ui

import app.talsaria.mobile.WorkCameraOption

data class NativeCameraInfo(
    val codec: String,
    val spec: String,
    val fps: Int,
    val fallbackReason: String?,
    val cameraId: String? = null,
    val lenses: List<NativeCameraLens> = emptyList(),
    val capabilityMode: String = "unverified",
    val flashAvailable: Boolean = false,
    val torchEnabled: Boolean = false,
    val canSwitchCamera: Boolean = false,
    val frontFacing: Boolean = false,
    val previewAspectRatio: Float? = null,
    val zoomFactor: Double = 1.0,
    val zoomOptions: List<WorkCameraOption> = emptyList(),
)
