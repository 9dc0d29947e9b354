/*
 * Deletes the file, then its parent directory; returns null when there is no parent.
 */
package app.talsaria.mobile.native_ui

import java.io.File

internal fun deleteTempFile(pending: File): Boolean? {
    pending.delete()
    return pending.parentFile?.delete()
}
