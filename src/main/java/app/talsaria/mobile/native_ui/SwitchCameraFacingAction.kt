/*
 * Adapts NativeMainActivity.switchCameraFacing into a no-argument function value for callers.
 */
package app.talsaria.mobile.native_ui

internal class SwitchCameraFacingAction(private val activity: NativeMainActivity) : () -> Unit {
    override fun invoke() {
        activity.switchCameraFacing()
    }
}
