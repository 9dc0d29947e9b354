/*
 * Pairs the current and prefetch frame keys with whether the overlay key changed.
 */
package app.talsaria.mobile

internal data class LiveWatermarkCacheDecision(
    val current: LiveWatermarkFrameKey,
    val prefetch: LiveWatermarkFrameKey,
    val overlayKeyChanged: Boolean,
)
