/*
 * Builds the activate or verify endpoint from a checked base URL, and turns a response body into a
 * LicenseDecision. parseLicenseDecision runs its checks in order: JSON, data object, protocol
 * version, server time, denial, then validity consistency and expiry. The first check that fails
 * returns an unauthorized decision. strictLong and validLicenseTimestamp are the shared integer
 * and range checks.
 */
@file:JvmName("NativeLicenseApiKt")

package app.talsaria.mobile.license

import java.net.URI
import org.json.JSONObject

/**
 * Used for expired, deleted, invalid and unexplained denials, and in place of an empty or
 * "success" server message.
 */
internal const val LICENSE_EXPIRED_MESSAGE: String = ""

internal fun licenseEndpoint(baseUrl: String, environment: String, activate: Boolean): String {
    // The trailing "/" makes resolve keep the last path segment, so a base path /app gives
    // /app/api/license/verify, not /api/license/verify.
    val normalized = baseUrl.trim().trimEnd() + "/"
    val uri = URI(normalized)
    // Each require throws IllegalArgumentException; production accepts only https, and the URL may
    // carry no user info, query or fragment.
    require(environment in setOf("development", "production")) { "" }
    require(uri.scheme in setOf("http", "https")) { "" }
    require(!uri.host.isNullOrBlank() && uri.rawUserInfo == null && uri.rawQuery == null && uri.rawFragment == null) { "" }
    require(environment != "production" || uri.scheme == "https") { "" }
    return uri.resolve(if (activate) "api/license/activate" else "api/license/verify").toASCIIString()
}

internal fun parseLicenseDecision(body: String): LicenseDecision {
    val json =
        try {
            JSONObject(body)
        } catch (_: Exception) {
            return LicenseDecision(false, "授权服务返回了无法识别的数据")
        }
    val data = json.optJSONObject("data") ?: return LicenseDecision(false, LICENSE_EXPIRED_MESSAGE)
    // A missing data object, or a protocolVersion that is not the integer 2, ends with no reason;
    // strictLong rejects a string "2" or 2.0.
    val protocolVersion = data.strictLong("protocolVersion")
    if (protocolVersion != 2L) {
        return LicenseDecision(false, LICENSE_EXPIRED_MESSAGE)
    }
    val serverTime = data.strictLong("serverTimeMillis")
    if (serverTime == null || !validLicenseTimestamp(serverTime)) {
        return LicenseDecision(false, "授权服务未提供有效时间，请联系管理员后重试")
    }
    val validityType = LicenseValidityType.entries.firstOrNull { it.name == data.opt("validityType") }
    val validityStatus = LicenseValidityStatus.entries.firstOrNull { it.name == data.opt("validityStatus") }
    val expiresAtMillis = data.strictLong("expiresAtMillis")?.takeIf(::validLicenseTimestamp)
    // PERMANENT needs expiresAtMillis present and explicitly JSON null; THREE_DAYS needs an
    // in-range timestamp; an unknown type is never valid.
    val expiresAtValid =
        when (validityType) {
            null -> false
            LicenseValidityType.PERMANENT -> data.has("expiresAtMillis") && data.isNull("expiresAtMillis")
            LicenseValidityType.THREE_DAYS -> expiresAtMillis != null
        }
    // Every later return copies this unauthorized LICENSE_STATE_INVALID default.
    val base =
        LicenseDecision(
            authorized = false,
            message = LICENSE_EXPIRED_MESSAGE,
            reason = "LICENSE_STATE_INVALID",
            serverTimeMillis = serverTime,
            protocolVersion = 2,
            validityType = validityType,
            validityStatus = validityStatus,
            expiresAtMillis = expiresAtMillis,
        )
    // Denied unless the top-level code is exactly 200 and authorized is boolean true. The reason
    // is read only when authorized is explicitly false, so code 500 with authorized true gives a
    // null reason and the server message.
    val isDeniedResponse = json.strictLong("code") != 200L || data.opt("authorized") != true
    if (isDeniedResponse) {
        val reason = if (data.opt("authorized") == false) (data.opt("reason") as? String)?.trim() else null
        val fallbackMessage = (json.opt("message") as? String)?.trim()?.trimEnd() ?: ""
        // Known reasons map to fixed texts and others fall back to the server message; an empty or
        // "success" result becomes LICENSE_EXPIRED_MESSAGE.
        val message =
            when (reason) {
                "DEVICE_MISMATCH" -> "注册码已绑定其他设备"
                "LICENSE_DELETED",
                "LICENSE_EXPIRED",
                "LICENSE_STATE_INVALID",
                -> LICENSE_EXPIRED_MESSAGE
                "NOT_ACTIVATED" -> "注册码未激活或已解绑，请主动绑定"
                "LICENSE_NOT_FOUND" -> "注册码不存在，请检查激活码"
                "CLIENT_UPGRADE_REQUIRED" -> "当前版本不支持此激活码，请升级 APP"
                else -> fallbackMessage
            }.let { candidate -> if (candidate.isEmpty() || candidate == "success") LICENSE_EXPIRED_MESSAGE else candidate }
        return base.copy(
            message = message,
            reason = reason,
            validityType = if (expiresAtValid) validityType else null,
            validityStatus = if (expiresAtValid) validityStatus else null,
            expiresAtMillis = if (expiresAtValid) expiresAtMillis else null,
        )
    }
    // A granted response with inconsistent validity, such as PERMANENT with status EXPIRED,
    // becomes LICENSE_STATE_INVALID with its validity fields cleared.
    if (!expiresAtValid ||
        validityStatus == null ||
        (validityType == LicenseValidityType.PERMANENT && validityStatus != LicenseValidityStatus.VALID)
    ) {
        return base.copy(validityType = null, validityStatus = null, expiresAtMillis = null)
    }
    // Expiry is inclusive: expiresAtMillis 5000 with serverTime 5000 counts as expired.
    if (validityStatus == LicenseValidityStatus.EXPIRED || (expiresAtMillis != null && serverTime >= expiresAtMillis)) {
        return base.copy(
            message = LICENSE_EXPIRED_MESSAGE,
            reason = "LICENSE_EXPIRED",
            validityStatus = LicenseValidityStatus.EXPIRED,
        )
    }
    return base.copy(authorized = true, message = "", reason = null)
}

/**
 * Only an Int or a Long counts; doubles, strings, JSON null and missing keys give null.
 */
private fun JSONObject.strictLong(name: String): Long? =
    when (val value = opt(name)) {
        is Long -> value
        is Int -> value.toLong()
        else -> null
    }

/**
 * The lower bound is inclusive and the upper exclusive; zero and negative values fail.
 */
internal fun validLicenseTimestamp(value: Long): Boolean = value in 946_684_800_000L..<253_402_300_800_000L
