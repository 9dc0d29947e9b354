package app.talsaria.mobile

import java.util.concurrent.CopyOnWriteArraySet

/** Tells listeners in this process that the backup queue was written, with its new revision. */
object LanBackupRevisionNotifier {
    data class Notice(val revision: Long)

    private val listeners = CopyOnWriteArraySet<(Notice) -> Unit>()

    fun addListener(listener: (Notice) -> Unit) {
        listeners.add(listener)
    }

    fun removeListener(listener: (Notice) -> Unit) {
        listeners.remove(listener)
    }

    fun publish(notice: Notice) = listeners.forEach { it(notice) }
}
