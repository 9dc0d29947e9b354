package app.talsaria.mobile.native_ui

/**
 * One code decoded from an analysed camera frame. area is the code's size in the frame, used to
 * prefer the nearest code when several are in view.
 */
data class BarcodeFrameCandidate(
    val value: String,
    val format: String?,
    val area: Long,
)
