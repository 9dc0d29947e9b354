/*
 * Turns an error-or-null completion callback into the outcome of a suspended coroutine, resuming
 * it with the controller's current camera info.
 */
package app.talsaria.mobile.native_ui

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation

internal class WorkLensCallback(
    private val continuation: CancellableContinuation<NativeCameraInfo>,
    private val camera: NativeRecordingController,
) : (Throwable?) -> Unit {
    override fun invoke(error: Throwable?) {
        // Ignores calls after the continuation is resumed or cancelled.
        if (!continuation.isActive) return

        val selected = camera.info
        // Without an error, null info or capabilityMode unsupported fails with
        // NativeCameraStateException.
        when {
            error != null -> continuation.resumeWithException(error)
            selected != null && selected.capabilityMode != "unsupported" -> continuation.resume(selected)
            else -> continuation.resumeWithException(
                NativeCameraStateException("unsupported", "所选镜头无法用于当前录像设置")
            )
        }
    }
}
