/*
 * Saves an order update for one recording: the order is serialised to JSON once, written through
 * the Room writer, and only then passed to the view model.
 */
package app.talsaria.mobile.native_ui

import app.talsaria.mobile.OrderInfoRecord
import app.talsaria.mobile.native_db.RoomRecordingWriter

import java.util.concurrent.CancellationException

internal class SaveOrderUpdate(
    private val order: OrderInfoRecord,
    private val writer: RoomRecordingWriter,
    private val id: String,
    private val recording: RecordingViewModel,
    private val activity: NativeMainActivity,
) {
    suspend operator fun invoke() {
        try {
            val json = order.toJson().toString()
            writer.updateOrder(id, order.trackingNumber, json)
            recording.orderUpdated(id, json)
        } catch (error: Exception) {
            // Cancellation is rethrown so the coroutine stops instead of posting a notice.
            if (error is CancellationException) throw error
            activity.receiverNotice = error.message ?: "订单更新保存失败"
        }
    }
}
