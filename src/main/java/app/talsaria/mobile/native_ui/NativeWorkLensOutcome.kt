/*
 * Models the four results of applying a work lens: applied with camera info and settings, restored
 * with a reason, failed with a reason, or interrupted.
 */
package app.talsaria.mobile.native_ui

import app.talsaria.mobile.storage.NativeWorkSettings

sealed interface NativeWorkLensOutcome {
    data class Applied(
        val info: NativeCameraInfo,
        val settings: NativeWorkSettings,
    ) : NativeWorkLensOutcome
    data class Restored(val info: NativeCameraInfo, val reason: String) : NativeWorkLensOutcome
    data class Failed(val reason: String) : NativeWorkLensOutcome
    data object Interrupted : NativeWorkLensOutcome
}
