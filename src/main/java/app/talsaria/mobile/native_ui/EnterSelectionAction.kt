/*
 * Long-press callback for a history item that clears focus and enters selection mode with the
 * item's recording id.
 */
package app.talsaria.mobile.native_ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager

internal class EnterSelectionAction(
    private val entry: HistoryItem,
    private val focus: FocusManager,
    private val selection: HomeSelectionViewModel,
    private val unavailable: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        if (entry.homeSelectable) {
            focus.clearFocus()
            selection.enter(entry.local.recordingId)
            return
        }
        // Items that are not selectable leave the selection untouched and only set the shared
        // message state.
        unavailable.value = "仅可多选本机已结束的录像"
    }
}
