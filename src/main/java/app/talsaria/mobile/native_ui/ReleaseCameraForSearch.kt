/*
 * Suspends the caller until the recording controller, through the resumer it is handed, reports
 * the camera released for a search.
 */
package app.talsaria.mobile.native_ui

import kotlinx.coroutines.suspendCancellableCoroutine

internal class ReleaseCameraForSearch(
    private val camera: NativeRecordingController,
) {
    suspend operator fun invoke() {
        suspendCancellableCoroutine { continuation ->
            camera.suspendForSearch(ReleaseCameraResumer(continuation))
        }
    }
}
