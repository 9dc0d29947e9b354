/*
 * Adapts NativeMainActivity.endScanning into a no-argument function value for callers.
 */
package app.talsaria.mobile.native_ui

internal class EndScanningAction(private val activity: NativeMainActivity) : () -> Unit {
    override fun invoke() {
        activity.endScanning()
    }
}
