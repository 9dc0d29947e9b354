/*
 * Adapts selectLens into a function value taking a nullable camera id.
 */
package app.talsaria.mobile.native_ui

internal class SelectLensAction(private val activity: NativeMainActivity) : (String?) -> Unit {
    override fun invoke(cameraId: String?) {
        activity.selectLens(cameraId)
    }
}
