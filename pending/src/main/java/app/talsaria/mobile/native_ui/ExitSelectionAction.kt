package app.talsaria.mobile.native_ui

/**
 * No-argument callback that forwards each invocation to HomeSelectionViewModel.exit.
 */
private class ExitSelectionAction(
    private val viewModel: HomeSelectionViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.exit()
    }
}
