/*
 * Adapts the activity's completeCurrentRecording into a no-argument function value for callers.
 */
package app.talsaria.mobile.native_ui

internal class CompleteRecordingAction(private val activity: NativeMainActivity) : () -> Unit {
    override fun invoke() {
        activity.completeCurrentRecording()
    }
}
