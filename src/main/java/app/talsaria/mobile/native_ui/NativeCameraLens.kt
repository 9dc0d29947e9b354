/*
 * Describes one camera lens by its id, zoom ratio and main flag.
 */
package app.talsaria.mobile.native_ui

data class NativeCameraLens(
    val id: String,
    val zoomRatio: Double,
    val main: Boolean,
)
