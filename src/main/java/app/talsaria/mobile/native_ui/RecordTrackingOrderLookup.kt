package app.talsaria.mobile.native_ui

import app.talsaria.mobile.OrderInfoRecord
import app.talsaria.mobile.OrderInfoStore

private class RecordTrackingOrderLookup(
    private val activity: NativeMainActivity,
    private val tracking: String,
) {
    /**
     * use closes the store even when lookup throws; application context avoids holding the
     * activity.
     */
    suspend operator fun invoke(): OrderInfoRecord? =
        OrderInfoStore(activity.applicationContext).use { it.lookup(tracking) }
}

/**
 * The order the computer sent for this tracking number, or null when none has arrived.
 */
internal suspend fun orderLookup(activity: NativeMainActivity, tracking: String): OrderInfoRecord? =
    RecordTrackingOrderLookup(activity, tracking)()
