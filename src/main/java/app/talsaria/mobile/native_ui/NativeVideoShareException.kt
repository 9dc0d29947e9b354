/*
 * An IllegalStateException subtype that adds nothing beyond the message it is given.
 */
package app.talsaria.mobile.native_ui

class NativeVideoShareException(message: String) : IllegalStateException(message)
