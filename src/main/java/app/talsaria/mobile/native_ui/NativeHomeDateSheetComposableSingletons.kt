/*
 * Holds the button labels for the home date sheet (cancel, today and clear filter). Each label
 * sets its own font size, from 15 to 17 sp.
 */
package app.talsaria.mobile.native_ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

object NativeHomeDateSheetComposableSingletons {
    /**
     * The colour is passed as a packed ARGB Long. Cancel is the only label here with an explicit
     * colour, and it uses the largest size.
     */
    internal val cancelButtonText: @Composable RowScope.() -> Unit = {
        Text(
            text = "取消",
            color = Color(4285231744L),
            fontSize = 17.sp,
        )
    }

    internal val todayButtonText: @Composable RowScope.() -> Unit = {
        Text(text = "今天", fontSize = 16.sp)
    }

    internal val clearFilterButtonText: @Composable RowScope.() -> Unit = {
        Text(text = "清除筛选", fontSize = 15.sp)
    }
}
