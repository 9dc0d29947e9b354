/*
 * Wraps the history view model's retry call as a no-argument callback.
 */
package app.talsaria.mobile.native_ui

internal class RetryAction(
    private val viewModel: HistoryViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.retry()
    }
}
