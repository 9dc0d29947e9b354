/*
 * Adapts NativeMainActivity.retryOrderReceiver into a no-argument function value for callers.
 */
package app.talsaria.mobile.native_ui

internal class RetryOrderReceiverAction(private val activity: NativeMainActivity) : () -> Unit {
    override fun invoke() {
        activity.retryOrderReceiver()
    }
}
