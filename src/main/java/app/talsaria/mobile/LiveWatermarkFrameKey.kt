package app.talsaria.mobile

/**
 * The watermark text is fixed by the local second and the tracking number.
 */
internal data class LiveWatermarkFrameKey(val epochSecond: Long, val trackingNumber: String)
