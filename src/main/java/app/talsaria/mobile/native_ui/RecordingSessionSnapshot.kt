/*
 * Recording state as read back from storage, and tracking number and output path may be null.
 */
package app.talsaria.mobile.native_ui

data class RecordingSessionSnapshot(
    val state: RecordingUiState,
    val trackingNumber: String?,
    val outputPath: String?,
)
