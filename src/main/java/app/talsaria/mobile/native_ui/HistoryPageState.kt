package app.talsaria.mobile.native_ui

import app.talsaria.mobile.native_db.RecordingCounts

/** Paging state for the composed recordings list. */
data class HistoryPageState(
    val rows: List<HistoryItem> = emptyList(),
    val counts: RecordingCounts? = null,
    val loading: Boolean = true,
    val ready: Boolean = false,
    val hasMore: Boolean = false,
    val error: String? = null,
    /** Increment to force a reload. */
    val generation: Int = 0,
)
