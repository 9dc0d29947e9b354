/*
 * Immutable recording screen state, whose defaults describe an idle, error-free screen in shipping
 * mode.
 */
package app.talsaria.mobile.native_ui

data class RecordingUiModel(
    val state: RecordingUiState = RecordingUiState.IDLE,
    val trackingNumber: String? = null,
    val outputPath: String? = null,
    val errorMessage: String? = null,
    val recordingId: String? = null,
    val canRetrySave: Boolean = false,
    val canStop: Boolean = false,
    val operationMode: String = "shipping",
    val orderInfoJson: String? = null,
    val duplicateTrackingNumber: String? = null,
    val repeatedSameDay: Boolean = false,
)
