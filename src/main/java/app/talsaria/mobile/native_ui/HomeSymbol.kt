/*
 * Holds the SVG path data for the home screen glyphs, one string per enum constant. The paths use
 * mostly relative lowercase commands on a 24 unit grid.
 */
package app.talsaria.mobile.native_ui

/** SVG path data for the home screen glyphs. */
enum class HomeSymbol(val path: String) {
    Checklist("M8 3h12v14H8z M4 7v14h12 M11 9l2 2 4-5"),
    Settings("M9 3l1-2h4l1 2 2 1 2-1 2 3-1 2v3l2 2-2 3-2-1-2 2-1 3h-4l-1-3-2-1-2 1-2-3 2-2V9L2 7l2-3 2 1z M16 11a4 4 0 1 1-8 0 4 4 0 0 1 8 0"),
    Storage("M11 3a9 9 0 1 0 10 10H11z M14 2v8h8a9 9 0 0 0-8-8"),
    /**
     * The two arcs of radius 7 form a circle centered at (10,10), and the line from (15,15) draws
     * the handle.
     */
    Search("M17 10a7 7 0 1 1-14 0 7 7 0 0 1 14 0 M15 15l6 6"),
    Calendar("M4 5h16v16H4z M4 10h16 M8 2v5 M16 2v5 M14 14h3v3h-3z"),
    Scan("M7 2H2v5 M17 2h5v5 M2 17v5h5 M22 17v5h-5 M6 6h4v4H6z M14 6h4v4h-4z M6 14h4v4H6z M14 14h2v4h2v-2h2 M20 12v2"),
    Package("M3 7l9-5 9 5v10l-9 5-9-5z M3 7l9 5 9-5 M12 12v10 M7.5 4.5l9 5v5"),
    OpenPackage("M3 8l9 5 9-5 M3 8v10l9 4 9-4V8 M12 13v9 M3 8l4-5 5 4 5-4 4 5 M7 3l10 5"),
    Computer("M4 4h16v14H4z M2 21h20 M1 18h22l-2 3H3z"),
    Chevron("M9 5l7 7-7 7"),
    Close("M6 6l12 12 M18 6L6 18"),
}
