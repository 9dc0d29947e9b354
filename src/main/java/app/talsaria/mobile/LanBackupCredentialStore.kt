package app.talsaria.mobile

import android.content.Context

/** The device token the paired computer issued at enrollment. */
class LanBackupCredentialStore(context: Context) {
    private val preferences = context.applicationContext.getSharedPreferences("lan_backup_credentials", Context.MODE_PRIVATE)

    fun load(): String? = preferences.getString("deviceToken", null)

    fun save(token: String) {
        preferences.edit().putString("deviceToken", token).commit()
    }

    fun clear() {
        preferences.edit().remove("deviceToken").commit()
    }
}
