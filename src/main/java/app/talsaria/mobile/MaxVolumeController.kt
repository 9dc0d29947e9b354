package app.talsaria.mobile

import android.app.Activity
import android.content.Context
import android.media.AudioManager

/**
 * Raises the music stream, which carries the voice prompts, to its maximum while the workbench is
 * in use, and gives the user's own volume back when the session pauses or the option is turned off.
 * setStreamVolume may throw SecurityException (Do Not Disturb); callers handle it.
 */
class MaxVolumeController(private val activity: Activity) {
    private val audio = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private var savedVolume: Int? = null

    fun enable() {
        activity.volumeControlStream = AudioManager.STREAM_MUSIC
        // Only the first enable of a session saves, so a repeated enable keeps the user's volume.
        if (savedVolume == null) savedVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC)
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0)
    }

    fun pauseSession() = restore()

    fun disable() {
        activity.volumeControlStream = AudioManager.USE_DEFAULT_STREAM_TYPE
        restore()
    }

    private fun restore() {
        val volume = savedVolume ?: return
        savedVolume = null
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0)
    }
}
