/*
 * Builds an intent for a barcode search; the companion defines its result key.
 */
package app.talsaria.mobile.access

import android.app.Activity
import android.content.Intent

interface NativeBarcodeSearchProvider {
    fun barcodeSearchIntent(activity: Activity): Intent

    companion object {
        const val RESULT_TRACKING = "search_tracking_number"
    }
}
