/*
 * Switches the work camera to a target lens, checks that the opened camera matches it, and
 * persists the choice. On a mismatch or error it reopens the previous lens instead. The caller's
 * current() check is consulted after each suspension, so a superseded request reports Interrupted.
 * A save that does not end in Applied is written back in finally.
 */
package app.talsaria.mobile.native_ui

import app.talsaria.mobile.domain.model.WorkCameraSelection
import app.talsaria.mobile.storage.NativeWorkSettings
import java.util.concurrent.CancellationException
import kotlin.math.abs
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

internal suspend fun transitionNativeWorkLens(
    target: WorkCameraSelection,
    previous: WorkCameraSelection,
    previousFront: Boolean,
    baseline: NativeWorkSettings,
    current: () -> Boolean,
    configure: suspend (WorkCameraSelection, Boolean) -> NativeCameraInfo,
    save: suspend (WorkCameraSelection, WorkCameraSelection, NativeWorkSettings?) -> NativeWorkSettings
): NativeWorkLensOutcome {
    // True only between a completed save and the Applied return, so finally rolls back exactly
    // when a write happened but the outcome differs.
    var saved = false

    suspend fun transition(): NativeWorkLensOutcome {
        if (!current()) return NativeWorkLensOutcome.Interrupted
        val info = configure(target, false)
        currentCoroutineContext().ensureActive()
        // A null target cameraId accepts any opened camera. Zoom must lie within 0.01: a target of
        // 2.0 passes at 1.995 and fails at 1.99.
        val confirmed = target.cameraId == null || info.cameraId == target.cameraId
        if (
            !confirmed || info.frontFacing || !info.zoomFactor.isFinite() ||
            abs(info.zoomFactor - target.zoomFactor) >= 0.01
        ) {
            throw NativeCameraStateException(
                "lens_mismatch",
                "实际镜头或倍率与所选设置不一致"
            )
        }
        if (!current()) return NativeWorkLensOutcome.Interrupted
        // NonCancellable keeps the write and the saved flag together, so cancellation cannot skip
        // recording a completed save.
        val settings = withContext(NonCancellable) {
            val value = save(target, baseline.workCamera, baseline)
            saved = true
            value
        }
        currentCoroutineContext().ensureActive()
        if (!current()) return NativeWorkLensOutcome.Interrupted
        saved = false
        return NativeWorkLensOutcome.Applied(info, settings)
    }

    suspend fun failure(error: Exception): NativeWorkLensOutcome {
        // Cancellation is rethrown rather than reported, so finally still rolls back.
        if (error is CancellationException) throw error
        return if (current()) {
            NativeWorkLensOutcome.Failed(error.message ?: "相机不可用")
        } else {
            NativeWorkLensOutcome.Interrupted
        }
    }

    suspend fun recover(error: Exception): NativeWorkLensOutcome {
        if (error is CancellationException) throw error
        if (!current()) return NativeWorkLensOutcome.Interrupted
        return try {
            // Reopens the previous lens with its original facing. A second failure becomes Failed
            // or Interrupted.
            val info = configure(previous, previousFront)
            if (current()) {
                NativeWorkLensOutcome.Restored(info, error.message ?: "请重新选择")
            } else {
                NativeWorkLensOutcome.Interrupted
            }
        } catch (recoveryError: Exception) {
            failure(recoveryError)
        }
    }

    return try {
        transition()
    } catch (error: Exception) {
        recover(error)
    } finally {
        // Roll the saved selection back when the transition did not complete.
        if (saved) {
            withContext(NonCancellable) {
                // Restores the baseline selection, passing target as the one being replaced and no
                // baseline settings.
                save(baseline.workCamera, target, null)
            }
        }
    }
}
