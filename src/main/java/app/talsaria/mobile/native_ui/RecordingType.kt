/*
 * Maps a mode string to a recording kind with a display label and tint colour.
 */
package app.talsaria.mobile.native_ui

import androidx.compose.ui.graphics.Color

enum class RecordingType(val value: String, val label: String, val tint: Color) {
    SHIPPING("shipping", "发货", Color(0xFF2563EB)),
    RETURN("return", "退货", Color(0xFFF97316)),
    UNKNOWN("", "未分类", Color(0xFF64748B)),
    ;

    companion object {
        /**
         * Any other string, including the empty value of UNKNOWN itself, maps to UNKNOWN.
         */
        fun from(mode: String) = when (mode) {
            SHIPPING.value -> SHIPPING
            RETURN.value -> RETURN
            else -> UNKNOWN
        }
    }
}
