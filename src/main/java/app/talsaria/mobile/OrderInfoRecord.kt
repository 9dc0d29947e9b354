package app.talsaria.mobile

import org.json.JSONObject

/**
 * One order as the computer sends it. toJson holds the keys the order details and summary read;
 * isTest is not part of the snapshot.
 */
data class OrderInfoRecord(
    val trackingNumber: String,
    val orderId: String = "",
    val productInfo: String = "",
    val buyerMessage: String = "",
    val sellerMemo: String = "",
    val refundProductInfo: String = "",
    val refundStatus: String = "",
    val hasRefund: Boolean = false,
    val isPrintedRefund: Boolean = false,
    val isTest: Boolean = false,
) {
    fun toJson(): JSONObject = JSONObject()
        .put("trackingNumber", trackingNumber)
        .put("orderId", orderId)
        .put("productInfo", productInfo)
        .put("buyerMessage", buyerMessage)
        .put("sellerMemo", sellerMemo)
        .put("refundProductInfo", refundProductInfo)
        .put("refundStatus", refundStatus)
        .put("hasRefund", hasRefund)
        .put("isPrintedRefund", isPrintedRefund)

    companion object {
        /**
         * Reads the same keys toJson writes, plus isTest; a blank tracking number throws.
         */
        fun fromJson(json: JSONObject) = OrderInfoRecord(
            trackingNumber = json.getString("trackingNumber").trim().ifEmpty { throw IllegalArgumentException("trackingNumber") },
            orderId = json.optText("orderId"),
            productInfo = json.optText("productInfo"),
            buyerMessage = json.optText("buyerMessage"),
            sellerMemo = json.optText("sellerMemo"),
            refundProductInfo = json.optText("refundProductInfo"),
            refundStatus = json.optText("refundStatus"),
            hasRefund = json.optBoolean("hasRefund"),
            isPrintedRefund = json.optBoolean("isPrintedRefund"),
            isTest = json.optBoolean("isTest"),
        )
    }
}

/** A missing key or a JSON null reads as empty text. */
internal fun JSONObject.optText(key: String) = if (isNull(key)) "" else optString(key)
