/*
 * Turns frame times into per-second cache keys and proposes the next second's key for prefetching.
 * It also reports whether the key differs from the one returned by the previous call.
 */
package app.talsaria.mobile

internal class LiveWatermarkTextureCachePolicy {
    private var lastCurrent: LiveWatermarkFrameKey? = null

    fun update(frameTimeMs: Long, trackingNumber: String): LiveWatermarkCacheDecision {
        // floorDiv rounds toward negative infinity, so -1 ms maps to second -1, not 0.
        val epochSecond = Math.floorDiv(frameTimeMs, 1_000L)
        val current = LiveWatermarkFrameKey(epochSecond, trackingNumber)
        val decision = LiveWatermarkCacheDecision(
            current = current,
            prefetch = current.copy(epochSecond = epochSecond + 1L),
            overlayKeyChanged = current != lastCurrent,
        )
        lastCurrent = current
        return decision
    }

    fun reset() {
        lastCurrent = null
    }
}
