/*
 * Runs on the IO dispatcher, asks MediaMetadataRetriever for the file's duration and seeks half of
 * it. The retriever is released in finally, even when no frame comes back and the call throws.
 */
package app.talsaria.mobile.native_ui

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import app.talsaria.mobile.native_db.RecordingEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Reads the middle frame of a recording's local video for the home list. */
internal object NativeThumbnailLoader {
    suspend fun load(record: RecordingEntity): Bitmap = withContext(Dispatchers.IO) {
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(record.filePath)
            val durationMillis = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                ?.toLongOrNull() ?: 0L
            // Duration is in milliseconds but getFrameAtTime takes microseconds, so 10000 ms seeks
            // 5000000 µs. A missing or unparsable duration seeks 0.
            retriever.getFrameAtTime(durationMillis * 1000L / 2, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
                ?: throw IllegalStateException("预览不可用")
        } finally {
            retriever.release()
        }
    }
}
