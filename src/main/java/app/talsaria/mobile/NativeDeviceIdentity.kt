/*
 * Reads the device id from a short-lived backup state store, which is closed after reading.
 */
package app.talsaria.mobile

import android.content.Context

internal fun nativeLicenseDeviceId(context: Context): String =
    LanBackupStateStore(context.applicationContext).use { it.deviceId() }
