/*
 * Records a preview failure and its throwable in the app log under preview_failed.
 */
package app.talsaria.mobile.native_ui

import app.talsaria.mobile.storage.NativeAppLog

internal suspend fun NativeMainActivity.logPreviewFailure(failure: Throwable) {
    NativeAppLog.record(this, "preview_failed", failure)
}
