/*
 * Copies finished recordings out of app storage, either into a private share file for a chooser
 * intent or into the device's Movies/TalsaRia album. Both copy paths check free space before and
 * during the copy through exportNativeRecording, and delete partial output if anything fails or
 * the coroutine is cancelled. The share path runs copyNativeRecordingForShare first, and its
 * returned file is then wrapped by nativeVideoShareIntent.
 */
package app.talsaria.mobile.native_ui

import android.content.ClipData
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.provider.MediaStore
import androidx.core.content.FileProvider
import app.talsaria.mobile.storage.RecordingSpacePolicy
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/**
 * An empty or missing file is rejected up front so the chooser never receives an unreadable
 * stream.
 */
internal fun nativeVideoShareIntent(context: Context, file: File): Intent {
    if (!file.isFile || file.length() <= 0) {
        throw NativeVideoShareException("分享文件已失效，请重新生成")
    }
    // The authority must match a FileProvider declared for this package with the ".native_share"
    // suffix, or getUriForFile throws.
    val uri = FileProvider.getUriForFile(
        context,
        "${context.packageName}.native_share",
        file
    )
    val send = Intent(Intent.ACTION_SEND).apply {
        type = "video/mp4"
        putExtra(Intent.EXTRA_STREAM, uri)
        // The read grant attaches to the ClipData as well as the extra, so the app picked in the
        // chooser can open the URI.
        clipData = ClipData.newRawUri("录像", uri)
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    return Intent.createChooser(send, "分享录像")
}

suspend fun copyNativeRecordingForShare(context: Context, source: File): File {
    val output = prepareNativeShareOutput(context)
    try {
        withContext(Dispatchers.IO) {
            // The output sits in its own directory under the share root, so space is measured on
            // the grandparent; requireNotNull throws if it is missing, and the catch below still
            // cleans up.
            val shareRoot = requireNotNull(output.parentFile?.parentFile)
            checkShareSpace(shareRoot, source.length())
            exportNativeRecording(source, { required -> checkShareSpace(shareRoot, required) }) {
                output.outputStream()
            }
        }
        return output
    } catch (error: Throwable) {
        // NonCancellable lets the deletion finish even when the failure is a cancellation.
        withContext(NonCancellable + Dispatchers.IO) {
            output.delete()
            output.parentFile?.delete()
        }
        throw error
    }
}

suspend fun saveNativeRecordingToAlbum(context: Context, source: File, tracking: String) = withContext(Dispatchers.IO) {
    val resolver = context.contentResolver
    val root = Environment.getExternalStorageDirectory()
    checkSpace(root, context, source.length())
    // For example, "rec/01 ä" becomes "rec_01__"; the random UUID keeps names unique, so
    // createNewFile and insert do not collide.
    val safeTracking = tracking.replace(Regex("[^A-Za-z0-9_-]"), "_").take(80)
    val name = "${safeTracking}_${UUID.randomUUID()}.mp4"
    var uri: Uri? = null
    var legacyFile: File? = null
    var completed = false
    try {
        val values = ContentValues().apply {
            put(MediaStore.Video.Media.DISPLAY_NAME, name)
            put(MediaStore.Video.Media.MIME_TYPE, "video/mp4")
            // On Q and later the row stays pending, hidden from other apps, until the copy is
            // published; older versions create the real file and register its path.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_MOVIES + "/TalsaRia")
                put(MediaStore.Video.Media.IS_PENDING, 1)
            } else {
                val directory = File(
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES),
                    "TalsaRia"
                )
                if (!directory.isDirectory && !directory.mkdirs()) {
                    throw NativeVideoShareException("无法创建相册目录")
                }
                val created = File(directory, name)
                // createNewFile returns false if the file already exists, which is treated as
                // failure.
                if (!created.createNewFile()) {
                    throw NativeVideoShareException("无法创建相册视频")
                }
                legacyFile = created
                put(MediaStore.Video.Media.DATA, created.absolutePath)
            }
        }
        uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values)
            ?: throw NativeVideoShareException("无法写入手机相册")
        val albumUri = uri
        exportNativeRecording(source, { required -> checkSpace(root, context, required) }) {
            resolver.openOutputStream(albumUri, "w") ?: throw NativeVideoShareException("无法写入相册视频")
        }
        // Publish the finished video; must not be interrupted once the data is written
        withContext(NonCancellable) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val ready = ContentValues().apply { put(MediaStore.Video.Media.IS_PENDING, 0) }
                if (resolver.update(albumUri, ready, null, null) != 1) {
                    throw NativeVideoShareException("相册视频发布失败")
                }
            }
            // Legacy files are scanned so the gallery indexes them.
            legacyFile?.let { file ->
                MediaScannerConnection.scanFile(context, arrayOf(file.absolutePath), arrayOf("video/mp4"), null)
            }
            completed = true
        }
    } catch (error: Throwable) {
        // Once published, the album entry is kept even if an exception follows.
        if (!completed) {
            withContext(NonCancellable) {
                try {
                    uri?.let { resolver.delete(it, null, null) }
                } finally {
                    legacyFile?.delete()
                }
            }
        }
        throw error
    }
}

// Requires 2 GB to remain free both on the target storage and in the app's files directory
private fun checkSpace(file: File, context: Context, additionalRequired: Long = 0) {
    val required = RecordingSpacePolicy.MINIMUM_BYTES
    // The copy size is subtracted only on the target: with 5 GB free and a 3.5 GB recording, 1.5
    // GB would remain, which is under 2 GB and fails.
    if (
        StatFs(file.path).availableBytes - additionalRequired < required ||
        StatFs(context.filesDir.path).availableBytes < required
    ) {
        throw NativeVideoShareException("可用空间不足，需保留至少 2 GB 录像空间")
    }
}
