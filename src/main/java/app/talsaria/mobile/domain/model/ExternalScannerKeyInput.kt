/*
 * Converts Android key events into strings passed to receive, returning true when the event is
 * consumed. Multi-character events pass their text, down events map to one character or DEL, and
 * up events are swallowed.
 */
package app.talsaria.mobile.domain.model

import android.view.KeyEvent

object ExternalScannerKeyInput {
    fun dispatch(
        event: KeyEvent,
        receive: (String) -> Unit,
    ): Boolean {
        // System and modifier keys return false, so normal handling still sees them.
        if (event.isSystem || KeyEvent.isModifierKey(event.keyCode)) {
            return false
        }

        when (event.action) {
            KeyEvent.ACTION_MULTIPLE -> {
                val characters = event.characters
                // Falls back to DEL when the event carries no characters.
                receive(characters ?: "\u007F")
                return true
            }
            // Up events are consumed without output, so each key emits once, from its down event.
            KeyEvent.ACTION_UP -> {
                return true
            }
            KeyEvent.ACTION_DOWN -> Unit
            else -> return false
        }

        val key =
            when {
                // Auto-repeats and chorded keys yield DEL instead of text.
                event.repeatCount > 0 ||
                    event.isCtrlPressed ||
                    event.isAltPressed ||
                    event.isMetaPressed -> "\u007F"

                // Tab sends "\t"; both Enter keys send "\r".
                event.keyCode == KeyEvent.KEYCODE_ENTER ||
                    event.keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER ||
                    event.keyCode == KeyEvent.KEYCODE_TAB -> {
                    if (event.keyCode == KeyEvent.KEYCODE_TAB) {
                        "\t"
                    } else {
                        "\r"
                    }
                }

                else -> {
                    val value = event.unicodeChar
                    // Keys without a printable ASCII character map to DEL.
                    if (value in 1..127) value.toChar().toString() else "\u007F"
                }
            }
        receive(key)
        return true
    }
}
