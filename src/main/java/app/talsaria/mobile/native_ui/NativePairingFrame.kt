package app.talsaria.mobile.native_ui

/**
 * address is null when no QR code in the frame yielded a backup address. sawQr is still true if
 * any QR code was seen.
 */
data class NativePairingFrame(
    val address: String?,
    val sawQr: Boolean,
)
