/*
 * Runs a small HTTP listener on a fixed port. start binds the socket and starts one daemon thread,
 * which accepts clients one at a time. handle reads the request line, the headers and a
 * Content-Length body, then replies. receive stores and broadcasts the parsed orders. server, url
 * and errorMessage are only touched under the object's monitor, while context is volatile because
 * the receiver thread reads it. stop closes the socket, which makes accept throw and ends the
 * thread.
 */
package app.talsaria.mobile

import android.content.Context
import java.io.DataInputStream
import java.io.InputStream
import java.net.Inet4Address
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * HTTP server on the phone that the computer sends orders to: POST /orders with a JSON array of
 * orders, each with OrderInfoRecord's keys plus isTest. Orders other than test orders are kept in
 * OrderInfoStore before the listeners hear of them; the reply is {"received": n}.
 */
object OrderInfoReceiverRuntime {
    private const val PORT = 18091
    private val listeners = CopyOnWriteArrayList<(List<OrderInfoRecord>) -> Unit>()
    /**
     * Set on every start, even when already running, so receive uses the latest application
     * context.
     */
    @Volatile private var context: Context? = null
    private var server: ServerSocket? = null
    private var url: String? = null
    private var errorMessage: String? = null

    fun addListener(listener: (List<OrderInfoRecord>) -> Unit) {
        listeners.add(listener)
    }

    fun removeListener(listener: (List<OrderInfoRecord>) -> Unit) {
        listeners.remove(listener)
    }

    @Synchronized
    fun start(context: Context) {
        this.context = context.applicationContext
        // A second start leaves the running server as it is.
        if (server != null) return
        // Picks an IPv4 address on an interface that is up, not loopback, and not link-local,
        // preferring site-local addresses.
        val address = lanAddress()
        if (address == null) {
            errorMessage = "未连接局域网，无法接收订单"
            return
        }
        val socket = try {
            // Binds on all interfaces. Any failure, such as the port being in use, records the
            // error and leaves server null.
            ServerSocket(PORT)
        } catch (error: Exception) {
            errorMessage = "订单接收端口 $PORT 不可用，请稍后重试"
            return
        }
        server = socket
        // The URL names the chosen address, though the socket accepts on every interface.
        url = "http://$address:$PORT/orders"
        errorMessage = null
        // A daemon thread, so it does not keep the process alive on its own.
        thread(name = "order-receiver", isDaemon = true) { serve(socket) }
    }

    @Synchronized
    fun stop() {
        // Closing the socket makes accept in serve throw, which ends its loop.
        server?.close()
        server = null
        url = null
        errorMessage = null
    }

    @Synchronized
    fun status(): Map<String, Any?> = mapOf("running" to (server != null), "url" to url, "errorMessage" to errorMessage)

    private fun lanAddress(): String? = NetworkInterface.getNetworkInterfaces()?.toList().orEmpty()
        .filter { it.isUp && !it.isLoopback }
        .flatMap { it.inetAddresses.toList() }
        .filterIsInstance<Inet4Address>()
        .filterNot { it.isLinkLocalAddress }
        .sortedByDescending { it.isSiteLocalAddress }
        .firstOrNull()?.hostAddress

    private fun serve(socket: ServerSocket) {
        while (true) {
            val client = try {
                socket.accept()
            } catch (_: Exception) {
                // accept fails once the socket is closed by stop or by an error.
                break
            }
            // One request per connection, handled in turn; a broken request only loses itself.
            try {
                client.use { handle(it) }
            } catch (_: Exception) {
            }
        }
        // stop() clears server first, so only an unexpected end of the socket is reported.
        synchronized(this) {
            // When stop cleared server, or a later start put in a new socket, this state is left
            // untouched.
            if (server === socket) {
                socket.close()
                server = null
                url = null
                errorMessage = "订单接收已中断，请重试"
            }
        }
    }

    private fun handle(client: Socket) {
        // With a 10-second read timeout, a stalled client throws and is dropped, freeing the
        // single serving thread.
        client.soTimeout = 10_000
        val input = DataInputStream(client.getInputStream().buffered())
        // Split on spaces into method, path and version.
        val request = readLine(input).split(' ')
        var length = 0
        while (true) {
            val header = readLine(input)
            if (header.isEmpty()) break
            // The header name is matched in any case, and the last Content-Length wins. A
            // non-numeric value throws, and serve drops the connection without a reply.
            if (header.substringBefore(':').trim().equals("Content-Length", ignoreCase = true)) {
                length = header.substringAfter(':').trim().toInt()
            }
        }
        // Without Content-Length the body is empty. A body shorter than declared throws
        // EOFException, and the connection is dropped.
        val body = ByteArray(length).also { input.readFully(it) }
        // Only exactly POST /orders matches; any other method or path, including one with a query
        // string, gets 404.
        val (status, reply) = if (request.getOrNull(0) != "POST" || request.getOrNull(1) != "/orders") {
            "404 Not Found" to JSONObject().put("error", "not_found")
        } else try {
            // If parsing fails partway, the exception skips receive, so none of that request's
            // orders are stored.
            val array = JSONArray(String(body, Charsets.UTF_8))
            val orders = List(array.length()) { OrderInfoRecord.fromJson(array.getJSONObject(it)) }
            receive(orders)
            "200 OK" to JSONObject().put("received", orders.size)
        } catch (error: JSONException) {
            "400 Bad Request" to JSONObject().put("error", error.message)
        } catch (error: IllegalArgumentException) {
            "400 Bad Request" to JSONObject().put("error", error.message)
        }
        val bytes = reply.toString().toByteArray(Charsets.UTF_8)
        client.getOutputStream().apply {
            // Content-Length counts the UTF-8 bytes, not characters. Connection: close matches the
            // one request per connection.
            write("HTTP/1.1 $status\r\nContent-Type: application/json; charset=utf-8\r\nContent-Length: ${bytes.size}\r\nConnection: close\r\n\r\n".toByteArray(Charsets.US_ASCII))
            write(bytes)
            flush()
        }
    }

    private fun receive(orders: List<OrderInfoRecord>) {
        // Test orders are only announced, so a later scan never picks one up.
        context?.let { OrderInfoStore(it).use { store -> store.save(orders.filterNot { order -> order.isTest }) } }
        // Listeners get every order, test orders included, on the receiver thread.
        listeners.forEach { it(orders) }
    }

    /**
     * Each byte becomes one char, so non-ASCII bytes are not decoded as UTF-8. CR is dropped, and
     * end of stream ends the line, which also ends the header loop.
     */
    private fun readLine(input: InputStream): String {
        val line = StringBuilder()
        while (true) {
            val byte = input.read()
            if (byte == -1 || byte == '\n'.code) break
            if (byte != '\r'.code) line.append(byte.toChar())
        }
        return line.toString()
    }
}
