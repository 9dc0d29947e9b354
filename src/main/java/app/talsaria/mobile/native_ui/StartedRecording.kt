/*
 * Pairs a started recording's file path with its start time in milliseconds.
 */
package app.talsaria.mobile.native_ui

data class StartedRecording(
    val path: String,
    val startedAtMillis: Long,
)
