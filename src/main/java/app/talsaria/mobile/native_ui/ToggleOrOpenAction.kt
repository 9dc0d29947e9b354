/*
 * Click callback for a history item. In managing mode it toggles the item's selection; otherwise
 * it clears focus and opens the item's details by recording id.
 */
package app.talsaria.mobile.native_ui

import androidx.compose.ui.focus.FocusManager

internal class ToggleOrOpenAction(
    private val selection: HomeSelectionViewModel,
    private val entry: HistoryItem,
    private val focus: FocusManager,
    private val onDetails: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        if (selection.managing) {
            selection.toggle(entry.local.recordingId)
            return
        }
        focus.clearFocus()
        onDetails(entry.local.recordingId)
    }
}
