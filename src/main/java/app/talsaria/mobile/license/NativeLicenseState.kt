/*
 * Holds license display state, defaulting to LOADING, and derives a Chinese validity text for
 * permanent licenses or an expiry time in GMT+08:00.
 */
package app.talsaria.mobile.license

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

data class NativeLicenseState(
    val phase: LicensePhase = LicensePhase.LOADING,
    val message: String? = null,
    val busy: Boolean = false,
    val protocolVersion: Int? = null,
    val validityType: LicenseValidityType? = null,
    val validityStatus: LicenseValidityStatus? = null,
    val expiresAtMillis: Long? = null,
    val reason: String? = null,
) {
    val validityDescription: String?
        get() = when (validityType ?: return null) {
            LicenseValidityType.PERMANENT -> "永久授权"
            LicenseValidityType.THREE_DAYS -> expiresAtMillis?.let {
                val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).apply {
                    // Fixed offset, independent of device zone: expiresAtMillis 0 formats as
                    // 1970-01-01 08:00:00.
                    timeZone = TimeZone.getTimeZone("GMT+08:00")
                }
                "有效至 ${format.format(Date(it))}（北京时间）"
            }
        }
}
