/*
 * Turns the shared credential into an HMAC key, stamps outgoing requests with signed headers, and
 * checks stored completion receipts. parse must run first: apply and verifyPersistedReceipt both
 * take its key, and both sign through the one helper that joins fields with newlines.
 */
package app.talsaria.mobile

import java.net.HttpURLConnection
import java.security.MessageDigest
import java.util.UUID
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

/**
 * Auth version 3: each request carries the device id, a timestamp, a nonce and the body's SHA-256,
 * and an HMAC-SHA256 over them, the method and the full URL, keyed with the device token. Receipts
 * are HMACs with the same key over the completion they state.
 */
object BackupRequestAuthentication {
    fun parse(credential: String): SecretKeySpec {
        // The value is trimmed both for the length check and for the key bytes, so surrounding
        // whitespace neither counts toward the 32 characters nor changes the key.
        require(credential.trim().length >= 32) { "备份凭据无效" }
        return SecretKeySpec(credential.trim().toByteArray(Charsets.UTF_8), "HmacSHA256")
    }

    fun apply(connection: HttpURLConnection, url: String, method: String, credential: SecretKeySpec, deviceId: String, body: ByteArray) {
        val timestamp = System.currentTimeMillis().toString()
        val nonce = UUID.randomUUID().toString()
        val bodySha256 = hex(MessageDigest.getInstance("SHA-256").digest(body))
        connection.setRequestProperty("X-Talsaria-Device", deviceId)
        connection.setRequestProperty("X-Talsaria-Timestamp", timestamp)
        connection.setRequestProperty("X-Talsaria-Nonce", nonce)
        connection.setRequestProperty("X-Talsaria-Content-Sha256", bodySha256)
        connection.setRequestProperty(
            "X-Talsaria-Signature",
            sign(credential, listOf(method, url, deviceId, timestamp, nonce, bodySha256)),
        )
    }

    fun verifyPersistedReceipt(
        receipt: JSONObject,
        credential: SecretKeySpec,
        computerId: String,
        deviceId: String,
        recordingId: String,
        sha256: String,
        totalBytes: Long,
        remoteRecordId: Long,
    ): Boolean {
        val fields = listOf(
            "talsaria-backup-receipt-v1", computerId, deviceId, recordingId, sha256.lowercase(),
            totalBytes.toString(), remoteRecordId.toString(),
        )
        // Every stated field must match before the signature counts. optLong gives 0 for an absent
        // field, so a receipt without totalBytes matches only an expected 0.
        return receipt.optString("computerId") == computerId && receipt.optString("deviceId") == deviceId &&
            receipt.optString("recordingId") == recordingId && receipt.optString("sha256") == sha256.lowercase() &&
            receipt.optLong("totalBytes") == totalBytes && receipt.optLong("remoteRecordId") == remoteRecordId &&
            MessageDigest.isEqual(sign(credential, fields).toByteArray(), receipt.optString("signature").toByteArray())
    }

    private fun sign(key: SecretKeySpec, fields: List<String>): String =
        hex(Mac.getInstance("HmacSHA256").apply { init(key) }.doFinal(fields.joinToString("\n").toByteArray(Charsets.UTF_8)))

    /**
     * Two lowercase hex digits per byte, so a SHA-256 digest or HMAC becomes 64 characters.
     */
    private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }
}
