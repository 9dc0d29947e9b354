/*
 * Gates an activity behind consent and authorization before any subclass code runs. onCreate
 * checks consent, shows a loading view while the user is unauthorized, and watches the
 * authorization flow. Each onStart blocks touches and launches a verification job. That job calls
 * onAuthorizedCreate once with the saved state, then onAuthorizedStart, then restores touch.
 * onStop cancels the job, so verification repeats on every start. Losing authorization after
 * creation goes through denyAccess.
 */
package app.talsaria.mobile.access

import android.content.res.ColorStateList
import android.os.Bundle
import android.view.Gravity
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ProgressBar

import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope

import kotlin.math.roundToInt

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

abstract class NativeProtectedActivity : ComponentActivity() {
    /**
     * True once onAuthorizedCreate has run for this activity.
     */
    private var authorizedCreated: Boolean = false

    private var verification: Job? = null
    /**
     * Kept until onAuthorizedCreate consumes it, then cleared so a later start never passes stale
     * state again.
     */
    private var originalState: Bundle? = null
    private var started = false
    /**
     * Set by denyAccess and cleared only after a verified start. Together with
     * getRecreateAfterRevocation, it makes that start call recreate instead of continuing.
     */
    private var revokedSinceCreate = false
    private var recreateAfterRevocation = false

    private val accessProvider: NativeAccessProvider
        get() = application as NativeAccessProvider

    /**
     * Final, so subclass setup goes through onAuthorizedCreate instead.
     */
    final override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val consent = application as? NativeConsentProvider
        if (consent != null && !consent.hasUserConsent) {
            consent.openNativeConsent(this)
            // Finishing right after opening consent means no authorization work starts without
            // consent.
            finish()
            return
        }
        if (consent != null && !consent.ensureNativeConsentServices(this)) {
            finish()
            return
        }

        originalState = savedInstanceState
        val access = accessProvider.nativeAccess
        if (!access.isAuthorized()) onAwaitingAuthorization()

        // Emissions of false before authorizedCreated are ignored, because the onStart
        // verification already handles unauthorized entry.
        lifecycleScope.launch {
            accessProvider.nativeAccess.authorized.collect { isAuthorized ->
                if (!isAuthorized && authorizedCreated) denyAccess()
            }
        }
    }

    override fun onStart() {
        // Nothing is verified or blocked for an activity that is already finishing.
        if (isFinishing) {
            super.onStart()
            return
        }

        val consent = application as? NativeConsentProvider
        if (consent != null && !consent.ensureNativeConsentServices(this)) {
            super.onStart()
            finish()
            return
        }

        started = true
        // Block touches until access has been verified.
        window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
        super.onStart()
        // Cancels any earlier job so only one verification runs per start.
        verification?.cancel()
        verification = lifecycleScope.launch {
            // Both must pass: a successful pre-entry check followed by isAuthorized returning
            // false still denies entry.
            val verified = accessProvider.nativeAccess.verifyBeforeEntry() &&
                accessProvider.nativeAccess.isAuthorized()
            if (!verified) {
                // If onStop ran meanwhile, denial waits for the next start, which verifies again.
                if (started && !isFinishing) denyAccess()
                return@launch
            }

            // Checked again after the suspending call, since the activity may have stopped or
            // finished while it waited.
            if (!started || isFinishing) return@launch
            // After a revocation, optionally recreate so the activity starts again from an
            // authorized state.
            if (revokedSinceCreate && getRecreateAfterRevocation()) {
                recreate()
                return@launch
            }
            revokedSinceCreate = false
            if (!authorizedCreated && !isFinishing) {
                authorizedCreated = true
                onAuthorizedCreate(originalState)
                originalState = null
            }
            if (!isFinishing) onAuthorizedStart()
            // Touch stays blocked on every early return, so no input reaches the activity until a
            // start has been verified.
            if (!isFinishing) window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
        }
    }

    override fun onStop() {
        started = false
        verification?.cancel()
        super.onStop()
    }

    protected abstract fun onAuthorizedCreate(savedInstanceState: Bundle?)

    protected open fun onAuthorizedStart() = Unit

    protected open fun onAccessRevoked() = Unit

    /**
     * Subclasses override this to return true, which recreates the activity on the next verified
     * start after a revocation.
     */
    protected open fun getRecreateAfterRevocation(): Boolean = recreateAfterRevocation

    /**
     * Runs only the pre-entry check; unlike onStart, it neither reads isAuthorized nor changes
     * touch or activity state.
     */
    protected suspend fun verifyProtectedEntry(): Boolean =
        accessProvider.nativeAccess.verifyBeforeEntry()

    protected open fun onAwaitingAuthorization() {
        // Converts 48 dp to pixels; for example, a density of 3.0 gives 144 px.
        val size = (resources.displayMetrics.density * 48).roundToInt()
        val loading = FrameLayout(this).apply {
            addView(
                ProgressBar(this@NativeProtectedActivity).apply {
                    isIndeterminate = true
                    indeterminateTintList = ColorStateList.valueOf(0xFF2463EB.toInt())
                    contentDescription = "正在加载"
                },
                FrameLayout.LayoutParams(size, size, Gravity.CENTER)
            )
        }
        setContentView(loading)
    }

    /**
     * onAccessRevoked runs and the revocation is recorded even while stopped. The license screen
     * and finish wait for a started activity, whose verification denies again if access is still
     * missing.
     */
    private fun denyAccess() {
        if (isFinishing) return
        onAccessRevoked()
        revokedSinceCreate = true
        if (!started) return
        accessProvider.openNativeLicense(this)
        finish()
    }
}
