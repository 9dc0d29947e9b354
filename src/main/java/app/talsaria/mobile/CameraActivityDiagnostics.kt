/*
 * Groups seven independent camera-state flags into one immutable value, compared field by field
 * through data-class equality.
 */
package app.talsaria.mobile

data class CameraActivityDiagnostics(
    val previewActive: Boolean,
    val workScanEnabled: Boolean,
    val pairingScanEnabled: Boolean,
    val recordingRequested: Boolean,
    val recordingActive: Boolean,
    val torchEnabled: Boolean,
    val canSwitchCamera: Boolean,
)
