/*
 * Saves the chosen work camera along with the other selection through the settings store and
 * returns the settings the store gives back.
 */
package app.talsaria.mobile.native_ui

import app.talsaria.mobile.domain.model.WorkCameraSelection
import app.talsaria.mobile.storage.NativeSettingsStore
import app.talsaria.mobile.storage.NativeWorkSettings

private class WorkCameraSaver(
    private val store: NativeSettingsStore,
) {
    suspend operator fun invoke(
        selection: WorkCameraSelection,
        otherSelection: WorkCameraSelection,
        settings: NativeWorkSettings,
    ): NativeWorkSettings = store.saveWorkCamera(selection, otherSelection, settings)
}
