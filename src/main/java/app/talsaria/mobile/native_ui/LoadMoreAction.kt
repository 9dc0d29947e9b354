/*
 * Wraps the history view model's loadMore call as a no-argument callback.
 */
package app.talsaria.mobile.native_ui

internal class LoadMoreAction(
    private val viewModel: HistoryViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.loadMore()
    }
}
