/*
 * Configures the work lens for a selection and scan mode against the baseline settings fixed at
 * construction, returning the activity's camera info.
 */
package app.talsaria.mobile.native_ui

import app.talsaria.mobile.domain.model.WorkCameraSelection
import app.talsaria.mobile.storage.NativeWorkSettings

private class WorkLensConfigureStep(
    private val activity: NativeMainActivity,
    private val baseline: NativeWorkSettings,
) {
    suspend operator fun invoke(selection: WorkCameraSelection, scanning: Boolean): NativeCameraInfo =
        activity.configureWorkLens(baseline, selection, scanning)
}
