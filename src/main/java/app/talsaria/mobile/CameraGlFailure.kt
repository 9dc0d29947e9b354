package app.talsaria.mobile

/**
 * A failure of the frame compositor that draws the watermark onto recorded frames.
 */
internal class CameraGlFailure(val stage: String, cause: Throwable) : Exception("$stage: ${cause.message}", cause)
