/*
 * Collects the recording view model's state, logging each change and reacting to it.
 */
package app.talsaria.mobile.native_ui

import androidx.lifecycle.lifecycleScope
import app.talsaria.mobile.storage.NativeAppLog
import kotlinx.coroutines.launch

internal suspend fun NativeMainActivity.observeRecordingState() {
    // Only the state field is compared, so emissions differing elsewhere log nothing.
    var lastLoggedState: RecordingUiState? = null

    recordingViewModel!!.state.collect { model ->
        if (model.state != lastLoggedState) {
            lastLoggedState = model.state
            // Logging runs in a separate coroutine, so collection never suspends on it.
            lifecycleScope.launch {
                NativeAppLog.record(this@observeRecordingState, "recording_state ${model.state}")
            }
        }
        // Any state besides IDLE or RECORDING invalidates the parser's waybill.
        if (model.state !in setOf(RecordingUiState.IDLE, RecordingUiState.RECORDING)) {
            externalParser.invalidateWaybill()
        }
        if (model.state == RecordingUiState.IDLE && !cameraReady) initializeIfReady()
        if (model.state == RecordingUiState.IDLE) {
            storageCoordinator?.workEnded()
        }
    }
}
