/*
 * Write failure carrying the tracking number, with a user-facing message naming it.
 */
package app.talsaria.mobile.domain.repository

class DuplicateTrackingNumberException(
    val trackingNumber: String,
) : RecordingWriteException("单号 $trackingNumber 今天已有录像，请扫描新单号")
