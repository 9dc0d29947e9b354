/*
 * Defines the detail screen's line icons as vector images built from SVG path strings. Each icon
 * goes through one builder that fixes a 24 by 24 viewport and a shared black round-cornered
 * stroke, so an icon differs from the others only in its path data.
 */
package app.talsaria.mobile.native_ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.unit.dp

/** Stroked 24dp line icons used on the detail surface. */
object DetailIcons {
    /**
     * The viewport matches the 24dp size, so path coordinates map one to one onto dp. The path
     * gets only stroke settings, which makes its shape come from the 1.8 line width and round caps
     * and joins.
     */
    internal fun icon(name: String, path: String): ImageVector =
        ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f).addPath(
            addPathNodes(path),
            stroke = SolidColor(Color.Black),
            strokeLineWidth = 1.8f,
            strokeLineCap = StrokeCap.Round,
            strokeLineJoin = StrokeJoin.Round,
        ).build()

    val Back = icon("Back", "M14 6 L8 12 L14 18")
    val Close = icon("Close", "M6 6 L18 18 M18 6 L6 18")
    val Fullscreen =
        icon("Fullscreen", "M9 3 L3 3 L3 9 M15 3 L21 3 L21 9 M3 15 L3 21 L9 21 M15 21 L21 21 L21 15")
    val ExitFullscreen =
        icon("ExitFullscreen", "M3 9 L9 9 L9 3 M15 3 L15 9 L21 9 M3 15 L9 15 L9 21 M15 21 L15 15 L21 15")
    val Edit = icon("Edit", "M4 16 L15 5 L19 9 L8 20 L3 21 Z M14 6 L18 10 M17 3 L21 7")
    val Package = icon(
        "Package",
        "M12 3 L21 8 L21 17 L12 22 L3 17 L3 8 Z M3 8 L12 13 L21 8 M12 13 L12 22 M7 5.8 L16 10.8 L16 15",
    )
    val Copy = icon("Copy", "M9 7 L20 7 L20 21 L9 21 Z M15 3 L4 3 L4 17")
    val Delete =
        icon("Delete", "M4 6 L20 6 M9 6 L9 3 L15 3 L15 6 M6 6 L7 21 L17 21 L18 6 M10 10 L10 17 M14 10 L14 17")
    val Note = icon("Note", "M5 3 L14 3 L20 9 L20 21 L5 21 Z M14 3 L14 9 L20 9 M9 13 L16 13 M9 17 L16 17")
    val Save = icon("Save", "M4 3 L17 3 L21 7 L21 21 L3 21 L3 3 Z M7 3 L7 9 L16 9 L16 3 M8 21 L8 14 L17 14 L17 21")
    /**
     * Each ring is drawn as two half arcs of radius 3, because an SVG arc whose start and end
     * points are the same draws nothing; the first ring runs from (9,6) to (3,6) and back.
     */
    val Cut =
        icon("Cut", "M9 6 A3 3 0 1 1 3 6 A3 3 0 1 1 9 6 M9 18 A3 3 0 1 1 3 18 A3 3 0 1 1 9 18 M8 8 L21 21 M8 16 L21 3")
    val Share =
        icon("Share", "M8 11 L17 6 M8 13 L17 18 M8 12 A2.5 2.5 0 1 1 3 12 A2.5 2.5 0 1 1 8 12 M21 5 A2.5 2.5 0 1 1 16 5 A2.5 2.5 0 1 1 21 5 M21 19 A2.5 2.5 0 1 1 16 19 A2.5 2.5 0 1 1 21 19")
}
