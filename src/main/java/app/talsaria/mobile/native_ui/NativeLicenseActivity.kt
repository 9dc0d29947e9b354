/*
 * Decides whether the user may reach the home screen, based on stored consent and license
 * verification, and shows either a branded startup surface or the license panel. onCreate reads
 * consent and can keep a brand screen up until the first frame is drawn. After that,
 * enterForegroundIfConsented runs from the draw hook or from onStart and installs the
 * application's controller. activate saves consent, enters the foreground, verifies, and submits
 * the code in a coroutine. Once the controller's phase reaches AUTHORIZED, the composition opens
 * the home activity and finishes this one.
 */
package app.talsaria.mobile.native_ui

import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.ViewTreeObserver
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.lifecycleScope
import app.talsaria.mobile.TalsaRiaApplication
import app.talsaria.mobile.access.NativeAgreement
import app.talsaria.mobile.license.LicensePhase
import app.talsaria.mobile.license.NativeLicenseController
import app.talsaria.mobile.license.NativeLicensePanel
import app.talsaria.mobile.license.NativeLicenseState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

open class NativeLicenseActivity : ComponentActivity() {
  /**
   * Subclasses set this to true to keep the brand screen until the first draw and to use the
   * startup window setup instead of light edge-to-edge bars.
   */
  protected open val showBrandOnLaunch = false

