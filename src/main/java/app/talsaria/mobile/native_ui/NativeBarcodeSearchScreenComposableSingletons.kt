/*
 * Provides a close icon and a retry label as composable lambdas held in top-level vals, so each is
 * built once and shared. The icon draws on a 20 dp canvas. The label takes a RowScope receiver, as
 * button content does.
 */
package app.talsaria.mobile.native_ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.unit.dp

// White cross icon drawn from two diagonal lines
internal val barcodeSearchCloseIcon: @Composable () -> Unit = {
    Canvas(modifier = Modifier.size(20.dp)) {
            // Top-left to bottom-right diagonal: on the 20 dp canvas it runs from (2, 2) to (18,
            // 18) dp, converted to pixels with toPx.
            drawLine(
                color = Color.White,
                start = Offset(2.dp.toPx(), 2.dp.toPx()),
                end = Offset(size.width - 2.dp.toPx(), size.height - 2.dp.toPx()),
                strokeWidth = 2.dp.toPx(),
                cap = StrokeCap.Round
            )
            // Mirror diagonal from (18, 2) to (2, 18) dp, which completes the cross.
            drawLine(
                color = Color.White,
                start = Offset(size.width - 2.dp.toPx(), 2.dp.toPx()),
                end = Offset(2.dp.toPx(), size.height - 2.dp.toPx()),
                strokeWidth = 2.dp.toPx(),
                cap = StrokeCap.Round
            )
        }
}

/**
 * The color is set to white here rather than taken from the surrounding content color.
 */
internal val barcodeSearchRetryButtonText: @Composable RowScope.() -> Unit = { 
    Text("重试扫码", color = Color.White)
 }
