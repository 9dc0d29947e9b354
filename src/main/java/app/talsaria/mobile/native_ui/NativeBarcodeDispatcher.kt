/*
 * Turns one event into a decision. Command keywords win first. Otherwise the normalized text must
 * pass the work-scan check with length 11, the domestic rule and no custom rules.
 */
package app.talsaria.mobile.native_ui

object NativeBarcodeDispatcher {
    fun decide(event: NativeBarcodeEvent): NativeBarcodeDecision {
        NativeBarcodeCandidatePolicy.commandFor(event.value)?.let {
            return NativeBarcodeDecision.Command(it)
        }
        val value = NativeBarcodeCandidatePolicy.normalize(event.value)
        return if (NativeBarcodeCandidatePolicy.isValidForWorkScan(value, event.format)) {
            NativeBarcodeDecision.TrackingNumber(value)
        } else {
            NativeBarcodeDecision.Rejected
        }
    }
}
