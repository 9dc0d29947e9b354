/*
 * Schedules pending LAN backups by passing the application context and the append flag to
 * LanBackupDispatcher. The default is not to append.
 */
package app.talsaria.mobile.domain.repository

import android.content.Context
import app.talsaria.mobile.LanBackupDispatcher

class NativeBackupScheduler(
    private val context: Context,
) {
    fun schedulePending(append: Boolean = false) {
        LanBackupDispatcher.schedule(context.applicationContext, append)
    }
}
