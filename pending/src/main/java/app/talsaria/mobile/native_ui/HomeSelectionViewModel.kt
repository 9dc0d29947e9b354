package app.talsaria.mobile.native_ui

/**
 * Case-sensitive match; captures in any other state cannot be selected.
 */
val HistoryItem.homeSelectable: Boolean
    get() = local.captureState in setOf("FINISHED", "INTERRUPTED")
