/*
 * Adapts NativeMainActivity.toggleTorch into a no-argument function value for callers.
 */
package app.talsaria.mobile.native_ui

internal class ToggleTorchAction(private val activity: NativeMainActivity) : () -> Unit {
    override fun invoke() {
        activity.toggleTorch()
    }
}
