/*
 * Keeps references to platform classes added in later Android releases in one object of thin
 * wrappers.
 */
package app.talsaria.mobile

import android.app.ForegroundServiceStartNotAllowedException
import android.app.NotificationChannel
import android.media.AudioFocusRequest

internal object NewerApiCalls {
    fun createNotificationChannel(id: String, name: CharSequence, importance: Int) =
        NotificationChannel(id, name, importance)

    fun createAudioFocusRequestBuilder(focusGain: Int) =
        AudioFocusRequest.Builder(focusGain)

    fun noOp() {}

    /**
     * Takes Any? so callers never name the class; null gives false.
     */
    fun isForegroundServiceStartNotAllowed(exception: Any?) =
        exception is ForegroundServiceStartNotAllowedException

}
