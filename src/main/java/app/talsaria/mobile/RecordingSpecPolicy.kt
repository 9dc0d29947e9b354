package app.talsaria.mobile

internal data class RecordingSpec(val name: String, val videoWidth: Int, val videoHeight: Int, val fps: Int)

internal object RecordingSpecPolicy {
    /**
     * Sizes are given in sensor (landscape) orientation.
     */
    fun resolve(name: String): RecordingSpec = when (name) {
        "smooth720p30" -> RecordingSpec(name, 1280, 720, 30)
        "hd1080p30" -> RecordingSpec(name, 1920, 1080, 30)
        "uhd4k30" -> RecordingSpec(name, 3840, 2160, 30)
        else -> throw IllegalArgumentException("不支持的录像规格")
    }
}
