/*
 * Computes the popup's offset from the anchor bounds, the window size and the layout direction,
 * then clamps it on both axes.
 */
package app.talsaria.mobile.native_ui

import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.PopupPositionProvider

/** Places the popup above its anchor, kept within the margin and the safe top/bottom insets. */
class NativeLensPanelPositionProvider(
    private val margin: Int,
    private val safeTop: Int,
    private val safeBottom: Int,
) : PopupPositionProvider {
    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize,
    ): IntOffset {
        // In left-to-right layouts the popup's left edge lines up with the anchor's left edge. In
        // right-to-left layouts its right edge lines up with the anchor's right edge.
        val horizontalAnchor = if (layoutDirection == LayoutDirection.Ltr) {
            anchorBounds.left
        } else {
            anchorBounds.right - popupContentSize.width
        }
        val minimumY = safeTop + margin
        // coerceAtLeast keeps the upper bound from falling below margin when the popup is wider
        // than the window; otherwise coerceIn would throw. With a window width of 1000, a margin
        // of 16 and a width of 300, x stays within 16..684.
        val x = horizontalAnchor
            .coerceIn(margin, (windowSize.width - margin - popupContentSize.width).coerceAtLeast(margin))
        // The popup's bottom sits one margin above the anchor. With an anchor top of 500, a margin
        // of 16 and a height of 200, y is 284 before clamping.
        val y = (anchorBounds.top - margin - popupContentSize.height)
            .coerceIn(
                minimumY,
                (windowSize.height - safeBottom - margin - popupContentSize.height).coerceAtLeast(minimumY),
            )
        return IntOffset(x, y)
    }
}
