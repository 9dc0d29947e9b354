/*
 * Exposes the activity's save method as a three-string callback.
 */
package app.talsaria.mobile.native_ui

internal val NativeRecordingDetailsActivity.saveAction: (String, String, String) -> Unit
    get() = this::save
