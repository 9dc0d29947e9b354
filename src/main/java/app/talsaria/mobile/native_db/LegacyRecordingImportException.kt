/*
 * Signals a failed legacy recording import through IllegalStateException, carrying only a message.
 */
package app.talsaria.mobile.native_db

class LegacyRecordingImportException(message: String) : IllegalStateException(message)
