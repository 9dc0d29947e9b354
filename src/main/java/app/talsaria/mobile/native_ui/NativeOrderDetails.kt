/*
 * Shows a dialog with a read-only, selectable snapshot of the order saved on a recording. The
 * order JSON is parsed off the main thread inside produceState, which yields either a list of
 * label/value rows or a failure. The dialog shows a loading line while the state is null, a fixed
 * notice on failure, and otherwise one text line per row. Both the close button and an outside
 * dismissal call onDismiss.
 */
package app.talsaria.mobile.native_ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.talsaria.mobile.domain.model.orderRefundState
import app.talsaria.mobile.native_db.RecordingEntity
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

@Composable
fun NativeOrderDetails(record: RecordingEntity, onDismiss: () -> Unit) {
    // A null initial value means still loading, and the producer runs again whenever the recording
    // id or its order JSON changes.
    val orderState = produceState<Result<List<Pair<String, String>>>?>(null, record.recordingId, record.orderInfoJson) {
        // Cancellation propagates; any other error becomes a failed result.
        value = try {
            Result.success(
                withContext(Dispatchers.Default) {
                    // A null orderInfoJson makes requireNotNull throw, and malformed JSON makes
                    // the constructor throw; both end up as a failed Result below.
                    val json = JSONObject(requireNotNull(record.orderInfoJson))
                    val refundStatus = json.optString("refundStatus")
                    // Missing keys count as false for the two flags and as an empty string for
                    // refundStatus.
                    val refundState = orderRefundState(refundStatus, json.optBoolean("hasRefund"), json.optBoolean("isPrintedRefund"))
                    buildList {
                        // The tracking number row always comes first, and the optional rows follow
                        // in this list's order.
                        add("面单号" to record.trackingNumber)
                        listOf(
                            "orderId" to "订单号",
                            "productInfo" to "商品",
                            "buyerMessage" to "买家留言",
                            "sellerMemo" to "卖家备注",
                            "refundProductInfo" to "退款商品"
                        ).forEach { (key, label) ->
                            // optString yields the literal "null" for JSON nulls
                            val value = json.optString(key).takeUnless { it.isBlank() || it == "null" }
                            // Blank or absent fields get no row, so an order without a seller memo
                            // simply skips that label.
                            if (value != null) add(label to value)
                        }
                        // The refund row is always last: the fixed "not marked" text appears only
                        // with no warning and a blank status, otherwise the computed description
                        // is used.
                        add(
                            "退款状态" to if (refundState.warning) {
                                refundState.description
                            } else if (refundStatus.isBlank()) {
                                "本次保存的订单未标记退款"
                            } else {
                                refundState.description
                            }
                        )
                    }
                }
            )
        } catch (e: Exception) {
            // Rethrowing keeps cancellation, such as the dialog leaving composition, from being
            // stored as a failed snapshot.
            if (e is CancellationException) throw e
            Result.failure(e)
        }
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("关闭") } },
        title = { Text("订单快照") },
        text = {
            SelectionContainer {
                Column(
                    modifier = Modifier
                        .heightIn(max = 420.dp)
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    when (val result = orderState.value) {
                        null -> Text("正在读取订单")
                        else -> if (result.isFailure) {
                            // The exception detail is not shown, and the record itself is not
                            // modified.
                            Text("订单快照需要检查，原始数据已保留")
                        } else {
                            result.getOrNull()
                                ?.forEach { (label, value) ->
                                    Text("$label：$value")
                                }
                        }
                    }
                }
            }
        }
    )
}
