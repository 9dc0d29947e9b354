/*
 * Wraps the selection view model's exit call as a no-argument callback.
 */
package app.talsaria.mobile.native_ui

internal class ExitSelectionAction(
    private val viewModel: HomeSelectionViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.exit()
    }
}
