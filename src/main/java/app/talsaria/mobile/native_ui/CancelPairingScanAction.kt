/*
 * Adapts NativeMainActivity.cancelPairingScan into a no-argument function value for callers.
 */
package app.talsaria.mobile.native_ui

internal class CancelPairingScanAction(private val activity: NativeMainActivity) : () -> Unit {
    override fun invoke() {
        activity.cancelPairingScan()
    }
}
