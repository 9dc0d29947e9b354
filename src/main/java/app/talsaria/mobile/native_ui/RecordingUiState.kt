/*
 * Phases of a recording's lifecycle, running from idle through splitting and stopping to error.
 */
package app.talsaria.mobile.native_ui

enum class RecordingUiState {
    IDLE,
    STARTING,
    RECORDING,
    SPLITTING,
    STOPPING,
    ERROR,
}
