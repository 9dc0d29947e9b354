/*
 * Callback object that forwards each invocation to the coordinator's dismiss.
 */
package app.talsaria.mobile.native_ui

internal class ScanRecordDismissAction(
    private val coordinator: NativeStorageCoordinator,
) : () -> Unit {
    override fun invoke() = coordinator.dismiss()
}
