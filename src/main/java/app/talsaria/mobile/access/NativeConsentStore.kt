/*
 * Stores consent in private shared preferences as the accepted agreement version plus a timestamp.
 * Consent holds only while the stored version equals AGREEMENT_VERSION. Both writes commit
 * synchronously and throw IOException when the commit fails.
 */
package app.talsaria.mobile.access

import android.content.Context
import android.content.SharedPreferences

import java.io.IOException

class NativeConsentStore(context: Context) {
    private val preferences = context.applicationContext
        .getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    /**
     * A missing version, or any version other than the current one, reads as not accepted, so
     * changing AGREEMENT_VERSION asks the user again.
     */
    val hasAccepted: Boolean
        get() = preferences.getString(KEY_AGREEMENT_VERSION, null) == AGREEMENT_VERSION

    fun accept() {
        val saved = preferences.edit()
            .putString(KEY_AGREEMENT_VERSION, AGREEMENT_VERSION)
            .putLong(KEY_ACCEPTED_AT_MILLIS, System.currentTimeMillis())
            .commit()
        if (!saved) throw IOException("无法保存协议确认，请重试")
    }

    fun revoke() {
        val saved = preferences.edit()
            .remove(KEY_AGREEMENT_VERSION)
            .remove(KEY_ACCEPTED_AT_MILLIS)
            .commit()
        if (!saved) throw IOException("无法保存撤回同意，请重试")
    }

    companion object {
        const val AGREEMENT_VERSION = "2026-10-14.1"
        private const val PREFERENCES = "native_user_consent"
        private const val KEY_AGREEMENT_VERSION = "agreementVersion"
        private const val KEY_ACCEPTED_AT_MILLIS = "acceptedAtMillis"
    }
}
