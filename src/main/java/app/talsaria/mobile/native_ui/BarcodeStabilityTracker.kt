package app.talsaria.mobile.native_ui

/**
 * Confirms a code once it has been read in consecutive frames, and only once per appearance: a
 * code held in view is not confirmed again until it has left the view (another code was chosen, or
 * it was not read for longer than the gap) and comes back.
 */
class BarcodeStabilityTracker {
    data class Observation(val candidateCode: String?, val confirmedCode: String?)

    private var candidate: String? = null
    private var sightings = 0
    private var lastSeenAt = 0L
    private var confirmed = false

    fun observe(code: String?, now: Long): Observation {
        // A short miss (a blurred frame) keeps the appearance; a longer absence ends it.
        if (candidate != null && now - lastSeenAt > APPEARANCE_GAP_MILLIS) reset()
        if (code == null) return Observation(candidate, null)
        if (code != candidate) {
            candidate = code
            sightings = 0
            confirmed = false
        }
        sightings += 1
        lastSeenAt = now
        if (confirmed || sightings < REQUIRED_SIGHTINGS) return Observation(code, null)
        confirmed = true
        return Observation(code, code)
    }

    fun reset() {
        candidate = null
        sightings = 0
        confirmed = false
    }

    private companion object {
        const val REQUIRED_SIGHTINGS = 2
        const val APPEARANCE_GAP_MILLIS = 1_000L
    }
}
