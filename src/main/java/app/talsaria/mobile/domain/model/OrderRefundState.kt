/*
 * Turns a raw refund status string into a warning flag and a readable description. The string may
 * hold several statuses, separated by ASCII or full-width commas or semicolons, or by pipes; each
 * is trimmed, upper-cased and de-duplicated.
 */
package app.talsaria.mobile.domain.model

data class OrderRefundState(val warning: Boolean, val description: String)

fun orderRefundState(rawStatus: String, hasRefund: Boolean, isPrintedRefund: Boolean): OrderRefundState {
    val normalizedStatuses = rawStatus
        .trim()
        .split(Regex("[,，;；|]"))
        .map { it.trim().uppercase() }
        .filter { it.isNotBlank() }
        .distinct()
    /**
     * Without hasRefund, a printed order with "NO_REFUND" gives false, while one with a blank
     * string gives true.
     */
    val warning = if (hasRefund) true
    else isPrintedRefund && (normalizedStatuses.isEmpty() || normalizedStatuses.any { it != "NO_REFUND" })
    val description = when {
        // An empty list always gives the manual-check text, whatever the flags are.
        normalizedStatuses.isEmpty() -> "存在打印后退款，请人工核对"
        else -> normalizedStatuses
            .filterNot { it == "NO_REFUND" }
            .map { status ->
                when (status) {
                    "WAIT_SELLER_AGREE" -> "等待卖家同意退款"
                    "WAIT_BUYER_RETURN_GOODS" -> "等待买家退货"
                    "WAIT_SELLER_CONFIRM_GOODS" -> "等待卖家确认收货"
                    "SUCCESS" -> "退款完成"
                    "CLOSED" -> "退款关闭"
                    else -> if (status.contains(Regex("[\u4e00-\u9fff]"))) status else "退款状态未知（$status），请人工核对"
                }
            }.distinct().joinToString("，").ifEmpty { "无退款" }
    }
    return OrderRefundState(warning, description)
}
