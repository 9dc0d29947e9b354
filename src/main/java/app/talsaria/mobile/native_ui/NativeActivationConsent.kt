package app.talsaria.mobile.native_ui

import android.content.Context
import app.talsaria.mobile.access.NativeConsentStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Activation after an optional inline agreement. Service startup is attempted only once the
 * agreement has been stored; without an existing or fresh agreement this returns false.
 */
suspend fun prepareNativeActivationConsent(
    context: Context,
    agreed: Boolean,
    prepareServices: () -> Boolean,
): Boolean {
    val consent = NativeConsentStore(context)
    // A stored acceptance skips the agreed flag entirely.
    if (!consent.hasAccepted) {
        if (!agreed) return false
        // The write finishes before services start; it runs off the caller's thread.
        withContext(Dispatchers.IO) { consent.accept() }
    }
    return prepareServices()
}
