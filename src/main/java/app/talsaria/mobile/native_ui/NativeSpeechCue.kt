/*
 * Names short audio cues, each mapped to a WAV asset path.
 */
package app.talsaria.mobile.native_ui

enum class NativeSpeechCue(val asset: String) {
    SCAN("audio/cues/scan.wav"),
    DUPLICATE("audio/cues/duplicate.wav"),
}
