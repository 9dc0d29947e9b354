/*
 * Adapts NativeMainActivity.requestNativePermissions into a no-argument function value for
 * callers.
 */
package app.talsaria.mobile.native_ui

internal class RequestNativePermissionsAction(
    private val activity: NativeMainActivity,
) : () -> Unit {
    override fun invoke() {
        activity.requestNativePermissions()
    }
}
