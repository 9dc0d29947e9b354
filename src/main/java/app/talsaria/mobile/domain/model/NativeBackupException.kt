/*
 * An IllegalStateException carrying a code and optional details.
 */
package app.talsaria.mobile.domain.model

class NativeBackupException(val code: String, message: String, val details: Any? = null) : IllegalStateException(message)
