/*
 * An IllegalStateException for recording receipt failures, optionally keeping a cause.
 */
package app.talsaria.mobile.storage

class RecordingReceiptException(
    message: String,
    cause: Throwable? = null,
) : IllegalStateException(message, cause)
