/*
 * Base for recording write failures; it is an IllegalStateException, so handlers for that type
 * also catch it.
 */
package app.talsaria.mobile.domain.repository

open class RecordingWriteException(message: String) : IllegalStateException(message)
