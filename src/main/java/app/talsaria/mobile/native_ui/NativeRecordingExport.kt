/*
 * Copies a recording file into a caller-supplied stream in 256 KiB chunks, checking for coroutine
 * cancellation before each read. Before each chunk is written, the checkSpace callback gets its
 * size and can throw to abort the copy. The destination is opened only after the source is open.
 * The byte count and modification time are then compared with values taken at the start.
 */
package app.talsaria.mobile.native_ui

import java.io.File
import java.io.OutputStream
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

internal suspend fun exportNativeRecording(
    source: File,
    checkSpace: (Long) -> Unit = {},
    openDestination: () -> OutputStream,
) {
    // Missing or empty sources fail before any stream is opened.
    if (!source.isFile || source.length() <= 0L) {
        throw IllegalStateException("本机录像文件不可用")
    }
    val sourceSize = source.length()
    val sourceModified = source.lastModified()
    var copied = 0L
    source.inputStream().use { input ->
        coroutineContext.ensureActive()
        openDestination().use { output ->
            val buffer = ByteArray(256 * 1024)
            while (true) {
                coroutineContext.ensureActive()
                val read = input.read(buffer)
                if (read < 0) break
                val bytes = read.toLong()
                checkSpace(bytes)
                output.write(buffer, 0, read)
                copied += bytes
            }
            // The source must not have changed while it was being copied.
            if (copied != sourceSize || source.exists() && source.lastModified() != sourceModified) {
                throw IllegalStateException("录像文件发生变化，请重试")
            }
        }
    }
}
