/*
 * Wraps a speech output so that only the most recent request can report completion, and only once.
 * Each play call takes a new generation number. stop and close advance the number, so callbacks
 * still in flight from older requests are dropped silently. After close, every request fails at
 * once with false. Fixed prompts play their recorded asset and fall back to offline speech of the
 * prompt text if the asset fails.
 */
package app.talsaria.mobile.native_ui

import android.content.Context

/** 唯一播放与 generation owner；过期回调一律丢弃。 */
class NativeSpeechService(private val output: NativeSpeechOutput) : NativeSpeechPlayback {
    constructor(context: Context) : this(AndroidSpeechOutput(context))

    /**
     * This counter is separate from the queue's counter and guards only the output's callbacks.
     */
    private var generation = 0L
    private var closed = false

    @Synchronized
    override fun playCue(cue: NativeSpeechCue, onComplete: (Boolean) -> Unit) {
        if (closed) {
            // Fails synchronously, inside the caller's call and while this lock is held.
            onComplete(false)
            return
        }
        val current = ++generation
        var finished = false
        output.playAsset(cue.asset) { success ->
            val accepted = synchronized(this) {
                if (current != generation || closed || finished) false
                else { finished = true; true }
            }
            if (accepted) onComplete(success)
        }
    }

    @Synchronized
    override fun playFixed(promptId: String, onComplete: (Boolean) -> Unit) {
        val prompt = NativeSpeechPromptCatalog.find(promptId)
        if (closed || prompt == null) {
            onComplete(false)
            return
        }
        val current = ++generation
        // Two flags are needed because the asset callback and the fallback speech callback are
        // separate. assetFinished accepts the first asset result, and finished ensures onComplete
        // fires once.
        var assetFinished = false
        var finished = false
        fun complete(success: Boolean) {
            val accepted = synchronized(this) {
                if (current != generation || closed || finished) false
                else { finished = true; true }
            }
            if (accepted) onComplete(success)
        }
        output.playAsset(NativeSpeechPromptCatalog.assetPath(prompt)) { success ->
            val accepted = synchronized(this) {
                if (current != generation || closed || assetFinished) false
                else { assetFinished = true; true }
            }
            if (accepted) {
                if (success) {
                    complete(true)
                } else {
                    // asset 播放失败时回退离线朗读。
                    synchronized(this) {
                        if (current == generation && !closed) {
                            output.speakOffline(prompt.text, ::complete)
                        }
                    }
                }
            }
        }
    }

    @Synchronized
    override fun speakDynamic(text: String, onComplete: (Boolean) -> Unit) {
        if (closed || text.isBlank()) {
            onComplete(false)
            return
        }
        val current = ++generation
        var finished = false
        output.speakOffline(text.trim()) { success ->
            val accepted = synchronized(this) {
                if (current != generation || closed || finished) false
                else { finished = true; true }
            }
            if (accepted) onComplete(success)
        }
    }

    @Synchronized
    override fun stop() {
        // Advancing generation before stopping the output makes any callback that output still
        // delivers fail the generation check.
        generation += 1
        output.stop()
    }

    @Synchronized
    override fun close() {
        if (closed) return
        closed = true
        generation += 1
        output.close()
    }
}
