/*
 * Builds raw SQL queries over the recordings table from a keyword, a mode and a start-time range.
 * One shared predicate list and its bound arguments feed both a keyset-paged listing and a count
 * query. Counting leaves out the mode filter, so the per-mode totals still follow the other
 * filters.
 */
package app.talsaria.mobile.native_db

import androidx.sqlite.db.SimpleSQLiteQuery
import java.util.Locale

data class RecordingFilter(
    val keyword: String = "",
    val mode: String = "",
    val fromMillis: Long? = null,
    val untilMillis: Long? = null,
) {
    /**
     * Returns SQL fragments and their arguments in matching order, to be joined with AND. Deleted
     * rows are always excluded.
     */
    private fun predicates(includeMode: Boolean): Pair<MutableList<String>, MutableList<Any>> {
        val sql = mutableListOf("captureState != 'DELETED'")
        val args = mutableListOf<Any>()
        if (includeMode && mode.isNotEmpty()) {
            sql += "operationMode = ?"
            args += mode
        }
        // The time range is half-open: fromMillis is inclusive and untilMillis is exclusive.
        fromMillis?.let {
            sql += "startedAtMillis >= ?"
            args += it
        }
        untilMillis?.let {
            sql += "startedAtMillis < ?"
            args += it
        }
        // A blank keyword adds no condition. Lowering both sides makes the instr match ignore
        // ASCII case.
        val normalized = keyword.trim().lowercase(Locale.ROOT)
        if (normalized.isNotEmpty()) {
            // Keyword matches tracking number, mode label, remark, order info and the formatted start time.
            sql += "instr(lower(trackingNumber || ' ' || CASE operationMode WHEN 'shipping' THEN '发货' WHEN 'return' THEN '退货' ELSE '未分类' END || ' ' || remark || ' ' || COALESCE(orderInfoJson, '') || ' ' || COALESCE(strftime('%Y-%m-%d', startedAtMillis / 1000, 'unixepoch', 'localtime') || ' ' || CAST(strftime('%m', startedAtMillis / 1000, 'unixepoch', 'localtime') AS INTEGER) || '月' || CAST(strftime('%d', startedAtMillis / 1000, 'unixepoch', 'localtime') AS INTEGER) || '日 ' || strftime('%H:%M', startedAtMillis / 1000, 'unixepoch', 'localtime'), '')), ?) > 0"
            args += normalized
        }
        return sql to args
    }

    fun page(cursor: RecordingCursor?): SimpleSQLiteQuery {
        val (sql, args) = predicates(includeMode = true)
        cursor?.let {
            // Keyset paging keeps only rows after the cursor in descending (startedAtMillis,
            // recordingId) order. Rows with equal timestamps are ordered by id, so none repeat
            // across pages.
            sql += "(startedAtMillis < ? OR (startedAtMillis = ? AND recordingId < ?))"
            args.addAll(listOf(it.time, it.time, it.id))
        }
        return SimpleSQLiteQuery(
            "SELECT * FROM recordings WHERE ${sql.joinToString(" AND ")} ORDER BY startedAtMillis DESC, recordingId DESC LIMIT $RECORDING_PAGE_SIZE",
            args.toTypedArray(),
        )
    }

    /**
     * Counts all matches and splits them into shipping and return. COALESCE turns the null SUM
     * over zero rows into 0.
     */
    fun counts(): SimpleSQLiteQuery {
        val (sql, args) = predicates(includeMode = false)
        return SimpleSQLiteQuery(
            "SELECT COUNT(*) AS total, COALESCE(SUM(CASE WHEN operationMode = 'shipping' THEN 1 ELSE 0 END), 0) AS shipping, COALESCE(SUM(CASE WHEN operationMode = 'return' THEN 1 ELSE 0 END), 0) AS returns FROM recordings WHERE ${sql.joinToString(" AND ")}",
            args.toTypedArray(),
        )
    }
}
