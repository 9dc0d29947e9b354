/*
 * Icon set defined as SVG-style path strings, where each constant holds the drawing commands for
 * one symbol.
 */
package app.talsaria.mobile.native_ui

internal enum class WorkbenchSymbol(
    val path: String,
) {
    Play("M8 5l11 7-11 7z"),
    /**
     * Each extra M command starts a new subpath, so one string can draw several disconnected
     * strokes.
     */
    Close("M6 6l12 12 M18 6L6 18"),
    FlashOn("M13 2L4 14h7l-1 8 10-13h-7z"),
    FlashOff("M13 2L7.5 9.3 M5.7 11.7L4 14h7l-1 8 7.2-9.4 M3 3l18 18"),
    Keyboard("M3 6h18v12H3z M6 10h1 M10 10h1 M14 10h1 M18 10h1 M6 14h1 M10 14h8"),
    FlipCamera("M7 7h10l-3-3 M17 7l-3 3 M17 17H7l3-3 M7 17l3 3"),
    Scan("M7 2H2v5 M17 2h5v5 M2 17v5h5 M22 17v5h-5 M6 6h4v4H6z M14 6h4v4h-4z M6 14h4v4H6z M14 14h2v4h2v-2h2 M20 12v2"),
    ChevronUp("M6 15l6-6 6 6"),
    ChevronDown("M6 9l6 6 6-6"),
    Check("M4 12l5 5L20 6"),
    Camera("M4 8h3l2-3h6l2 3h3v11H4z M16 13a4 4 0 1 1-8 0 4 4 0 0 1 8 0"),
}
