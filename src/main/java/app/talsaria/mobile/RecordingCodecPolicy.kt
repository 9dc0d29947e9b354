package app.talsaria.mobile

import java.util.Locale

/**
 * Decoder choices that depend on the device maker. Makers listed here get software decoders
 * preferred for playback (hardware remains the fallback through decoder fallback).
 */
class RecordingCodecPolicy(private val manufacturer: String) {
    fun forceSoftwareDecoderPreferenceForPlayback(): Boolean =
        manufacturer.trim().lowercase(Locale.ROOT) in SOFTWARE_PLAYBACK_MANUFACTURERS

    private companion object {
        val SOFTWARE_PLAYBACK_MANUFACTURERS = setOf("huawei", "honor")
    }
}
