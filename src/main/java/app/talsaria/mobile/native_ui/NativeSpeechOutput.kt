/*
 * Closable audio sink that plays a packaged asset or speaks text offline, reporting a Boolean
 * through a callback.
 */
package app.talsaria.mobile.native_ui

interface NativeSpeechOutput : AutoCloseable {
    fun playAsset(path: String, onComplete: (Boolean) -> Unit)
    fun speakOffline(text: String, onComplete: (Boolean) -> Unit)
    fun stop()
}
