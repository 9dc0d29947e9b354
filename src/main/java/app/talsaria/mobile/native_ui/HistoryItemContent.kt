/*
 * Renders one history row, chosen by index, as a recording card. The card's management mode,
 * selected flag and enabled state come from the selection view model and the page state. The
 * long-press and click actions are remembered against their keys, so a recomposition reuses the
 * same action objects.
 */
package app.talsaria.mobile.native_ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusManager

internal class HistoryItemContent(
    private val items: List<HistoryItem>,
    private val selection: HomeSelectionViewModel,
    private val focus: FocusManager,
    private val onDetails: (String) -> Unit,
    private val page: State<HistoryPageState>,
    private val unavailable: MutableState<String>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val item = items[index]
        val manage = selection.managing
        val selected = item.local.recordingId in selection.selectedIds
        // The row is disabled until the page is ready and while selection is busy. In managing
        // mode, rows that are not selectable are disabled too.
        val enabled = page.value.ready &&
            !selection.busy &&
            (!selection.managing || item.homeSelectable)
        val onLongClick = remember(item, focus, selection) {
            EnterSelectionAction(item, focus, selection, unavailable)
        }
        val onClick = remember(selection, item, focus, onDetails) {
            ToggleOrOpenAction(selection, item, focus, onDetails)
        }
        HomeRecordingCard(item, manage, selected, enabled, onLongClick, onClick)
    }
}
