/*
 * Shows a cropped preview bitmap of a recording, loaded by NativeThumbnailLoader in a produceState
 * coroutine. The load starts again whenever the recording id, file path, capture state or finish
 * time changes. The box shows one label while the state is still null and another after a failed
 * load.
 */
package app.talsaria.mobile.native_ui

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import app.talsaria.mobile.native_db.RecordingEntity
import java.util.concurrent.CancellationException

@Composable
fun NativeRecordingThumbnail(
    record: RecordingEntity,
    modifier: Modifier = Modifier.size(width = 96.dp, height = 64.dp),
) {
    // A null state means no load has finished yet, which is distinct from a failed Result. The
    // state is not reset when the keys change, so the previous bitmap or label stays until the new
    // load completes.
    val state by produceState<Result<Bitmap>?>(
        initialValue = null,
        record.recordingId,
        record.filePath,
        record.captureState,
        record.finishedAtMillis,
    ) {
        value = try {
            Result.success(NativeThumbnailLoader.load(record))
        } catch (error: Exception) {
            // Cancellation is rethrown so produceState can stop the coroutine when the keys change
            // or the composable leaves. Any other error becomes a failed Result.
            if (error is CancellationException) throw error
            Result.failure(error)
        }
    }
    // Both a null state and a failure give no bitmap here, so the text branch tells them apart by
    // checking the state.
    val bitmap = state?.getOrNull()
    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        if (bitmap != null) {
            Image(
                bitmap = bitmap.asImageBitmap(),
                contentDescription = "录像中间画面",
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        } else {
            Text(
                text = if (state == null) "读取预览" else "预览不可用",
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}
