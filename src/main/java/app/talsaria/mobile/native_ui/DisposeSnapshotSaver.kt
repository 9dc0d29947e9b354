/*
 * Persists the recording view model's snapshot into the store when a Compose disposable effect
 * ends.
 */
package app.talsaria.mobile.native_ui

import androidx.compose.runtime.DisposableEffectResult

internal class DisposeSnapshotSaver(
    private val snapshotStore: RecordingSessionSnapshotStore,
    private val recordingViewModel: RecordingViewModel,
) : DisposableEffectResult {
    override fun dispose() {
        // The snapshot is read at dispose time, so it captures the final state.
        snapshotStore.save(recordingViewModel.snapshot())
    }
}
