/*
 * Parses an order JSON string once and reduces it to a refund flag, a refund description and one
 * summary line. The refund fields are handed to orderRefundState at construction. The summary
 * takes the first non-empty field in a fixed priority order. Malformed JSON makes the JSONObject
 * constructor throw, so no instance is built.
 */
package app.talsaria.mobile.native_ui

import app.talsaria.mobile.domain.model.orderRefundState
import app.talsaria.mobile.optText
import org.json.JSONObject

class NativeOrderSummary(json: String) {

    private val value = JSONObject(json)

    /**
     * A missing key or a JSON null gives an empty string, so absent fields fall through to the next
     * case.
     */
    private fun text(key: String) = value.optText(key).trim()

    private val refund = orderRefundState(
        rawStatus = text("refundStatus"),
        hasRefund = value.optBoolean("hasRefund"),
        isPrintedRefund = value.optBoolean("isPrintedRefund"),
    )

    val hasRefundWarning: Boolean = refund.warning

    val refundDescription: String = refund.description

    /**
     * The first match wins. For example, with no refund warning, a whitespace-only buyerMessage
     * trims to empty and is skipped, so a present sellerMemo supplies the line.
     */
    val summary: String = when {
        hasRefundWarning -> "退款：$refundDescription"
        text("buyerMessage").isNotEmpty() -> "买家留言：${text("buyerMessage")}"
        text("sellerMemo").isNotEmpty() -> "卖家备注：${text("sellerMemo")}"
        text("productInfo").isNotEmpty() -> "商品：${text("productInfo")}"
        text("orderId").isNotEmpty() -> "订单：${text("orderId")}"
        else -> "已匹配订单信息"
    }
}
