package app.talsaria.mobile

import android.content.Context
import android.os.Build
import app.talsaria.mobile.domain.model.NativeBackupException
import java.net.URI
import org.json.JSONObject

/**
 * Caps raw QR text at 4,096 characters before parsing, then applies the same address rules as
 * typed input.
 */
internal fun nativeBackupQrAddress(value: String): String {
    if (value.length > 4_096) throw NativeBackupException("invalid_qr", "电脑连接码内容过长")
    return nativeBackupAddress(value)
}

internal fun nativeBackupAddress(value: String): String {
    val uri = try {
        URI(value.trim())
    } catch (_: Exception) {
        throw NativeBackupException("invalid_address", "请输入电脑端显示的局域网地址")
    }
    val host = uri.host.orEmpty()
    // Non-numeric labels are dropped, so hostnames and IPv6 hosts never reach four octets and fail
    // the private-range check.
    val octets = host.split('.').mapNotNull { it.toIntOrNull() }
    // Only private IPv4 ranges: 10/8, 172.16/12, 192.168/16
    val privateIPv4 = octets.size == 4 && octets.all { it in 0..255 } &&
        (octets[0] == 10 || (octets[0] == 172 && octets[1] in 16..31) || (octets[0] == 192 && octets[1] == 168))
    // A URI without a port reports -1, so an explicit port is required. Embedded user info is
    // rejected.
    if (uri.scheme != "http" || uri.port !in 1..65_535 || !privateIPv4 || uri.userInfo != null) {
        throw NativeBackupException("invalid_address", "只允许连接带端口的局域网电脑地址")
    }
    return URI("http", null, host, uri.port, null, null, null).toASCIIString()
}

internal fun parseNativeBackupHost(
    baseUrl: String,
    node: JSONObject,
    version: String,
    build: Long,
): NativeBackupHost {
    // A missing array gives an empty set, which fails the capability check. Entries are lowercased
    // before matching.
    val capabilities = node.optJSONArray("capabilities")
        ?.let { array -> List(array.length()) { array.optString(it).lowercase() }.toSet() }
        .orEmpty()
    if (node.optString("protocol") != "talsaria" || node.optInt("protocolVersion") != 1 ||
        !capabilities.containsAll(setOf("host", "mobile-backup"))
    ) throw NativeBackupException("not_backup_host", "这台电脑当前不是录像备份主机")
    val compatibility = node.optJSONObject("backupCompatibility")
        ?: throw NativeBackupException("incompatible", "电脑端未提供完整的备份兼容信息，请更新 TalsaRia")
    val hostMinimumVersionValid = compareLanBackupVersions(
        compatibility.optString("hostVersion"),
        "0.0.55",
    ) >= 0
    if (!hostMinimumVersionValid ||
        compatibility.optString("protocol") != "mobile-backup-v2" ||
        compatibility.optInt("enrollmentVersion") != 2 ||
        compatibility.optInt("authVersion") != 3 ||
        compatibility.optString("minimumMobileVersion").isBlank() ||
        compatibility.optLong("minimumMobileBuildNumber") <= 0L
    ) throw NativeBackupException("incompatible", "电脑端与手机的备份协议不兼容，请更新 TalsaRia")
    // The blank and non-positive checks above guarantee both keys exist, so getString and getLong
    // cannot throw here.
    if (compareLanBackupVersions(
            version,
            compatibility.getString("minimumMobileVersion"),
        ) < 0 || build < compatibility.getLong("minimumMobileBuildNumber")
    ) throw NativeBackupException("client_upgrade_required", "当前手机 App 版本过低，请更新后重新连接")
    val id = node.optString("nodeId").trim()
    if (id.isEmpty()) throw NativeBackupException("invalid_host", "电脑端未提供主机身份")
    return NativeBackupHost(baseUrl, id, node.optString("nodeName").ifBlank { "录像备份主机" })
}

internal fun validateNativeEnrollment(value: JSONObject,
                                      deviceId: String,
                                      host: NativeBackupHost,
): String {
    // The device id matches case-insensitively, but the computer id must match exactly.
    val token = value.optString("deviceToken").trim()
    if (value.optString("protocol") != "mobile-backup-v2" ||
        value.optInt("version") != 2 ||
        value.optInt("authVersion") != 3 ||
        !value.optString("deviceId").equals(deviceId, true) ||
        value.optString("computerId") != host.id || token.length < 32
    ) throw NativeBackupException("invalid_enrollment", "电脑返回的连接信息不匹配，请重新连接")
    return token
}

private fun nativePairingBuild(context: Context): Long {
    val info = context.packageManager.getPackageInfo(context.packageName, 0)
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        info.longVersionCode
    } else {
        @Suppress("DEPRECATION")
        info.versionCode.toLong()
    }
}
