/*
 * Sends a license check or activation as a JSON POST to an endpoint built from the base URL,
 * environment and activate flag, and turns the reply into a LicenseDecision. The request runs on
 * the IO dispatcher, while a watcher coroutine in the same scope waits for cancellation and then
 * disconnects the connection so that blocking I/O ends. The reply is read in chunks up to 64 KiB
 * and parsed. It is accepted only when the body's server time agrees with the HTTP Date header,
 * and accepted decisions are stamped with elapsed-realtime marks. The watcher is cancelled and
 * joined in a finally block when the call ends.
 */
package app.talsaria.mobile.license

import android.os.SystemClock
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal class NativeLicenseHttpApi(
    private val baseUrl: String,
    private val environment: String
) : NativeLicenseApi {
    override suspend fun request(
        code: String?,
        deviceId: String,
        activate: Boolean
    ): LicenseDecision = coroutineScope {
        val normalizedCode = normalizeLicenseCode(code.orEmpty())
        // The trimmed device id must have 1 to 128 characters; a blank or longer id throws
        // IllegalArgumentException before any connection is opened.
        require(deviceId.trim().isNotEmpty() && deviceId.trim().length <= 128) { "设备编号无效" }
        val endpoint = licenseEndpoint(baseUrl, environment, activate)
        val connection = URL(endpoint).openConnection() as HttpURLConnection
        // UNDISPATCHED makes the watcher reach awaitCancellation before launch returns, so even an
        // immediate cancellation runs its finally and disconnects, unblocking a connect or read on
        // the IO thread.
        val cancellationWatcher = launch(Dispatchers.IO, start = CoroutineStart.UNDISPATCHED) {
            try {
                awaitCancellation()
            } finally {
                connection.disconnect()
            }
        }
        try {
            withContext(Dispatchers.IO) {
                try {
                    connection.apply {
                        connectTimeout = 10_000
                        readTimeout = 10_000
                        // Redirects are not followed, so a 3xx status falls into the non-2xx
                        // branch below.
                        instanceFollowRedirects = false
                        useCaches = false
                        requestMethod = "POST"
                        doOutput = true
                        setRequestProperty("Content-Type", "application/json")
                        setRequestProperty("Accept", "application/json")
                        setRequestProperty("Cache-Control", "no-cache, no-store")
                    }
                    val requestBody = JSONObject()
                        .put("licenseCode", normalizedCode)
                        .put("deviceId", deviceId.trim())
                        .put("protocolVersion", 2)
                        .toString()
                    val body = requestBody.toByteArray(Charsets.UTF_8)
                    // The fixed length is the UTF-8 byte count of the body, not its character
                    // count.
                    connection.setFixedLengthStreamingMode(body.size)
                    // This mark is taken just before the body is written, so it precedes the
                    // server's handling of the request.
                    val requestElapsedMillis = SystemClock.elapsedRealtime()
                    connection.outputStream.use { it.write(body) }
                    val code = connection.responseCode
                    // HttpURLConnection.getDate returns 0 when the Date header is missing or
                    // unparsable; takeIf turns that into null.
                    val responseDateMillis = connection.date.takeIf { it > 0 }
                    if (code !in 200..299) return@withContext LicenseDecision(
                        false,
                        "授权服务响应异常（HTTP $code），请稍后重试"
                    )
                    val stream = connection.inputStream
                    val text = stream.use { input ->
                        val output = ByteArrayOutputStream()
                        val buffer = ByteArray(8_192)
                        while (true) {
                            // Checking between chunks lets a slow stream stop promptly on
                            // cancellation.
                            coroutineContext.ensureActive()
                            val count = input.read(buffer)
                            if (count < 0) break
                            // The size check runs before the write: 60,000 bytes already buffered
                            // plus a full 8,192-byte chunk gives 68,192 and fails.
                            require(output.size() + count <= 65_536) { "授权服务返回的数据过大" }
                            output.write(buffer, 0, count)
                        }
                        output.toString("UTF-8")
                    }
                    val receivedElapsedMillis = SystemClock.elapsedRealtime()
                    val decision = parseLicenseDecision(text)
                    val serverTimeMillis = decision.serverTimeMillis
                    // A response without a Date header is rejected below.
                    if (responseDateMillis != null) {
                        // A body without a server time is accepted as is, with only the two timing
                        // marks added.
                        if (serverTimeMillis == null) return@withContext decision.copy(
                            receivedElapsedRealtimeMillis = receivedElapsedMillis,
                            requestStartedElapsedRealtimeMillis = requestElapsedMillis
                        )
                        // The body time must lie 0 to 999 ms at or after the Date header, which
                        // has one-second resolution. For example, a header of 5,000,000 and a body
                        // of 5,000,450 differ by 450 and pass, while 4,999,999 gives -1 and is
                        // rejected.
                        if (serverTimeMillis - responseDateMillis in 0..<1_000) {
                            return@withContext decision.copy(
                                receivedElapsedRealtimeMillis = receivedElapsedMillis,
                                requestStartedElapsedRealtimeMillis = requestElapsedMillis
                            )
                        }
                    }
                    // This is reached when the Date header is missing or the two times disagree.
                    LicenseDecision(false, "授权服务时间响应异常，请联系管理员后重试")
                } catch (e: Exception) {
                    // Report cancellation rather than the I/O error caused by the disconnect.
                    coroutineContext.ensureActive()
                    throw e
                }
            }
        } finally {
            // NonCancellable lets the join complete even when the caller is already cancelled;
            // cancelling the watcher runs its finally, which disconnects.
            withContext(NonCancellable) { cancellationWatcher.cancelAndJoin() }
        }
    }

}
