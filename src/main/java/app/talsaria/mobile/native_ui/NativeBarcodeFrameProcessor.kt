/*
 * Reduces each frame's barcode candidates to one result: a command fired once per appearance, a
 * tracking value confirmed by the stability tracker, or a throttled notice saying why a code was
 * refused. State persists across calls, so process expects successive frames, and reset clears it.
 */
package app.talsaria.mobile.native_ui

import app.talsaria.mobile.domain.model.CustomScanRules
import app.talsaria.mobile.domain.model.ScanBaseRule

class NativeBarcodeFrameProcessor {
    private val stability = BarcodeStabilityTracker()
    /**
     * Cleared by any frame whose first non-blank candidate is not a command, so a command code
     * held in view fires only once.
     */
    private var lastCommand: String? = null
    /**
     * Together with rejectedAt, this silences repeat notices for the same code for 3000 ms: a code
     * shown at 10000 is announced again at 13000 at the earliest.
     */
    private var rejectedCode: String? = null
    private var rejectedAt: Long? = null

    fun process(
        candidates: List<BarcodeFrameCandidate>,
        nowMillis: Long,
        minimumLength: Int = 11,
        acceptTracking: Boolean = true,
        baseRule: ScanBaseRule = ScanBaseRule.DOMESTIC,
        custom: CustomScanRules? = null,
    ): BarcodeFrameResult {
        // Only the first non-blank candidate can fire a command; a command elsewhere in the frame
        // still blocks the notice below.
        val command = candidates.firstOrNull { it.value.isNotBlank() }
            ?.let { NativeBarcodeCandidatePolicy.normalize(it.value) }
            ?.let(NativeBarcodeCandidatePolicy::commandFor)
        if (command != null) {
            val value = candidates.first { it.value.isNotBlank() }.value
                .let(NativeBarcodeCandidatePolicy::normalize)
            return if (value == lastCommand) {
                BarcodeFrameResult()
            } else {
                lastCommand = value
                BarcodeFrameResult(commandValue = command)
            }
        }
        lastCommand = null

        // When tracking is off, the stability tracker gets no observation for this frame.
        if (!acceptTracking) return BarcodeFrameResult()

        val selected = candidates
            .filter {
                NativeBarcodeCandidatePolicy.rejectionForWorkScan(
                    it.value,
                    it.format,
                    minimumLength,
                    baseRule,
                    custom,
                ) == null
            }
            .maxByOrNull { it.area }
        val observation = stability.observe(selected?.value, nowMillis)
        // 视野里有命令码时不给出拒绝提示。
        val hasCommand = candidates.any { NativeBarcodeCandidatePolicy.commandFor(it.value) != null }
        var rejectionNotice: String? = null
        if (selected == null && !hasCommand) {
            // The largest candidate overall cannot have passed the filter here, so it always has a
            // rejection reason.
            val best = candidates.maxByOrNull { it.area }
            if (best != null) {
                val value = NativeBarcodeCandidatePolicy.normalize(best.value)
                val recentlyRejected = value == rejectedCode && rejectedAt?.let { nowMillis - it < 3_000L } == true
                if (!recentlyRejected) {
                    val reason = NativeBarcodeCandidatePolicy.rejectionForWorkScan(
                        value, best.format, minimumLength, baseRule, custom,
                    )
                    if (reason == NativeBarcodeCandidatePolicy.Rejection.TOO_SHORT) {
                        rejectionNotice = "条码长度不符：实际 ${value.length} 位（需至少 ${minimumLength} 位），已忽略"
                    } else if (reason == NativeBarcodeCandidatePolicy.Rejection.PREFIX) {
                        rejectionNotice = "${custom?.rejection(value)}，已忽略"
                    } else {
                        rejectionNotice = "识别到非面单条码：${value}，已忽略"
                    }
                    rejectedCode = value
                    rejectedAt = nowMillis
                }
            }
        }
        return BarcodeFrameResult(
            trackingValue = observation.confirmedCode,
            overlayValue = observation.candidateCode,
            rejectionNotice = rejectionNotice,
        )
    }

    /**
     * Afterwards a repeated command fires again and the next rejection is announced at once.
     */
    fun reset() {
        stability.reset()
        lastCommand = null
        rejectedCode = null
        rejectedAt = null
    }
}
