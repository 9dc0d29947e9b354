/*
 * Records a recording failure and its throwable in the app log under recording_failed.
 */
package app.talsaria.mobile.native_ui

import app.talsaria.mobile.storage.NativeAppLog

internal suspend fun NativeMainActivity.logRecordingFailure(failure: Throwable) {
    NativeAppLog.record(this, "recording_failed", failure)
}
