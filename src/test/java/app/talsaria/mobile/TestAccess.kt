package app.talsaria.mobile

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.os.SystemClock
import androidx.room.ExperimentalRoomApi
import androidx.room.MultiInstanceInvalidationService
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import app.talsaria.mobile.access.NativeConsentStore
import app.talsaria.mobile.license.LicenseCodeStore
import app.talsaria.mobile.license.LicenseDecision
import app.talsaria.mobile.license.LicenseValidityStatus
import app.talsaria.mobile.license.LicenseValidityType
import app.talsaria.mobile.license.NativeLicenseApi
import app.talsaria.mobile.license.NativeLicenseController
import app.talsaria.mobile.native_db.NativeRecordingDatabase
import com.google.mlkit.common.sdkinternal.MlKitContext
import java.lang.reflect.Modifier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * Test-only way behind the licence check (lives among the tests alone): consent is given, the
 * device is made fresh (see freshDevice), and the application's licence controller is a real
 * NativeLicenseController whose licence service is a test double that answers authorised.
 */
object TestAccess {
    /** Call before the protected activity starts; returns the installed controller. */
    fun authorize(app: TalsaRiaApplication = ApplicationProvider.getApplicationContext()): NativeLicenseController {
        NativeConsentStore(app).accept()
        freshDevice(app)
        // Wall time follows Robolectric's elapsed clock, so tests that advance the clock keep the
        // phone's time in step with the (fake) server's.
        val offset = System.currentTimeMillis() - SystemClock.elapsedRealtime()
        val wallTime = { offset + SystemClock.elapsedRealtime() }
        val controller = NativeLicenseController(
            api = object : NativeLicenseApi {
                override suspend fun request(code: String?, deviceId: String, activate: Boolean) =
                    LicenseDecision(
                        authorized = true,
                        message = "",
                        serverTimeMillis = wallTime(),
                        receivedElapsedRealtimeMillis = SystemClock.elapsedRealtime(),
                        protocolVersion = 2,
                        validityType = LicenseValidityType.PERMANENT,
                        validityStatus = LicenseValidityStatus.VALID,
                        requestStartedElapsedRealtimeMillis = SystemClock.elapsedRealtime(),
                    )
            },
            store = object : LicenseCodeStore {
                override suspend fun load(): String = "TEST-CODE"
                override suspend fun save(code: String) = Unit
            },
            deviceId = { "test-device" },
            scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate),
            onRevoked = {},
            wallTimeMillis = wallTime,
        )
        // TalsaRiaApplication.nativeAccess is `by lazy`; its delegate is replaced by the double.
        TalsaRiaApplication::class.java.getDeclaredField("nativeAccess\$delegate").apply {
            isAccessible = true
            set(app, lazyOf(controller))
        }
        return controller
    }

    /**
     * Robolectric runs every test's Application in one process: ML Kit, which the app initialises
     * once per process, is reset here. The active network then reports Wi-Fi with validated
     * internet (the licence monitor asks for it).
     */
    fun freshDevice(app: TalsaRiaApplication = ApplicationProvider.getApplicationContext()) {
        MlKitContext::class.java.declaredFields
            .single { Modifier.isStatic(it.modifiers) && it.type == MlKitContext::class.java }
            .apply { isAccessible = true }
            .set(null, null)
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
    }

    /** Room binds its invalidation service; Robolectric hands a null binder unless one is given. */
    @OptIn(ExperimentalRoomApi::class)
    fun bindRoomInvalidation(app: TalsaRiaApplication = ApplicationProvider.getApplicationContext()) {
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, MultiInstanceInvalidationService::class.java),
            Robolectric.setupService(MultiInstanceInvalidationService::class.java).onBind(Intent()),
        )
    }

    /**
     * WorkManager (started by the manifest's startup provider in the app) is a process-wide
     * singleton; each test's application gets its own, in Robolectric's process name so it runs work.
     */
    fun freshWorkManager(app: TalsaRiaApplication = ApplicationProvider.getApplicationContext()) {
        WorkManagerImpl::class.java.getDeclaredField("sDefaultInstance").apply { isAccessible = true }.set(null, null)
        WorkManagerImpl.setDelegate(null)
        WorkManager.initialize(app, Configuration.Builder().setDefaultProcessName(Application.getProcessName()).build())
    }

    /**
     * Waits until the screens' background work has released every database lease: its closing
     * must not outlive the test's environment, or it fails the next test.
     */
    fun awaitDatabasesClosed() {
        val open = NativeRecordingDatabase::class.java.getDeclaredField("sharedDatabases")
            .apply { isAccessible = true }.get(null) as Map<*, *>
        val end = System.currentTimeMillis() + 30_000
        while (synchronized(open) { open.isNotEmpty() }) {
            check(System.currentTimeMillis() < end) { "a database lease is still held" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** Outer rule form, for rules that launch the activity (createAndroidComposeRule). */
    fun rule(): TestRule = TestRule { base: Statement, _: Description ->
        object : Statement() {
            override fun evaluate() {
                authorize()
                base.evaluate()
            }
        }
    }
}
