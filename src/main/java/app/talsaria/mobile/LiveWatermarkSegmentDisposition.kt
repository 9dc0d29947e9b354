/*
 * Lists the two ways a watermark segment can end: COMPLETED or FAILED_PARTIAL.
 */
package app.talsaria.mobile

internal enum class LiveWatermarkSegmentDisposition {
    COMPLETED,
    FAILED_PARTIAL,
}
