/*
 * A second no-argument callback bound to the same openClipEditor method.
 */
package app.talsaria.mobile.native_ui

internal val NativeRecordingDetailsActivity.openClipEditorShortcutAction: () -> Unit
    get() = this::openClipEditor
