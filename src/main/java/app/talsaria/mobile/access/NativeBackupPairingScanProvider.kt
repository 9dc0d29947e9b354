/*
 * Builds an intent that starts a backup pairing scan; the companion defines the extra key and the
 * result key.
 */
package app.talsaria.mobile.access

import android.app.Activity
import android.content.Intent

interface NativeBackupPairingScanProvider {
    fun backupPairingScanIntent(activity: Activity): Intent

    companion object {
        const val EXTRA_PAIRING_SCAN = "backup_pairing_scan"
        const val RESULT_PAIRING_ADDRESS = "backup_pairing_address"
    }
}
