/*
 * Sends one JSON request over HTTP and returns the status code together with the parsed JSON
 * response. The request runs on the IO dispatcher. A sibling coroutine waits for cancellation, so
 * cancelling the caller disconnects the connection and unblocks the blocking read or write. When a
 * credential is given, BackupRequestAuthentication signs the request using the URL, method, device
 * id and the exact body bytes before those bytes are written. The monitor is always cancelled and
 * joined afterwards, which disconnects the connection on success too.
 */
package app.talsaria.mobile

import app.talsaria.mobile.domain.model.NativeBackupException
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

/**
 * The open factory defaults to URL.openConnection cast to HttpURLConnection; passing another one
 * changes how connections are created.
 */
internal class NativeBackupHttpClient(
    private val open: (String) -> HttpURLConnection = { URL(it).openConnection() as HttpURLConnection },
) {
    suspend fun request(
        baseUrl: String,
        path: String,
        body: JSONObject? = null,
        credential: String? = null,
        deviceId: String = "",
        timeout: Int = 8_000,
    ): Pair<Int, JSONObject> = coroutineScope {
        val url = baseUrl + path
        val connection = open(url)
        // UNDISPATCHED runs the monitor at once up to awaitCancellation, so its finally block is
        // in place before any I/O starts.
        val cancellationMonitor = launch(Dispatchers.IO, CoroutineStart.UNDISPATCHED) {
            try {
                awaitCancellation()
            } finally {
                // Disconnects the connection once the monitor is cancelled.
                connection.disconnect()
            }
        }
        try {
            withContext(Dispatchers.IO) {
                try {
                    connection.connectTimeout = 5_000
                    connection.readTimeout = timeout
                    connection.instanceFollowRedirects = false
                    connection.useCaches = false
                    connection.requestMethod = if (body == null) "GET" else "POST"
                    // A GET signs an empty byte array, so authentication gets a body even when
                    // there is none.
                    val bodyBytes = body?.toString()?.toByteArray(Charsets.UTF_8) ?: ByteArray(0)
                    if (credential != null) {
                        BackupRequestAuthentication.apply(
                            connection,
                            url,
                            connection.requestMethod,
                            BackupRequestAuthentication.parse(credential),
                            deviceId,
                            bodyBytes,
                        )
                    }
                    if (body != null) {
                        connection.doOutput = true
                        connection.setRequestProperty("Content-Type", "application/json")
                        // Fixed-length mode makes the sent length match the signed byte count
                        // exactly.
                        connection.setFixedLengthStreamingMode(bodyBytes.size)
                        connection.outputStream.use { it.write(bodyBytes) }
                    }
                    val status = connection.responseCode
                    // Non-2xx responses read errorStream, which may be null; null or blank text
                    // yields an empty JSONObject.
                    val stream = if (status in 200..299) connection.inputStream else connection.errorStream
                    val text = stream?.use { input ->
                        val out = ByteArrayOutputStream()
                        val buffer = ByteArray(8192)
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            // The body is capped at 1,048,576 bytes: with 1,048,000 already
                            // buffered, an 8,192-byte read gives 1,056,192 and throws before
                            // anything is written.
                            if (out.size() + read > 1_048_576) {
                                throw NativeBackupException("response_too_large", "电脑响应数据过大")
                            }
                            out.write(buffer, 0, read)
                        }
                        out.toString("UTF-8")
                    }
                    status to if (text.isNullOrBlank()) JSONObject() else JSONObject(text)
                } catch (exception: Exception) {
                    // If the error came from a cancellation-triggered disconnect, this rethrows
                    // CancellationException instead of the I/O error.
                    ensureActive()
                    throw exception
                }
            }
        } finally {
            // NonCancellable lets the cleanup finish even when the surrounding scope is already
            // cancelled.
            withContext(NonCancellable) { cancellationMonitor.cancelAndJoin() }
        }
    }
}
