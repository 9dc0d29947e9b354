/*
 * The three outcomes of NativeBarcodeDispatcher.decide for one scanned barcode.
 */
package app.talsaria.mobile.native_ui

sealed interface NativeBarcodeDecision {
    data class Command(val value: NativeBarcodeCandidatePolicy.Command) : NativeBarcodeDecision

    data class TrackingNumber(val value: String) : NativeBarcodeDecision

    data object Rejected : NativeBarcodeDecision
}
