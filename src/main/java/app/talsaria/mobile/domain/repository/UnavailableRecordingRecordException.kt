/*
 * Write failure naming the affected recording id, with a message supplied by the caller.
 */
package app.talsaria.mobile.domain.repository

class UnavailableRecordingRecordException(
    val recordingId: String,
    message: String,
) : RecordingWriteException(message)
