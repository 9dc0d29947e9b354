/*
 * Collects a boolean flow and asks the history model to load more on each true value.
 */
package app.talsaria.mobile.native_ui

import kotlinx.coroutines.flow.FlowCollector

internal class HistoryLoadMoreCollector(
    private val model: HistoryViewModel,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value) model.loadMore()
    }
}
