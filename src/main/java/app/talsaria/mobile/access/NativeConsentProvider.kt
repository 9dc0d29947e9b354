package app.talsaria.mobile.access

import android.app.Activity

/**
 * Optional: protected activities skip consent checks when the application does not implement this.
 */
interface NativeConsentProvider {
    val hasUserConsent: Boolean

    fun openNativeConsent(activity: Activity)

    fun openNativeAgreement(activity: Activity, agreement: NativeAgreement)

    fun openNativeConsentWithdrawal(activity: Activity)

    /**
     * Starts the provider's native consent services. Protected native activities call this
     * guard at startup.
     */
    fun ensureNativeConsentServices(activity: Activity): Boolean
}
