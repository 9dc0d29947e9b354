package app.talsaria.mobile.domain.model

/**
 * Computed by orderRefundState from raw status text and refund flags.
 */
data class OrderRefundState(val warning: Boolean, val description: String)
