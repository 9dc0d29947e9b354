/*
 * Pairs a recording ID with a tracking number.
 */
package app.talsaria.mobile.domain.model

data class RecordingIdentity(
    val recordingId: String,
    val trackingNumber: String,
)
