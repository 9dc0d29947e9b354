/*
 * Adapts startManual into a function value taking the waybill text to use.
 */
package app.talsaria.mobile.native_ui

internal class StartManualAction(private val activity: NativeMainActivity) : (String) -> Unit {
    override fun invoke(waybill: String) {
        activity.startManual(waybill)
    }
}
