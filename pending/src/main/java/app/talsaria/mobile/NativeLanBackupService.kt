package app.talsaria.mobile

import android.content.Context
import android.os.StatFs

/**
 * Returns null when the lookup throws. The lambda lets callers replace the StatFs query.
 */
internal fun availableRecordingStorageBytes(
    context: Context,
    availableBytesForPath: (String) -> Long = { path -> StatFs(path).availableBytes },
): Long? = runCatching { availableBytesForPath(context.filesDir.path) }.getOrNull()
