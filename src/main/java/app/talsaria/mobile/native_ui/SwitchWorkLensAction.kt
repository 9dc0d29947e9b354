/*
 * Adapts the activity's switchWorkLens into a function value that takes the chosen
 * WorkCameraOption.
 */
package app.talsaria.mobile.native_ui

import app.talsaria.mobile.WorkCameraOption

internal class SwitchWorkLensAction(private val activity: NativeMainActivity) : (WorkCameraOption) -> Unit {
    override fun invoke(option: WorkCameraOption) {
        activity.switchWorkLens(option)
    }
}
