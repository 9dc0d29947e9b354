/*
 * Exports a clipped copy of a local recording as an MP4 into a fresh UUID directory under the app
 * cache, using Media3 Transformer. createNativeShareVideo first calls prepareNativeShareOutput,
 * which removes share videos older than 24 hours and checks free space and the share cache total.
 * During the export, a polling coroutine reports progress every 500 ms and re-runs checkShareSpace
 * on the share root. On any failure or cancellation, the partial file and its directory are
 * removed.
 */
package app.talsaria.mobile.native_ui

import android.content.Context
import android.net.Uri
import android.os.StatFs
import androidx.media3.common.MediaItem
import androidx.media3.transformer.Composition
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.ProgressHolder
import androidx.media3.transformer.Transformer
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private const val SHARE_CACHE_LIMIT = 1024L * 1024L * 1024L
private const val MIN_FREE_BYTES = 2L * 1024L * 1024L * 1024L
private const val SHARE_VIDEO_RETENTION_MILLIS = 24L * 60L * 60L * 1000L

/**
 * Runs on the main thread so the Transformer is built, started, polled and cancelled on one looper
 * thread, while file work hops to IO.
 */
suspend fun createNativeShareVideo(context: Context, source: File, startMillis: Long, endMillis: Long, onProgress: (Int?) -> Unit): File = withContext(Dispatchers.Main.immediate) {
    // For example, start 0 with end 0 is rejected, while start 1000 with end 5000 exports four
    // seconds.
    if (startMillis < 0 || endMillis <= startMillis) throw NativeVideoShareException("请选择有效的分享时间范围")
    // Size and modification time of the source, used to detect changes during the export
    val expected = withContext(Dispatchers.IO) {
        if (!source.isFile || source.length() <= 0L) throw NativeVideoShareException("本机录像文件不可用")
        source.length() to source.lastModified()
    }
    val output = prepareNativeShareOutput(context)
    var completed = false
    val done = CompletableDeferred<Unit>()
    var transformer: Transformer? = null
    try {
        // The listener bridges callbacks into done, so an ExportException is rethrown by
        // done.await below.
        val activeTransformer = Transformer.Builder(context.applicationContext).addListener(object : Transformer.Listener {
            override fun onCompleted(composition: Composition, exportResult: ExportResult) { done.complete(Unit) }
            override fun onError(composition: Composition, exportResult: ExportResult, exportException: ExportException) {
                done.completeExceptionally(exportException)
            }
        }).build()
        transformer = activeTransformer
        val clip = MediaItem.ClippingConfiguration.Builder().setStartPositionMs(startMillis).setEndPositionMs(endMillis).build()
        activeTransformer.start(EditedMediaItem.Builder(MediaItem.Builder().setUri(Uri.fromFile(source)).setClippingConfiguration(clip).build()).build(), output.absolutePath)
        coroutineScope {
            val progress = launch {
                val holder = ProgressHolder()
                while (isActive) {
                    onProgress(if (activeTransformer.getProgress(holder) == Transformer.PROGRESS_STATE_AVAILABLE) holder.progress else null)
                    // Output is root/UUID/video.mp4, so its grandparent is the share root, and the
                    // growing output counts toward the cache total.
                    withContext(Dispatchers.IO) { checkShareSpace(output.parentFile!!.parentFile!!) }
                    delay(500)
                }
            }
            // If the space check throws inside the progress job, the scope cancels this await; the
            // finally block stops polling either way.
            try { done.await() } finally { progress.cancelAndJoin() }
        }
        withContext(Dispatchers.IO) {
            if (!output.isFile || output.length() <= 0L) throw NativeVideoShareException("未能生成分享视频")
            // Compared against the size and time captured before the export started.
            if (!source.isFile || source.length() != expected.first || source.lastModified() != expected.second) throw NativeVideoShareException("原录像已发生变化，请重新生成分享视频")
        }
        completed = true
        onProgress(100)
        output
    } finally {
        // On failure or cancellation, stop the export and remove the partial output
        if (!completed) {
            transformer?.cancel()
            // NonCancellable lets the cleanup finish even when the caller's coroutine is being
            // cancelled.
            withContext(NonCancellable + Dispatchers.IO) {
                output.delete()
                // Deleting a directory only succeeds when it is empty.
                output.parentFile?.delete()
            }
        }
    }
}

suspend fun prepareNativeShareOutput(context: Context): File = withContext(Dispatchers.IO) {
    // Canonicalised so the parentFile comparisons in checkShareSpace and cleanExpiredShareVideos
    // match.
    val root = File(context.cacheDir, "native-shares").canonicalFile
    if (!root.isDirectory && !root.mkdirs()) throw NativeVideoShareException("无法创建分享目录")
    cleanExpiredShareVideos(root)
    checkShareSpace(root)
    val directory = File(root, UUID.randomUUID().toString())
    if (!directory.mkdir()) throw NativeVideoShareException("无法创建分享文件")
    File(directory, "video.mp4")
}

fun checkShareSpace(root: File, additionalBytes: Long = 0L) {
    if (StatFs(root.path).availableBytes - additionalBytes < MIN_FREE_BYTES) throw NativeVideoShareException("可用空间不足，请先释放空间后再生成分享视频")
    // Only entries whose canonical parent is root are counted. additionalBytes is both subtracted
    // from free space and added to the total: with 900 MiB already stored and 200 MiB additional,
    // 1100 MiB reaches the 1 GiB limit and the call throws.
    val total = (root.listFiles().orEmpty().filter { it.canonicalFile.parentFile == root }.sumOf { directory -> File(directory, "video.mp4").takeIf(File::isFile)?.length() ?: 0L }) + additionalBytes
    if (total >= SHARE_CACHE_LIMIT) throw NativeVideoShareException("临时分享文件已达容量上限，请先使用导出录像")
}

private fun cleanExpiredShareVideos(root: File) {
    val before = System.currentTimeMillis() - SHARE_VIDEO_RETENTION_MILLIS
    // Only 36-character names of lowercase hex and hyphens qualify, the form
    // UUID.randomUUID().toString() produces.
    root.listFiles().orEmpty().filter { it.canonicalFile.parentFile == root && Regex("[a-f0-9-]{36}").matches(it.name) }.forEach { directory ->
        val file = File(directory, "video.mp4")
        // A video.mp4 that resolves outside its directory is skipped. A file last modified more
        // than 24 hours before now is deleted, then its directory, if it is empty.
        if (file.canonicalFile.parentFile == directory.canonicalFile && file.lastModified() < before) { file.delete(); directory.delete() }
    }
}
