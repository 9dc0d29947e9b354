/*
 * A callable that hands each CameraGlFailure straight to the controller's handleCameraGlFailure.
 */
package app.talsaria.mobile

internal class CameraGlFailureForwarder(
    private val controller: ContinuousSegmentCamera,
) : (CameraGlFailure) -> Unit by controller::handleCameraGlFailure
