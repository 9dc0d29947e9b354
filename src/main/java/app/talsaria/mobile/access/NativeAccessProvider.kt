/*
 * Supplies the access controller and opens the license screen for an activity.
 */
package app.talsaria.mobile.access

import android.app.Activity

interface NativeAccessProvider {
    val nativeAccess: NativeAccessController

    fun openNativeLicense(activity: Activity)
}
