/*
 * Tracks which owners are in the foreground and stores whether any is, as host_foreground in
 * private preferences.
 */
package app.talsaria.mobile

import android.content.Context

object NativeBackupForegroundGate {
    private val owners = mutableSetOf<Any>()

    @Synchronized
    fun update(context: Context, owner: Any, foreground: Boolean) {
        // Because owners is a set, repeated reports from one owner count only once.
        if (foreground) owners.add(owner) else owners.remove(owner)
        context.getSharedPreferences("lan_backup_runtime", Context.MODE_PRIVATE)
            .edit().putBoolean("host_foreground", owners.isNotEmpty()).apply()
    }
}
