/*
 * Sheet-dismiss callback that calls the coordinator's dismiss on each invocation, like
 * ScanRecordDismissAction.
 */
package app.talsaria.mobile.native_ui

internal class ScanRecordSheetDismissAction(
    private val coordinator: NativeStorageCoordinator,
) : () -> Unit {
    override fun invoke() = coordinator.dismiss()
}
