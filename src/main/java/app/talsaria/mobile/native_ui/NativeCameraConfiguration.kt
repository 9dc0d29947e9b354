/*
 * Holds the codec, recording spec, orientation and lens choices used to set up the native camera.
 * The secondary constructor reads the first three from NativeWorkSettings and passes the lens
 * arguments through unchanged.
 */
package app.talsaria.mobile.native_ui

import app.talsaria.mobile.storage.NativeWorkSettings

internal data class NativeCameraConfiguration(
    val codec: String,
    val spec: String,
    val orientation: String,
    val cameraId: String? = null,
    val frontFacing: Boolean = false,
    val zoomFactor: Double = 1.0,
) {
    constructor(
        settings: NativeWorkSettings,
        cameraId: String?,
        frontFacing: Boolean = false,
        zoomFactor: Double = 1.0,
    ) : this(
        settings.videoCodec,
        settings.recordingSpec,
        settings.recordingOrientation,
        cameraId,
        frontFacing,
        zoomFactor,
    )
}
