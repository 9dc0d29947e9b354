/*
 * Turns a Result callback into a coroutine resume, dropping calls after cancellation or an earlier
 * resume.
 */
package app.talsaria.mobile.native_ui

import kotlinx.coroutines.CancellableContinuation

internal class ReleaseCameraResumer(
    private val continuation: CancellableContinuation<Unit>,
) : (Result<Unit>) -> Unit {
    override fun invoke(result: Result<Unit>) {
        if (continuation.isActive) continuation.resumeWith(result)
    }
}
