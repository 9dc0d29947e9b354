/*
 * Builds one line of text from the used-bytes state and the free bytes of the app's files
 * directory. Any other exception produces fixed fallback text.
 */
package app.talsaria.mobile.native_ui

import android.content.Context
import android.os.StatFs
import androidx.compose.runtime.State
import java.util.concurrent.CancellationException

internal fun storageSummary(
    context: Context,
    usedBytes: State<Long?>,
): String =
    try {
        val statFs = StatFs(context.filesDir.absolutePath)
        // A null value means the usage has not been computed yet, so placeholder text is shown.
        val used = usedBytes.value?.homeBytes() ?: "统计中"
        "占用 $used · 剩余 ${statFs.availableBytes.homeBytes()}"
    } catch (exception: Exception) {
        // Cancellation is rethrown so that it is not swallowed into the fallback text.
        if (exception is CancellationException) {
            throw exception
        }
        "存储容量暂不可用"
    }
