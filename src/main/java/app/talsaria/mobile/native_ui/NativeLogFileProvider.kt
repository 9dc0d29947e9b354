/*
 * Subclasses the AndroidX FileProvider without adding or overriding any behaviour.
 */
package app.talsaria.mobile.native_ui

import androidx.core.content.FileProvider

class NativeLogFileProvider : FileProvider()
