/*
 * Gates licensing, ML Kit and an order-info receiver behind stored user consent, and tracks which
 * protected activities are in the foreground. Lifecycle callbacks feed a set of entered
 * activities: the first entry starts the consented services through NativeServiceStartup, marks
 * the app as foreground and re-evaluates the receiver, and the last stop clears the foreground
 * flag. refreshOrderReceiver decides on the main thread and applies the decision on IO, under a
 * mutex and generation counter, so only the newest decision starts or stops the receiver.
 * Withdrawing consent holds the recording gate, revokes consent and then kills the process.
 */
package app.talsaria.mobile

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Process
import app.talsaria.mobile.access.NativeAccessProvider
import app.talsaria.mobile.access.NativeAgreement
import app.talsaria.mobile.access.NativeBackupPairingScanProvider
import app.talsaria.mobile.access.NativeBarcodeSearchProvider
import app.talsaria.mobile.access.NativeConsentProvider
import app.talsaria.mobile.access.NativeConsentStore
import app.talsaria.mobile.access.NativeProtectedActivity
import app.talsaria.mobile.access.NativeServiceStartup
import app.talsaria.mobile.domain.repository.LocalRecordingActionsProvider
import app.talsaria.mobile.license.NativeLicenseController
import app.talsaria.mobile.license.NativeLicenseHttpApi
import app.talsaria.mobile.license.NativeLicenseMonitor
import app.talsaria.mobile.license.NativeLicenseStore
import app.talsaria.mobile.native_ui.NativeAgreementActivity
import app.talsaria.mobile.native_ui.NativeBarcodeSearchActivity
import app.talsaria.mobile.native_ui.NativeConsentWithdrawalActivity
import app.talsaria.mobile.native_ui.NativeLicenseActivity
import app.talsaria.mobile.native_ui.NativeRecordingRuntimeGate
import app.talsaria.mobile.storage.NativeAppLog
import com.google.mlkit.common.MlKit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class TalsaRiaApplication : Application(),
    NativeAccessProvider,
    NativeConsentProvider,
    LocalRecordingActionsProvider,
    NativeBarcodeSearchProvider,
    NativeBackupPairingScanProvider {
    /**
     * Main.immediate runs launches from lifecycle callbacks at once when already on the main
     * thread, and SupervisorJob keeps one failing child from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Protected activities that have entered the foreground; it is read and changed on the main
     * thread, and being empty means no protected screen is visible.
     */
    private val nativeActivities = mutableSetOf<Activity>()
    /**
     * Assigned only in startConsentedServices, so every read is guarded by
     * consentedServices.isReady or a successful start; reading it earlier throws.
     */
    private lateinit var licenseMonitor: NativeLicenseMonitor
    private var mlKitStarted = false
    private var licenseOpening = false
    private val orderLock = Mutex()
    /**
     * Bumped on the main thread in refreshOrderReceiver and compared on an IO thread, hence
     * volatile.
     */
    @Volatile private var orderGeneration = 0L
    private val consentedServices by lazy { NativeServiceStartup(::startConsentedServices) }
    /**
     * The failure detail is hidden behind a fixed message; it is null while there is no failure.
     */
    val consentedServicesError: String?
        get() = consentedServices.failure?.let { "应用初始化失败，请重试" }

    private val consentStore by lazy { NativeConsentStore(this) }
    /**
     * Set just before the process is killed during consent withdrawal.
     */
    val isShuttingDown = AtomicBoolean(false)

    override val hasUserConsent: Boolean
        get() = consentStore.hasAccepted

    // Licensing is only reachable after explicit consent.
    override val nativeAccess by lazy {
        // Because this is lazy, a throw here caches nothing, so the next access after consent runs
        // the initializer again.
        check(hasUserConsent) { "请先阅读并同意用户协议与隐私政策" }
        // Missing metadata keys become empty strings, and the base URL is trimmed the same way for
        // the API and the store.
        val metadata = packageManager.getApplicationInfo(
            packageName,
            PackageManager.GET_META_DATA,
        ).metaData
        NativeLicenseController(
            api = NativeLicenseHttpApi(
                metadata.getString("app.talsaria.mobile.LICENSE_BASE_URL").orEmpty().trim(),
                metadata.getString("app.talsaria.mobile.LICENSE_ENVIRONMENT").orEmpty(),
            ),
            store = NativeLicenseStore(
                context = this,
                environment = metadata.getString("app.talsaria.mobile.LICENSE_ENVIRONMENT").orEmpty(),
                baseUrl = metadata.getString("app.talsaria.mobile.LICENSE_BASE_URL").orEmpty().trim(),
            ),
            deviceId = {
                withContext(Dispatchers.IO) {
                    // The device id is computed off the main thread on each call of this lambda.
                    nativeLicenseDeviceId(this@TalsaRiaApplication)
                }
            },
            scope = scope,
            onRevoked = {},
        )
    }

    override fun onCreate() {
        super.onCreate()
        // Installed first so that failures later in startup are still handled.
        NativeAppLog.installCrashHandler(this)
        scope.launch { NativeAppLog.record(this@TalsaRiaApplication, "app_started") }
        // Without consent, only the SDK background gate is set to off; the services start later
        // through enterNativeForeground or ensureNativeConsentServices.
        if (hasUserConsent) tryStartConsentedServices()
        else NativeSdkBackgroundGate.applyConsent(this, false)
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                scope.launch { NativeAppLog.record(this@TalsaRiaApplication, "activity_created ${activity.javaClass.simpleName}") }
                // Clears the guard in openNativeLicense once the license screen exists, so a later
                // request can open it again.
                if (activity is NativeLicenseActivity) licenseOpening = false
            }
            override fun onActivityStarted(activity: Activity) {
                // A protected activity whose services fail to start is sent to the license/consent
                // screen and closed.
                if (hasUserConsent && activity is NativeProtectedActivity &&
                    !enterNativeForeground(activity)
                ) {
                    openNativeConsent(activity)
                    activity.finish()
                }
            }
            override fun onActivityResumed(activity: Activity) {
                // The isReady check keeps the lateinit licenseMonitor from being read before
                // startConsentedServices has run.
                if (hasUserConsent && consentedServices.isReady &&
                    (activity is NativeProtectedActivity || activity is NativeLicenseActivity)
                ) {
                    licenseMonitor.refreshNetwork()
                    nativeAccess.checkLocalState()
                }
            }
            override fun onActivityPaused(activity: Activity) = Unit
            override fun onActivityStopped(activity: Activity) {
                // remove is true only for a tracked activity. With two tracked, the first stop
                // leaves one and nothing changes; the second stop empties the set and turns
                // foreground off.
                if (nativeActivities.remove(activity) && nativeActivities.isEmpty()) nativeAccess.setForeground(false)
                if (hasUserConsent && consentedServices.isReady) scope.launch { refreshOrderReceiver() }
            }
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
            // Removed without touching the foreground flag, which onActivityStopped already
            // handled.
            override fun onActivityDestroyed(activity: Activity) { nativeActivities.remove(activity) }
        })
    }

    /**
     * Runs through NativeServiceStartup, in order: enable the SDK gate, start ML Kit, build the
     * monitor, then collect authorization changes.
     */
    private fun startConsentedServices() {
        check(hasUserConsent) { "请先阅读并同意用户协议与隐私政策" }
        // ML Kit only starts after consent.
        NativeSdkBackgroundGate.applyConsent(this, true)
        // The flag stops a retried startup from initializing ML Kit a second time.
        if (!mlKitStarted) {
            MlKit.initialize(this)
            mlKitStarted = true
        }
        licenseMonitor = NativeLicenseMonitor(
            this,
            nativeAccess,
            packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA)
                .metaData.getString("app.talsaria.mobile.LICENSE_ENVIRONMENT") == "production",
        )
        // Each authorization change re-decides whether the order receiver runs.
        scope.launch { nativeAccess.authorized.collect { refreshOrderReceiver() } }
    }

    fun tryStartConsentedServices(): Boolean {
        check(hasUserConsent) { "请先阅读并同意用户协议与隐私政策" }
        // Returns whether the consented services are ready, with repeat calls delegated to
        // NativeServiceStartup.
        return consentedServices.start()
    }

    // The first visit of an activity marks the app as being in the foreground.
    fun enterNativeForeground(activity: Activity): Boolean {
        if (!hasUserConsent || !tryStartConsentedServices()) return false
        // add is false for an activity already tracked, so the refresh and foreground work run
        // once per visit until it is stopped or destroyed.
        if (nativeActivities.add(activity)) {
            licenseMonitor.refreshNetwork()
            nativeAccess.setForeground(true)
            nativeAccess.checkLocalState()
            scope.launch { refreshOrderReceiver() }
        }
        return true
    }

    override fun ensureNativeConsentServices(activity: Activity): Boolean {
        // On failure the user is sent to the consent screen and the caller gets false.
        if (hasUserConsent && tryStartConsentedServices()) return true
        openNativeConsent(activity)
        return false
    }
    suspend fun refreshOrderReceiver(): Map<String, Any?> =
        withContext(Dispatchers.Main.immediate) {
            // If call A takes 1 and call B takes 2 before A gets the lock, A sees 1 ≠ 2 and skips
            // start/stop, leaving B's decision in force.
            val generation = ++orderGeneration
            // Decided on the main thread; the generation check drops decisions that became stale.
            val shouldRun = hasUserConsent && nativeAccess.isAuthorized() && nativeActivities.isNotEmpty()
            withContext(Dispatchers.IO) {
                orderLock.withLock {
                    if (generation == orderGeneration) {
                        if (shouldRun) OrderInfoReceiverRuntime.start(this@TalsaRiaApplication)
                        else OrderInfoReceiverRuntime.stop()
                    }
                    // Status is returned whether or not this call applied its decision.
                    OrderInfoReceiverRuntime.status()
                }
            }
        }

    override fun openNativeLicense(activity: Activity) {
        // licenseOpening blocks duplicate launches until the license activity is created.
        if (activity is NativeLicenseActivity || licenseOpening) return
        licenseOpening = true
        activity.startActivity(
            Intent(activity, NativeLicenseActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP),
        )
    }
    /**
     * Consent and licensing share one screen.
     */
    override fun openNativeConsent(activity: Activity) = openNativeLicense(activity)

    override fun openNativeAgreement(activity: Activity, agreement: NativeAgreement) {
        activity.startActivity(
            Intent(activity, NativeAgreementActivity::class.java)
                .putExtra("native_agreement", agreement.name),
        )
    }

    override fun openNativeConsentWithdrawal(activity: Activity) {
        activity.startActivity(
            Intent(activity, NativeConsentWithdrawalActivity::class.java),
        )
    }

    /**
     * NonCancellable lets revocation and shutdown finish even if the caller's coroutine is
     * cancelled.
     */
    suspend fun withdrawNativeConsentAndExit(activity: Activity) = withContext(NonCancellable) {
        // tryAcquire gives null while a recording holds the gate, and withdrawal then fails with
        // an error.
        val runtimeLock = NativeRecordingRuntimeGate.tryAcquire()
            ?: error("请先退出录像工作台，待录像保存完成后再撤回同意")
        try {
            // The recording gate stays held so no recording can start while consent is revoked.
            withContext(Dispatchers.IO) { consentStore.revoke() }
        } catch (e: Exception) {
            // If revoking fails, the gate is released and the error is rethrown, so the app keeps
            // running with consent unchanged.
            runtimeLock.close()
            throw e
        }
        isShuttingDown.set(true)
        try {
            NativeSdkBackgroundGate.applyConsent(this@TalsaRiaApplication, false)
            activity.finishAffinity()
        } finally {
            // The process ends even if finishing the activities fails.
            Process.killProcess(Process.myPid())
        }
    }

    override fun barcodeSearchIntent(activity: Activity): Intent =
        Intent(activity, NativeBarcodeSearchActivity::class.java)

    override fun backupPairingScanIntent(activity: Activity): Intent =
        Intent(activity, NativeBarcodeSearchActivity::class.java)
            .putExtra("backup_pairing_scan", true)

    override suspend fun deleteLocalRecording(recordingId: String) {
        // A new helper is built for each deletion.
        NativeLocalRecordingDeletion(this).delete(recordingId)
    }

    override suspend fun editLocalRecording(
        recordingId: String, trackingNumber: String, operationMode: String, remark: String,
    ) {
        // A new helper is built for each edit, with all fields passed on together.
        NativeLocalRecordingEditing(this).save(recordingId, trackingNumber, operationMode, remark)
    }

    override fun onTerminate() {
        // Without ready services the monitor is unassigned, and touching nativeAccess would create
        // the controller just to close it.
        if (consentedServices.isReady) {
            licenseMonitor.close()
            nativeAccess.close()
        }
        scope.cancel()
        super.onTerminate()
    }
}
