/*
 * The error type the settings store throws for invalid, unreadable or unsaved settings.
 */
package app.talsaria.mobile.storage

class NativeSettingsException(message: String, cause: Throwable? = null) : IllegalStateException(message, cause)
