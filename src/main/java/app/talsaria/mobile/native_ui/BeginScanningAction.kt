/*
 * Adapts NativeMainActivity.beginScanning into a no-argument function value for callers.
 */
package app.talsaria.mobile.native_ui

internal class BeginScanningAction(private val activity: NativeMainActivity) : () -> Unit {
    override fun invoke() {
        activity.beginScanning()
    }
}
