/*
 * Holds one back-camera choice and derives its key and display label from the selection and
 * relative zoom.
 */
package app.talsaria.mobile

import app.talsaria.mobile.domain.model.WorkCameraSelection

import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

data class WorkCameraOption(
    val selection: WorkCameraSelection,
    val relativeZoom: Double,
    val main: Boolean,
) {
    val key: String get() = "${selection.cameraId}:${selection.zoomFactor}"
    val label: String
        get() {
            // Order matters: any digital zoom above 1 is labelled digital before lens type is
            // considered.
            val kind = when {
                selection.zoomFactor > 1.0 -> "数码"
                relativeZoom < 1.0 -> "超广角"
                main -> "主摄"
                else -> "长焦"
            }
            // Root locale fixes the dot separator; 2.0 prints as 2.
            val amount = DecimalFormat("0.##", DecimalFormatSymbols(Locale.ROOT)).format(relativeZoom)
            return "${amount}×  $kind"
        }
}
