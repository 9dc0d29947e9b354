/*
 * Immutable result of one license request: whether access is granted, a display message, and any
 * server reason, time and validity details.
 */
package app.talsaria.mobile.license

data class LicenseDecision(
    val authorized: Boolean,
    val message: String,
    val reason: String? = null,
    val serverTimeMillis: Long? = null,
    val receivedElapsedRealtimeMillis: Long? = null,
    val protocolVersion: Int? = null,
    val validityType: LicenseValidityType? = null,
    val validityStatus: LicenseValidityStatus? = null,
    val expiresAtMillis: Long? = null,
    val requestStartedElapsedRealtimeMillis: Long? = null,
) {
    /**
     * True only for these three reasons; a null or any other reason gives false.
     */
    val requiresActivation: Boolean
        get() = reason in setOf("NOT_ACTIVATED", "LICENSE_DELETED", "DEVICE_MISMATCH")
}
