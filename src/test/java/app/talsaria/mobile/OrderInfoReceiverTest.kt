/*
 * Tests the order receiver, a local HTTP server controlled by OrderInfoReceiverRuntime. A
 * protected activity's lifecycle starts and stops it, or it is started directly. It accepts JSON
 * arrays of orders posted to /orders and passes each batch to registered listeners. A non-test
 * order is stored for a later waybill lookup, while a test order is not. The listener feeds a
 * blocking queue that the tests poll with a timeout. Teardown removes the listener and stops the
 * runtime, so no receiver outlives a test. A last test checks the refund-state warning flags and
 * descriptions.
 */
package app.talsaria.mobile

import android.os.Bundle
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.talsaria.mobile.access.NativeProtectedActivity
import app.talsaria.mobile.domain.model.orderRefundState
import app.talsaria.mobile.native_ui.NativeOrderSummary
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class OrderInfoReceiverTest {
    /** A protected screen with nothing on it: the receiver follows protected screens, not this one. */
    class BlankProtectedActivity : NativeProtectedActivity() {
        /**
         * Does nothing once authorized; only the base class's lifecycle matters here.
         */
        override fun onAuthorizedCreate(savedInstanceState: Bundle?) = Unit
    }

    private val received = LinkedBlockingQueue<List<OrderInfoRecord>>()
    private val listener: (List<OrderInfoRecord>) -> Unit = { received.add(it) }

    @After
    fun tearDown() {
        OrderInfoReceiverRuntime.removeListener(listener)
        OrderInfoReceiverRuntime.stop()
    }

    @Test
    fun receiverRunsWithAProtectedScreenKeepsOrdersForScansAndStopsWithIt() {
        // Authorized first; the receiver must report running once this screen is set up.
        TestAccess.authorize()
        val screen = Robolectric.buildActivity(BlankProtectedActivity::class.java).setup()
        val url = awaitStatus { it["running"] == true }["url"] as String
        // A numeric IPv4 host with a port and the /orders path.
        assertTrue(url, url.matches(Regex("http://[0-9.]+:[0-9]+/orders")))
        OrderInfoReceiverRuntime.addListener(listener)

        // As the computer stand-in (stubs/computer/send_orders.py) sends them.
        val (code, reply) = post(url, """[
            {"trackingNumber":"SF1001","orderId":"A-1","productInfo":"杯子","buyerMessage":"轻放","isTest":false},
            {"trackingNumber":"T-1","isTest":true}]""")
        assertEquals(reply, 200, code)
        // Waits up to 5 s. Both orders, including the test one, reach the listener in the order
        // they were sent.
        val orders = received.poll(5, TimeUnit.SECONDS)!!
        assertEquals(listOf("SF1001" to false, "T-1" to true), orders.map { it.trackingNumber to it.isTest })

        // A later scan of the waybill finds the order; test orders are only announced, never kept.
        OrderInfoStore(ApplicationProvider.getApplicationContext()).use { store ->
            val order = store.lookup("SF1001")!!
            // The summary built from the stored order's JSON uses its buyer message, and the order
            // id survives the store.
            assertEquals("买家留言：轻放", NativeOrderSummary(order.toJson().toString()).summary)
            assertEquals("A-1", order.toJson().getString("orderId"))
            assertNull(store.lookup("T-1"))
        }

        // Pausing and stopping the only protected screen must stop the receiver.
        screen.pause().stop()
        awaitStatus { it["running"] == false }
    }

    @Test
    fun malformedOrdersAreRefusedAndTheReceiverKeepsServing() {
        // Started without any screen.
        OrderInfoReceiverRuntime.start(ApplicationProvider.getApplicationContext())
        OrderInfoReceiverRuntime.addListener(listener)
        val url = OrderInfoReceiverRuntime.status()["url"] as String
        // Invalid JSON, an order without trackingNumber, and an unknown path get 400, 400 and 404.
        // None of them reaches the listener.
        assertEquals(400, post(url, "{bad").first)
        assertEquals(400, post(url, """[{"orderId":"no tracking"}]""").first)
        assertEquals(404, post(url.removeSuffix("/orders") + "/other", "[]").first)
        assertTrue(received.isEmpty())
        // A field sent as null counts as empty.
        assertEquals(200, post(url, """[{"trackingNumber":"SF2","buyerMessage":null,"orderId":"B-2"}]""").first)
        // The null buyerMessage counts as empty, so the summary falls back to the order id, both
        // for the received order and for raw JSON.
        val order = received.poll(5, TimeUnit.SECONDS)!!.single()
        assertEquals("SF2" to "订单：B-2", order.trackingNumber to NativeOrderSummary(order.toJson().toString()).summary)
        assertEquals("订单：B-2", NativeOrderSummary("""{"buyerMessage":null,"orderId":"B-2"}""").summary)
        OrderInfoReceiverRuntime.stop()
        assertFalse(OrderInfoReceiverRuntime.status()["running"] as Boolean)
    }

    @Test
    fun refundStateWarnsOnRefundsAndNamesEachStatusOnce() {
        assertEquals(false to "退款完成", orderRefundState("success, no_refund；SUCCESS", false, false).let { it.warning to it.description })
        assertEquals(true to "存在打印后退款，请人工核对", orderRefundState(" ", true, false).let { it.warning to it.description })
        assertEquals(false to "无退款", orderRefundState("NO_REFUND", false, true).let { it.warning to it.description })
        assertEquals(true to "退款状态未知（ODD），请人工核对", orderRefundState("odd|NO_REFUND", false, true).let { it.warning to it.description })
    }

    private fun awaitStatus(condition: (Map<String, Any?>) -> Boolean): Map<String, Any?> {
        // 250 rounds of 20 ms, about 5 s. Each round idles the main looper so lifecycle work
        // posted there runs. On failure, the last status goes into the error.
        repeat(250) {
            shadowOf(Looper.getMainLooper()).idle()
            val status = OrderInfoReceiverRuntime.status()
            if (condition(status)) return status
            Thread.sleep(20)
        }
        throw AssertionError("receiver status: ${OrderInfoReceiverRuntime.status()}")
    }

    private fun post(url: String, body: String): Pair<Int, String> {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
        val code = connection.responseCode
        // HttpURLConnection throws from inputStream on error codes, so the bodies of 4xx and 5xx
        // replies are read from errorStream.
        val stream = if (code < 400) connection.inputStream else connection.errorStream
        return code to stream.bufferedReader().use { it.readText() }
    }
}
