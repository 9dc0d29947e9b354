/*
 * Closable speech interface that plays fixed prompts by id, speaks dynamic text or plays a
 * NativeSpeechCue, each ending with a Boolean callback.
 */
package app.talsaria.mobile.native_ui

interface NativeSpeechPlayback : AutoCloseable {
    fun playFixed(promptId: String, onComplete: (Boolean) -> Unit)
    fun speakDynamic(text: String, onComplete: (Boolean) -> Unit)
    fun playCue(cue: NativeSpeechCue, onComplete: (Boolean) -> Unit)
    fun stop()
}
