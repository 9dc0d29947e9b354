package app.talsaria.mobile.native_ui

/**
 * What one analysed frame yields: a command to run, a tracking number confirmed as stable, the
 * code currently being confirmed, and a notice for a rejected code. Empty by default.
 */
data class BarcodeFrameResult(
    val commandValue: NativeBarcodeCandidatePolicy.Command? = null,
    val trackingValue: String? = null,
    val overlayValue: String? = null,
    val rejectionNotice: String? = null,
) {
    val command: NativeBarcodeCandidatePolicy.Command? get() = commandValue
    val notice: String? get() = rejectionNotice

    /** Blank when this frame confirmed no tracking number. */
    val confirmedCode: String get() = trackingValue.orEmpty()
}
