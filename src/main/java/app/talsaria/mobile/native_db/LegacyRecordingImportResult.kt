/*
 * Tallies one legacy import's outcomes; complete is true only if the source existed and nothing
 * was deferred.
 */
package app.talsaria.mobile.native_db

data class LegacyRecordingImportResult(
    val sourcePresent: Boolean,
    val imported: Int = 0,
    val unchanged: Int = 0,
    val deleted: Int = 0,
    val deferred: Int = 0,
) {
    val complete: Boolean get() = sourcePresent && deferred == 0
}
