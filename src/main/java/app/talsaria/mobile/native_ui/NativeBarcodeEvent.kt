/*
 * One raw scanned value with its format name; a null format is rejected as unsupported.
 */
package app.talsaria.mobile.native_ui

data class NativeBarcodeEvent(
    val value: String,
    val format: String?,
)
