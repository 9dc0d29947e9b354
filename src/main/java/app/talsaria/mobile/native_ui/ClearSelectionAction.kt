/*
 * Wraps the selection view model's clearSelection call as a no-argument callback.
 */
package app.talsaria.mobile.native_ui

internal class ClearSelectionAction(
    private val viewModel: HomeSelectionViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.clearSelection()
    }
}
