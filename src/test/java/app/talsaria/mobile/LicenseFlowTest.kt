/*
 * Tests MainActivity's launch and licence activation against a Python licence server started
 * before each test and stopped after it. The app reaches that server through a base URL written
 * into its package metadata, and freshDevice runs before each test. Tests launch MainActivity by
 * dispatching the first draw by hand, then wait for texts while letting background work finish.
 * They check the stored consent, the server's stderr log and the app's own log. Further tests
 * cover the bundled agreement WebView and a consent withdrawal refused while the recording gate is
 * held.
 */
package app.talsaria.mobile

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.talsaria.mobile.access.NativeConsentStore
import app.talsaria.mobile.native_ui.NativeAgreementActivity
import app.talsaria.mobile.native_ui.NativeConsentWithdrawalActivity
import app.talsaria.mobile.native_ui.NativeRecordingRuntimeGate
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class LicenseFlowTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app: TalsaRiaApplication = ApplicationProvider.getApplicationContext()
    private lateinit var standIn: Process
    /**
     * Receives the server's stderr. The tests read it to see which requests arrived, and an empty
     * log means nothing was sent.
     */
    private val standInLog = File.createTempFile("license-stand-in", ".log")

    /** The licence stand-in of stubs/ on a free loopback port, read by the app from its manifest setting. */
    @Before
    fun startStandIn() {
        // Port 0 gets a free port. The first stdout line must end in :port, which
        // substringAfterLast extracts.
        standIn = ProcessBuilder("python3", "stubs/license-server/license_server.py", "0")
            .redirectError(standInLog).start()
        val port = standIn.inputStream.bufferedReader().readLine().substringAfterLast(':')
        // Overrides the licence base URL in the package's manifest metadata, so the app talks to
        // the local server.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData
            .putString("app.talsaria.mobile.LICENSE_BASE_URL", "http://127.0.0.1:$port")
        TestAccess.freshDevice(app)
    }

    @After
    fun stopStandIn() {
        // Waits after destroy, so the server is gone before the next test starts its own.
        standIn.destroy()
        standIn.waitFor()
    }

    /** Lets the app's I/O threads finish and runs what they hand back to the main thread. */
    private fun waitForText(text: String) {
        // Fails with IllegalStateException naming the text after 30 s. Substring matching lets a
        // longer message count as a match.
        val end = System.currentTimeMillis() + 30_000
        while (compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isEmpty()) {
            check(System.currentTimeMillis() < end) { "\"$text\" never shown" }
            Thread.sleep(20)
            compose.waitForIdle()
        }
    }

    /**
     * Launches MainActivity on its brand screen. Robolectric draws no frames, so the platform's
     * first-frame callback (which hands over to the licence panel) is dispatched by hand.
     */
    private fun launchMain(): ActivityScenario<MainActivity> =
        ActivityScenario.launch(MainActivity::class.java).also { scenario ->
            compose.onNodeWithText(app.getString(R.string.launch_tagline)).assertExists()
            scenario.onActivity { it.window.decorView.viewTreeObserver.dispatchOnDraw() }
        }

    /**
     * Waits for the activation panel, then ticks the single toggleable node if consent is wanted,
     * types the code unless it is empty, and submits through the IME action. onNode fails if more
     * than one node matches.
     */
    private fun enterCode(code: String, consent: Boolean) {
        waitForText("此设备需要完成在线激活")
        if (consent) compose.onNode(isToggleable()).performClick()
        val field = compose.onNode(hasSetTextAction())
        if (code.isNotEmpty()) field.performTextInput(code)
        field.performImeAction()
        compose.waitForIdle()
    }

    @Test
    fun launchShowsTheBrandThenTheLicencePanelAndLogsTheStart() {
        launchMain().use {
            waitForText("此设备需要完成在线激活")
            compose.onNodeWithText(app.getString(R.string.launch_tagline)).assertDoesNotExist()
        }
        val log = File(app.filesDir, "native-logs/current.log").readText()
        assertTrue(log, "app_started" in log && "activity_created MainActivity" in log)
    }

    @Test
    fun activationWithoutConsentOrWithoutCodeIsRefusedByTheApp() {
        launchMain().use {
            enterCode("AB1", consent = false)
            compose.onNodeWithText("请阅读并勾选下方协议后继续", substring = true).assertExists()
            assertFalse(NativeConsentStore(app).hasAccepted)
        }
        launchMain().use {
            enterCode("", consent = true)
            waitForText("请输入 1 至 64 个字符的激活码")
            assertTrue(NativeConsentStore(app).hasAccepted)
        }
        assertEquals("", standInLog.readText())
    }

    @Test
    fun consentedActivationGoesToTheStandInAndShowsItsRefusal() {
        launchMain().use {
            enterCode("ab1", consent = true)
            waitForText("注册码不存在，请检查激活码")
        }
        assertTrue(standInLog.readText(), "POST /api/license/activate code='AB1'" in standInLog.readText())
        assertFalse(app.nativeAccess.isAuthorized())
    }

    @Test
    fun agreementLinkOpensTheBundledAgreement() {
        // Robolectric records the started intent without launching it, so the intent is taken from
        // the shadow and launched explicitly below.
        val opened = launchMain().use { scenario ->
            waitForText("此设备需要完成在线激活")
            compose.onNodeWithText("《用户协议》").performClick()
            var next: Intent? = null
            scenario.onActivity { next = shadowOf(it).nextStartedActivity }
            next!!
        }
        assertEquals(NativeAgreementActivity::class.java.name, opened.component?.className)
        ActivityScenario.launch<NativeAgreementActivity>(opened).use { scenario ->
            compose.onNodeWithText("用户协议").assertExists()
            scenario.onActivity { activity ->
                val web = activity.window.decorView.webViews().single()
                val url = shadowOf(web).lastLoadedUrl
                assertEquals("https://appassets.androidplatform.net/legal/user-agreement.html", url)
                // The page loads from the appassets address and is served through the client's
                // request interception; the check looks for the bundled page's title.
                val page = shadowOf(web).webViewClient.shouldInterceptRequest(web, request(url))!!.data.reader().readText()
                assertTrue(page, "<title>用户协议</title>" in page)
                // A request outside that address still gets a response, but with an empty body.
                val other = shadowOf(web).webViewClient.shouldInterceptRequest(web, request("https://example.com/x"))!!
                assertEquals(0, other.data.available())
            }
        }
    }

    /**
     * Depth-first walk that collects every WebView under this view. Views that are neither
     * WebViews nor groups add nothing.
     */
    private fun View.webViews(): List<WebView> =
        if (this is WebView) listOf(this)
        else (this as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { group.getChildAt(it).webViews() } }.orEmpty()

    /**
     * A minimal main-frame GET with no headers, enough to call shouldInterceptRequest.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = android.net.Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun withdrawalAsksForConfirmationAndIsRefusedWhileARecordingRuns() {
        NativeConsentStore(app).accept()
        // Confirming while the recording gate is held refuses; a real withdrawal would keep the
        // (process-wide) gate held until the process dies, so it is not run here.
        val recording = NativeRecordingRuntimeGate.tryAcquire()!!
        try {
            ActivityScenario.launch(NativeConsentWithdrawalActivity::class.java).use {
                compose.onNodeWithText("撤回同意并退出").performClick()
                compose.onNodeWithText("确认撤回同意？").assertExists()
                compose.onNodeWithText("取消").performClick()
                compose.onNodeWithText("确认撤回同意？").assertDoesNotExist()
                compose.onNodeWithText("撤回同意并退出").performClick()
                compose.onNodeWithText("确认撤回").performClick()
                waitForText("请先退出录像工作台，待录像保存完成后再撤回同意")
            }
        } finally {
            // Released in finally, so a failed assertion cannot leave the process-wide gate held
            // for later tests.
            recording.close()
        }
        assertTrue(NativeConsentStore(app).hasAccepted)
        assertFalse(app.isShuttingDown.get())
    }
}
