package app.talsaria.mobile

import java.util.Locale

/**
 * The stored codec name: "h264" or "hevc", also read from the MIME types video/avc and
 * video/hevc; any other value gives null.
 */
fun recordingVideoCodecOrNull(value: String?): String? = when (value?.trim()?.lowercase(Locale.ROOT)) {
    "h264", "video/avc" -> "h264"
    "hevc", "video/hevc" -> "hevc"
    else -> null
}

@JvmName("recordingVideoCodecOfOrNull")
fun String?.recordingVideoCodecOrNull(): String? = recordingVideoCodecOrNull(this)
