/*
 * Maps every playback error to one fixed message with code 0, ignoring the exception's details.
 */
package app.talsaria.mobile.native_ui

import android.util.Pair
import androidx.media3.common.ErrorMessageProvider
import androidx.media3.common.PlaybackException

internal object PlaybackErrorMessageProvider : ErrorMessageProvider<PlaybackException> {
    override fun getErrorMessage(throwable: PlaybackException): Pair<Int, String> =
        Pair.create(0, "录像播放失败，可尝试系统播放器")
}
