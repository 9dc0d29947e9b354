/*
 * Tests the licence rules in four layers: parseLicenseDecision turning a JSON envelope into a
 * LicenseDecision, licenseEndpoint choosing the verify or activate URL, NativeLicenseHttpApi doing
 * one real HTTP exchange, and NativeLicenseController moving between phases. The answer helper
 * builds every envelope with protocol version 2 and the fixed server time now, and callers splice
 * in the data members they need. The HTTP test runs a one-shot loopback server on a worker thread
 * while the client request blocks the test thread, then compares both the decision and the request
 * the server saw.
 */
package app.talsaria.mobile.license

import java.net.InetAddress
import java.net.ServerSocket
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LicenseRulesTest {
    /**
     * The value has 123 milliseconds past a whole second, so rounding it down for a Date header
     * changes it: 1_800_000_000_123 becomes 1_800_000_000_000.
     */
    private val now = 1_800_000_000_123L

    /**
     * The data fragment is spliced in raw, so it must be comma-separated JSON members without
     * braces, and it always follows serverTimeMillis.
     */
    private fun answer(data: String, code: Int = 200, message: String = "success") =
        """{"code":$code,"message":"$message","data":{"protocolVersion":2,"serverTimeMillis":$now,$data}}"""

    /**
     * The expiry must be present as an explicit null; the check on the next test's fragment
     * without it shows the parser refuses the licence with LICENSE_STATE_INVALID.
     */
    private val permanent = """"authorized":true,"validityType":"PERMANENT","validityStatus":"VALID","expiresAtMillis":null"""

    @Test
    fun authorisesOnlyAWellFormedCurrentAnswer() {
        val ok = parseLicenseDecision(answer(permanent))
        assertTrue(ok.authorized)
        assertEquals(LicenseValidityType.PERMANENT, ok.validityType)
        // Input that is not JSON compares equal to a decision built from only the authorised flag
        // and a message.
        assertEquals(LicenseDecision(false, "授权服务返回了无法识别的数据"), parseLicenseDecision("<html>"))
        assertFalse(parseLicenseDecision("""{"code":200,"message":"success"}""").authorized)
        // Any protocol version other than 2 is refused even when the rest of the answer
        // authorises.
        assertFalse(parseLicenseDecision(answer(permanent).replace(""""protocolVersion":2""", """"protocolVersion":1""")).authorized)
        // Replacing every occurrence of now turns the server time into 12; that decision carries a
        // message about a missing valid time.
        assertEquals(
            "授权服务未提供有效时间，请联系管理员后重试",
            parseLicenseDecision(answer(permanent).replace("$now", "12")).message,
        )
        // A business code other than 200, and a permanent licence without an explicit null expiry.
        assertFalse(parseLicenseDecision(answer(permanent, code = 500)).authorized)
        // substringBefore cuts the fragment at its expiry member, so the data ends after
        // validityStatus.
        assertEquals("LICENSE_STATE_INVALID", parseLicenseDecision(answer(permanent.substringBefore(""","expires"""))).reason)
        // An expiry equal to the server time already counts as expired, even with authorized true
        // and status VALID.
        val expired = parseLicenseDecision(
            answer(""""authorized":true,"validityType":"THREE_DAYS","validityStatus":"VALID","expiresAtMillis":$now"""),
        )
        assertFalse(expired.authorized)
        assertEquals("LICENSE_EXPIRED", expired.reason)
    }

    @Test
    fun mapsRefusalReasonsToTheirMessages() {
        // The message argument sets the envelope's own message, which the MAINTENANCE case below
        // uses.
        fun refused(reason: String, message: String = "success") =
            parseLicenseDecision(answer(""""authorized":false,"reason":"$reason"""", message = message)).message
        assertEquals("注册码不存在，请检查激活码", refused("LICENSE_NOT_FOUND"))
        assertEquals("注册码已绑定其他设备", refused("DEVICE_MISMATCH"))
        assertEquals("注册码未激活或已解绑，请主动绑定", refused("NOT_ACTIVATED"))
        assertEquals("当前版本不支持此激活码，请升级 APP", refused("CLIENT_UPGRADE_REQUIRED"))
        // For MAINTENANCE the envelope's message is used trimmed ("服务维护中 " gives "服务维护中"); with
        // only "success" the next line shows the fallback to LICENSE_EXPIRED_MESSAGE.
        assertEquals("服务维护中", refused("MAINTENANCE", "服务维护中 "))
        assertEquals(LICENSE_EXPIRED_MESSAGE, refused("MAINTENANCE"))
    }

    @Test
    fun endpointNeedsAKnownEnvironmentAndHttpsInProduction() {
        // Development accepts plain http; the activate flag picks the activate path, otherwise
        // verify.
        assertEquals("http://127.0.0.1:9/api/license/verify", licenseEndpoint("http://127.0.0.1:9", "development", false))
        assertEquals("https://h.example/api/license/activate", licenseEndpoint("https://h.example", "production", true))
        // Production needs https, a URL with user info is rejected, and any environment other than
        // development or production is rejected.
        assertThrows(IllegalArgumentException::class.java) { licenseEndpoint("http://h.example", "production", true) }
        assertThrows(IllegalArgumentException::class.java) { licenseEndpoint("http://u@h.example", "development", true) }
        assertThrows(IllegalArgumentException::class.java) { licenseEndpoint("http://h.example", "staging", true) }
    }

    /** Sends one request through NativeLicenseHttpApi to a one-shot loopback server answering [status] and [dateMillis]. */
    private fun exchange(dateMillis: Long?, status: Int = 200, activate: Boolean = true): Pair<LicenseDecision, String> =
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { server ->
            var seen = ""
            // The body is always a LICENSE_NOT_FOUND refusal, so any other message in a result
            // comes from the header or status checks overriding it.
            val body = answer(""""authorized":false,"reason":"LICENSE_NOT_FOUND"""")
            // The server runs on its own thread because the request below blocks the test thread
            // until the answer arrives.
            val worker = thread {
                server.accept().use { socket ->
                    val input = socket.getInputStream().bufferedReader()
                    val requestLine = input.readLine()
                    var length = 0
                    while (true) {
                        val line = input.readLine()
                        // Headers end at the first empty line; only Content-Length is kept, to
                        // read the body exactly.
                        if (line.isEmpty()) break
                        if (line.startsWith("Content-Length:", ignoreCase = true)) length = line.substringAfter(':').trim().toInt()
                    }
                    val chars = CharArray(length)
                    var read = 0
                    // read may return fewer chars than asked, so it loops until the whole body is
                    // in; the request body is ASCII, so chars match the byte count.
                    while (read < length) read += input.read(chars, read, length - read)
                    // Gives the method, path and body, such as POST /api/license/activate followed
                    // by the JSON.
                    seen = "${requestLine.substringBefore(" HTTP")} ${String(chars)}"
                    // RFC 1123 keeps whole seconds only; a null time sends no Date header at all.
                    val date = dateMillis?.let {
                        "Date: " + DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.ofEpochMilli(it).atZone(ZoneOffset.UTC)) + "\r\n"
                    }.orEmpty()
                    socket.getOutputStream().write(
                        "HTTP/1.1 $status X\r\n${date}Content-Length: ${body.length}\r\nConnection: close\r\n\r\n$body".toByteArray(),
                    )
                }
            }
            val decision = runBlocking {
                // The padded lowercase code checks normalisation: the server sees "AB1".
                NativeLicenseHttpApi("http://127.0.0.1:${server.localPort}", "development").request(" ab1 ", "dev-1", activate)
            }
            // join makes the worker's write to seen visible before it is returned.
            worker.join()
            decision to seen
        }

    @Test
    fun acceptsAnAnswerOnlyWhenTheDateHeaderIsItsServerTimeRoundedDownToTheSecond() {
        val second = now / 1000 * 1000
        val (decision, request) = exchange(second)
        assertEquals("注册码不存在，请检查激活码", decision.message)
        // The decision keeps the body's millisecond time, not the header's rounded one.
        assertEquals(now, decision.serverTimeMillis)
        assertNotNull(decision.receivedElapsedRealtimeMillis)
        assertEquals("""POST /api/license/activate {"licenseCode":"AB1","deviceId":"dev-1","protocolVersion":2}""", request)
        assertTrue(exchange(second, activate = false).second.startsWith("POST /api/license/verify "))
        val timeError = "授权服务时间响应异常，请联系管理员后重试"
        // A Date one second off either way, or none, gives the time error in place of the body's
        // refusal.
        assertEquals(timeError, exchange(second + 1000).first.message)
        assertEquals(timeError, exchange(second - 1000).first.message)
        assertEquals(timeError, exchange(null).first.message)
        // A non-200 HTTP status puts its code into the message.
        assertEquals("授权服务响应异常（HTTP 503），请稍后重试", exchange(second, status = 503).first.message)
    }

    @Test
    fun controllerKeepsActivationOpenOrBlocksByTheRefusalReason() {
        // Each api call takes one queued answer; removeFirst throws on an empty queue, so an
        // unexpected call fails the test.
        val answers = ArrayDeque<LicenseDecision>()
        val calls = mutableListOf<String>()
        var saved: String? = null
        val controller = NativeLicenseController(
            api = object : NativeLicenseApi {
                override suspend fun request(code: String?, deviceId: String, activate: Boolean): LicenseDecision {
                    calls += "$code/$activate"
                    return answers.removeFirst()
                }
            },
            store = object : LicenseCodeStore {
                override suspend fun load(): String? = saved
                override suspend fun save(code: String) { saved = code }
            },
            deviceId = { "dev-1" },
            scope = CoroutineScope(Dispatchers.Unconfined),
            onRevoked = {},
        )
        fun refusal(reason: String) = parseLicenseDecision(answer(""""authorized":false,"reason":"$reason""""))
        controller.setForeground(true)
        // The network is not yet marked available, so activation stops with the offline message
        // and no api call.
        controller.activate("ab1")
        assertEquals("网络已断开，请联网后激活", controller.state.value.message)
        controller.setNetworkAvailable(true)
        // A code that is blank after trimming fails the 1 to 64 character rule locally; calls
        // stays empty.
        controller.activate("  ")
        assertEquals("请输入 1 至 64 个字符的激活码", controller.state.value.message)
        assertTrue(calls.isEmpty())

        answers += refusal("LICENSE_NOT_FOUND")
        controller.activate(" ab1 ")
        assertEquals(LicensePhase.ACTIVATION_REQUIRED, controller.state.value.phase)
        assertEquals("注册码不存在，请检查激活码", controller.state.value.message)
        // An expired licence blocks and keeps its code for a retry; no refusal saves the code.
        answers += refusal("LICENSE_EXPIRED")
        // An expired refusal moves the phase to BLOCKED rather than back to activation.
        controller.activate("ab1")
        assertEquals(LicensePhase.BLOCKED, controller.state.value.phase)
        answers += refusal("NOT_ACTIVATED")
        // retry resends the kept code as a verify, the "AB1/false" entry below.
        controller.retry()
        assertEquals(LicensePhase.ACTIVATION_REQUIRED, controller.state.value.phase)
        assertEquals(listOf("AB1/true", "AB1/true", "AB1/false"), calls)
        assertEquals(null, saved)
        // An authorised answer without the request's timings is refused as well.
        answers += parseLicenseDecision(answer(permanent))
        controller.activate("ab1")
        assertEquals("授权服务未提供有效时间，请联系管理员后重试", controller.state.value.message)
        // A decision built by the parser has no request timings, so the controller stays
        // unauthorised.
        assertFalse(controller.isAuthorized())
    }
}
