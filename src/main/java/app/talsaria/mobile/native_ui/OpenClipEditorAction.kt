/*
 * Exposes the activity's openClipEditor as a no-argument callback.
 */
package app.talsaria.mobile.native_ui

internal val NativeRecordingDetailsActivity.openClipEditorAction: () -> Unit
    get() = this::openClipEditor
