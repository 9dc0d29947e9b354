package app.talsaria.mobile.native_ui

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener

/**
 * Plays prompt audio from the app's assets with MediaPlayer and speaks text with the system's
 * TextToSpeech, using only an installed offline Chinese voice (OfflineVoicePolicy). Every request
 * completes once, with false when it cannot be played; a newer request or stop drops the older one.
 */
internal class AndroidSpeechOutput(context: Context) : NativeSpeechOutput {
    private val context = context.applicationContext
    private val main = Handler(Looper.getMainLooper())
    private var player: MediaPlayer? = null
    private var ttsReady: Boolean? = null
    private var pendingText: Pair<String, (Boolean) -> Unit>? = null
    private val utterances = mutableMapOf<String, (Boolean) -> Unit>()
    private var nextUtterance = 0L
    private var closed = false
    private val tts: TextToSpeech = TextToSpeech(this.context) { status ->
        main.post { onTtsInit(status == TextToSpeech.SUCCESS) }
    }

    init {
        tts.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(utteranceId: String) = Unit
            override fun onDone(utteranceId: String) = finishUtterance(utteranceId, true)
            @Deprecated("Deprecated in Java")
            override fun onError(utteranceId: String) = finishUtterance(utteranceId, false)
            override fun onError(utteranceId: String, errorCode: Int) = finishUtterance(utteranceId, false)
            override fun onStop(utteranceId: String, interrupted: Boolean) = finishUtterance(utteranceId, false)
        })
    }

    override fun playAsset(path: String, onComplete: (Boolean) -> Unit) {
        releasePlayer()
        if (closed) return onComplete(false)
        val next = MediaPlayer()
        try {
            context.assets.openFd(path).use { next.setDataSource(it.fileDescriptor, it.startOffset, it.length) }
            next.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build(),
            )
            next.setOnCompletionListener { if (player === next) { releasePlayer(); onComplete(true) } }
            next.setOnErrorListener { _, _, _ -> if (player === next) { releasePlayer(); onComplete(false) }; true }
            player = next
            next.prepare()
            next.start()
        } catch (error: Exception) {
            // A missing or unreadable asset is reported as a failed play, so the caller can fall
            // back to speech.
            if (player === next) player = null
            next.release()
            onComplete(false)
        }
    }

    override fun speakOffline(text: String, onComplete: (Boolean) -> Unit) {
        if (closed) return onComplete(false)
        when (ttsReady) {
            // Initialisation is still running: the latest request waits for it.
            null -> {
                pendingText?.second?.invoke(false)
                pendingText = text to onComplete
            }
            false -> onComplete(false)
            true -> speakNow(text, onComplete)
        }
    }

    private fun onTtsInit(success: Boolean) {
        if (closed) return
        ttsReady = success && OfflineVoicePolicy.select(tts.voices.orEmpty())?.let { tts.setVoice(it) == TextToSpeech.SUCCESS } == true
        val pending = pendingText ?: return
        pendingText = null
        speakOffline(pending.first, pending.second)
    }

    private fun speakNow(text: String, onComplete: (Boolean) -> Unit) {
        val id = "prompt-${nextUtterance++}"
        synchronized(utterances) { utterances[id] = onComplete }
        if (tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, id) != TextToSpeech.SUCCESS) finishUtterance(id, false)
    }

    private fun finishUtterance(id: String, success: Boolean) {
        val callback = synchronized(utterances) { utterances.remove(id) } ?: return
        callback(success)
    }

    private fun releasePlayer() {
        val current = player ?: return
        player = null
        current.release()
    }

    override fun stop() {
        releasePlayer()
        pendingText = null
        synchronized(utterances) { utterances.clear() }
        if (ttsReady == true) tts.stop()
    }

    override fun close() {
        if (closed) return
        stop()
        closed = true
        tts.shutdown()
    }
}
