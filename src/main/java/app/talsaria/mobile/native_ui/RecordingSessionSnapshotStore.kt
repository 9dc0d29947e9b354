/*
 * Persists the recording state name, tracking number and output path in private shared
 * preferences, and can read them back or wipe them.
 */
package app.talsaria.mobile.native_ui

import android.content.Context

class RecordingSessionSnapshotStore(context: Context) {
    /**
     * Uses the application context, so the store does not hold on to an Activity.
     */
    private val preferences = context.applicationContext
        .getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * putString with null removes that key, so load later returns null for it. apply commits in
     * the background without reporting errors.
     */
    fun save(model: RecordingUiModel) {
        preferences.edit()
            .putString(KEY_STATE, model.state.name)
            .putString(KEY_TRACKING, model.trackingNumber)
            .putString(KEY_OUTPUT, model.outputPath)
            .apply()
    }

    fun load(): RecordingSessionSnapshot {
        // Missing or unknown stored state falls back to IDLE
        val state = runCatching {
            // orEmpty turns a missing key into an empty name, which valueOf rejects.
            RecordingUiState.valueOf(preferences.getString(KEY_STATE, null).orEmpty())
        }.getOrDefault(RecordingUiState.IDLE)
        return RecordingSessionSnapshot(
            state = state,
            trackingNumber = preferences.getString(KEY_TRACKING, null),
            outputPath = preferences.getString(KEY_OUTPUT, null),
        )
    }

    /**
     * After this, load yields IDLE with a null tracking number and a null output path.
     */
    fun clear() = preferences.edit().clear().apply()

    companion object {
        private const val PREFS = "native_recording_session"
        private const val KEY_STATE = "state"
        private const val KEY_TRACKING = "trackingNumber"
        private const val KEY_OUTPUT = "outputPath"
    }
}
