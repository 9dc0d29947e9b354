/*
 * Searches one frame's detected barcodes, given as an untyped list of maps, for a QR value that
 * nativeBackupQrAddress accepts. Candidates are tried largest first, and the first accepted value
 * wins. The result also records whether any QR was seen at all. That lets callers tell "no QR"
 * apart from "only unrelated QR codes".
 */
package app.talsaria.mobile.native_ui

import app.talsaria.mobile.domain.model.NativeBackupException
import app.talsaria.mobile.nativeBackupQrAddress

data class NativePairingFrame(
    val address: String?,
    val sawQr: Boolean,
)

fun nativePairingFrame(payload: Any?): NativePairingFrame {
    /**
     * A non-list payload gives an empty list. Entries whose area is missing or not a number sort
     * as 0, so they are tried last.
     */
    val qrValues = (payload as? List<*>)
        .orEmpty()
        .filterIsInstance<Map<*, *>>()
        .filter { it["format"] == "qr" }
        .sortedByDescending { value ->
            (value["area"] as? Number)?.toLong() ?: 0L
        }

    /**
     * A QR entry without a string value is skipped but still counts toward sawQr.
     */
    qrValues.forEach { qr ->
        val value = qr["value"] as? String ?: return@forEach
        try {
            return NativePairingFrame(
                address = nativeBackupQrAddress(value),
                sawQr = true,
            )
        } catch (e: NativeBackupException) {
            // Ignore unrelated QR codes and keep scanning the same frame.
        }
    }

    return NativePairingFrame(address = null, sawQr = qrValues.isNotEmpty())
}

/**
 * Both functions would otherwise compile to the same static nativePairingFrame(Object) signature
 * in this file's JVM class.
 */
@JvmName("nativePairingFrameOf")
fun Any?.nativePairingFrame(): NativePairingFrame = nativePairingFrame(this)