  /**
   * Stays null until foreground entry succeeds; while it is null the UI uses an
   * ACTIVATION_REQUIRED default state and the retry and change-code callbacks do nothing.
   */
  private var access by mutableStateOf<NativeLicenseController?>(null)
  private var consentSaved by mutableStateOf(false)
  /**
   * True while an activate coroutine is running; it blocks repeat calls to activate and is shown
   * by the panel as pending.
   */
  private var preparing by mutableStateOf(false)
  private var error by mutableStateOf<String?>(null)
  private var startupHelp by mutableStateOf(false)

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      splashScreen.setOnExitAnimationListener { view -> view.remove() }
    }
    val app = application as TalsaRiaApplication
    consentSaved = app.hasUserConsent
    // Must be set before onStart runs, because onStart skips foreground entry while this flag is
    // true.
    launchBrandVisible = showBrandOnLaunch
    val lightBar = Color.rgb(247, 248, 250)
    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
    if (showBrandOnLaunch) {
      configureNativeStartupWindow(this)
    } else {
      enableEdgeToEdge(
        statusBarStyle = SystemBarStyle.light(lightBar, lightBar),
        navigationBarStyle = SystemBarStyle.light(lightBar, lightBar),
      )
    }
    if (showBrandOnLaunch) {
      val decor = window.decorView
      val observer = decor.viewTreeObserver
      // One-shot draw hook: the first onDraw posts a task instead of acting during the draw pass,
      // and that task hides the brand and, if the activity is at least STARTED, performs the
      // foreground entry that onStart skipped.
      observer.addOnDrawListener(
        object : ViewTreeObserver.OnDrawListener {
          private var posted = false

          override fun onDraw() {
            // onDraw can fire again before the posted task runs; this flag keeps a single task
            // queued.
            if (posted) return
            posted = true
            decor.post {
              // Removing a listener from a dead observer throws, so removal is attempted only
              // while it is alive.
              if (observer.isAlive) {
                observer.removeOnDrawListener(this)
              }
              if (!isFinishing && !isDestroyed) {
                launchBrandVisible = false
                if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                  enterForegroundIfConsented()
                }
              }
            }
          }
        },
      )
    }
    setContent {
      val controller = access
      val state =
        controller?.state?.collectAsStateWithLifecycle()?.value
          ?: NativeLicenseState(LicensePhase.ACTIVATION_REQUIRED)
      // Example: with consent saved, a controller set and phase VERIFYING, the startup screen
      // shows; with phase ACTIVATION_REQUIRED, the panel shows. Without consent or a controller,
      // only the brand flag selects the startup screen.
      val protectedStartupSurface =
        launchBrandVisible ||
          (
            consentSaved &&
              controller != null &&
              state.phase in setOf(
                LicensePhase.LOADING,
                LicensePhase.VERIFYING,
                LicensePhase.BLOCKED,
                LicensePhase.AUTHORIZED,
              )
            )
      // Runs after every successful composition, so the system bar style follows whichever surface
      // was just chosen.
      SideEffect {
        if (protectedStartupSurface) {
          configureNativeStartupWindow(this@NativeLicenseActivity)
        } else {
          enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.light(lightBar, lightBar),
            navigationBarStyle = SystemBarStyle.light(lightBar, lightBar),
          )
        }
      }
      if (protectedStartupSurface) {
        NativeStartupScreen(
          message = if (state.phase == LicensePhase.BLOCKED) state.message ?: "暂时无法完成验证，请稍后重试" else null,
          onRetry = { controller?.retry() },
          onSecondary = { controller?.changeCode() },
          onPrivacy = { startupHelp = true },
        )
        if (state.phase == LicensePhase.AUTHORIZED) {
          OpenHomeAfterAuthorization()
        }
      } else {
        NativeLicensePanel(
          state = state,
          isActivated = consentSaved,
          isPending = preparing,
          code = error,
          onActivate = ::activate,
          onRetry = { controller?.retry() },
          onChangeCode = { controller?.changeCode() },
          onBack = { finish() },
          onPrivacyPolicy = { app.openNativeAgreement(this, NativeAgreement.PRIVACY_POLICY) },
          onUserAgreement = { app.openNativeAgreement(this, NativeAgreement.USER_AGREEMENT) },
          onWithdrawConsent = { app.openNativeConsentWithdrawal(this) },
        ) {
          OpenHomeAfterAuthorization()
        }
      }
      if (startupHelp) {
        MaterialTheme {
          AlertDialog(
            onDismissRequest = { startupHelp = false },
            confirmButton = { TextButton(onClick = { startupHelp = false }) { Text("我知道了") } },
            title = { Text("启动排查") },
            text = {
              Column {
                Text("请检查网络连接和手机时间，确认激活码有效；仍无法验证时，请联系管理员")
                TextButton(onClick = { app.openNativeAgreement(this@NativeLicenseActivity, NativeAgreement.PRIVACY_POLICY) }) { Text("隐私政策") }
                TextButton(onClick = { app.openNativeAgreement(this@NativeLicenseActivity, NativeAgreement.USER_AGREEMENT) }) { Text("用户协议") }
                TextButton(onClick = { app.openNativeConsentWithdrawal(this@NativeLicenseActivity) }) { Text("撤回授权") }
              }
            },
          )
        }
      }
    }
  }

  @Composable
  private fun OpenHomeAfterAuthorization() {
    // Keyed on Unit, so it starts once each time it enters composition; CLEAR_TOP with SINGLE_TOP
    // reuses an existing home instance, and overridePendingTransition(0, 0) drops the exit
    // animation after finish.
    LaunchedEffect(Unit) {
      startActivity(
        Intent(this@NativeLicenseActivity, NativeHomeActivity::class.java)
          .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP),
      )
      finish()
      overridePendingTransition(0, 0)
    }
  }

  override fun onStart() {
    super.onStart()
    // While the brand is visible, the draw hook makes this call instead.
    if (!launchBrandVisible) enterForegroundIfConsented()
  }

  /**
   * Rereads consent on every call; without consent it returns early and leaves access and error
   * unchanged. On success it takes the application's controller and clears the error; on failure
   * it shows the application's error text.
   */
  fun enterForegroundIfConsented() {
    val app = application as TalsaRiaApplication
    consentSaved = app.hasUserConsent
    if (!consentSaved) return
    if (app.enterNativeForeground(this)) {
      access = app.nativeAccess
      error = null
    } else {
      error = app.consentedServicesError
    }
  }

  fun activate(code: String, agreed: Boolean) {
    val app = application as TalsaRiaApplication
    // Ignored while a run is in progress, or when consent is neither stored nor being given in
    // this call.
    if (preparing || (!app.hasUserConsent && !agreed)) return
    preparing = true
    error = null
    lifecycleScope.launch {
      try {
        val ready =
          prepareNativeActivationConsent(this@NativeLicenseActivity, agreed) {
            consentSaved = app.hasUserConsent
            lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED) &&
              app.enterNativeForeground(this@NativeLicenseActivity)
          }
        if (!ready) {
          error = app.consentedServicesError
          return@launch
        }
        val controller = app.nativeAccess
        access = controller
        // Verification comes first, and activation follows only if the phase is still
        // ACTIVATION_REQUIRED and the activity is started, so an already valid license is not
        // activated again.
        controller.verifyBeforeEntry()
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED) &&
          controller.state.value.phase == LicensePhase.ACTIVATION_REQUIRED
        ) {
          controller.activate(code)
        }
      } catch (cause: CancellationException) {
        // Rethrown so coroutine cancellation propagates instead of being replaced by the generic
        // error message.
        throw cause
      } catch (e: Exception) {
        error = "无法完成协议确认或初始化，请重试"
      } finally {
        // Runs on every outcome, including the early return and cancellation, so the pending flag
        // cannot stay set.
        consentSaved = app.hasUserConsent
        preparing = false
      }
    }
  }

    /**
     * Held as Compose state so that clearing it in the draw hook recomposes away from the brand
     * screen.
     */
    private var launchBrandVisible by mutableStateOf(false)
}
