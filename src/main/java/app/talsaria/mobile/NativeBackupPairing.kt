/*
 * Pairs the phone with a LAN backup host in two suspending steps. inspect checks Wi-Fi, normalizes
 * the address, reads the host's node info and validates protocol and version compatibility into a
 * NativeBackupHost. requestApproval takes that host and posts an enrollment request, retrying
 * while the host is busy with another device. It then validates the returned device token and
 * checks the host's capabilities before returning connection settings. Each failure is a
 * NativeBackupException carrying a code and a user-facing message.
 */
package app.talsaria.mobile

import android.content.Context
import app.talsaria.mobile.domain.model.NativeBackupException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import org.json.JSONObject
import android.os.Build
import java.net.URI

/**
 * Wi-Fi state and device identity are lambdas, so they are read on each call rather than fixed at
 * construction.
 */
class NativeBackupPairing internal constructor(
    private val version: String,
    private val build: Long,
    private val isWifiConnected: () -> Boolean,
    private val device: () -> Pair<String, String>,
    private val http: NativeBackupHttpClient = NativeBackupHttpClient(),
    private val retryDelayMillis: Long = 3000L
) {
    /**
     * versionName becomes empty when null; device id and name come from the service summary each
     * time the lambda runs.
     */
    constructor(context: Context, service: NativeLanBackupService) : this(
        version = context.packageManager.getPackageInfo(context.packageName, 0).versionName.orEmpty(),
        build = nativePairingBuild(context),
        isWifiConnected = service::isWifiConnected,
        device = { service.summary().let { it.deviceId to it.deviceName } }
    )

    suspend fun inspect(value: String): NativeBackupHost = withContext(Dispatchers.IO) {
        // The Wi-Fi check runs before address parsing, so a disconnected phone reports
        // wifi_required even for a malformed address.
        if (!isWifiConnected()) throw NativeBackupException("wifi_required", "请先连接与电脑相同的 Wi-Fi")
        val baseUrl = nativeBackupAddress(value)
        val (status, body) = http.request(baseUrl, "/api/node-info")
        if (status != 200) throw NativeBackupException("host_unavailable", "无法读取保存主机信息")
        // The phone's own version and build are passed in so that hosts requiring a newer app are
        // rejected before enrollment.
        parseNativeBackupHost(baseUrl, body, version, build)
    }

    /**
     * Returns a map with baseUrl, accessKey, computerId, computerName, deviceName and
     * supportsUploadVideoCodec; onWaiting receives progress text before each attempt and before
     * each retry pause.
     */
    suspend fun requestApproval(host: NativeBackupHost, onWaiting: (String) -> Unit): Map<String, Any> = withContext(Dispatchers.IO) {
        val (deviceId, fallbackName) = device()
        val request = JSONObject()
            .put("deviceId", deviceId)
            .put("deviceName", fallbackName)
            .put("deviceKind", "mobile")
            .put("clientVersion", version)
            .put("clientBuildNumber", build)
            .put("backupProtocol", "mobile-backup-v2")
            .put("enrollmentVersion", 2)
            .put("authVersion", 3)
        var enrolled: Pair<Int, JSONObject>? = null
        // Retry while the host is busy approving another device; any other answer ends the loop.
        for (attempt in 0..24) {
            // Cancellation is checked before and after the request of up to 90 seconds, so a
            // cancelled pairing neither reports progress nor acts on a late answer.
            currentCoroutineContext().ensureActive()
            onWaiting("等待“${host.name}”允许连接")
            val outcome = http.request(host.baseUrl, "/api/mobile-backup/enroll", request, timeout = 90_000)
            currentCoroutineContext().ensureActive()
            val (status, body) = outcome
            // Only a 429 whose errorCode is enrollment_approval_busy is retried, and attempt 24
            // always ends the loop, giving at most 25 requests; with the default 3000 ms pause
            // that is up to 72 seconds of waiting beyond request time.
            if (status != 429 || body.optString("errorCode") != "enrollment_approval_busy" || attempt >= 24) {
                enrolled = outcome
                break
            }
            onWaiting("保存主机正在确认另一台设备，稍后会自动继续")
            delay(retryDelayMillis)
        }
        val (status, body) = enrolled ?: throw NativeBackupException("enrollment_busy", "电脑端暂时无法处理连接申请")
        if (status != 200) {
            val message = when (status) {
                403 -> "电脑端拒绝了连接申请"
                429 -> "申请太频繁，请稍后重试"
                409 -> "这台电脑当前不是录像备份主机"
                426 -> "当前手机 App 版本过低，请更新后重新连接"
                503 -> "电脑端暂时无法显示确认窗口，请打开保存主机界面后重试"
                else -> "电脑端暂时无法处理连接申请"
            }
            // The raw status is part of the code, so a 403 becomes enrollment_403.
            throw NativeBackupException("enrollment_$status", message)
        }
        // The token must echo this deviceId and host.id before it is used as the credential for
        // the capabilities request.
        val key = validateNativeEnrollment(body, deviceId, host)
        val (capabilityStatus, capabilities) = http.request(host.baseUrl, "/api/mobile-backup/capabilities", credential = key, deviceId = deviceId)
        if (capabilityStatus != 200) throw NativeBackupException("capabilities_unavailable", "无法验证电脑连接，请重试")
        if (!BackupCompletionProtocol.supports(capabilities)) {
            throw NativeBackupException("completion_upgrade_required", "电脑端备份完成协议不兼容，请升级电脑端，已有成功备份保持不变")
        }
        currentCoroutineContext().ensureActive()
        mapOf(
            "baseUrl" to host.baseUrl,
            "accessKey" to key,
            "computerId" to host.id,
            "computerName" to host.name,
            "deviceName" to body.optString("deviceName").ifBlank { fallbackName },
            "supportsUploadVideoCodec" to (capabilities.optJSONObject("features")?.optBoolean("uploadVideoCodec") == true)
        )
    }
}

internal fun nativeBackupQrAddress(value: String): String {
    // QR payloads longer than 4096 characters are rejected before the usual address rules apply.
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
    val octets = host.split('.').mapNotNull { it.toIntOrNull() }
    // Only private IPv4 ranges: 10/8, 172.16/12, 192.168/16
    val privateIPv4 = octets.size == 4 && octets.all { it in 0..255 } &&
        (octets[0] == 10 || (octets[0] == 172 && octets[1] in 16..31) || (octets[0] == 192 && octets[1] == 168))
    if (uri.scheme != "http" || uri.port !in 1..65_535 || !privateIPv4 || uri.userInfo != null) {
        throw NativeBackupException("invalid_address", "只允许连接带端口的局域网电脑地址")
    }
    // The URL is rebuilt from scheme, host and port only, so any path, query or fragment is
    // dropped.
    return URI("http", null, host, uri.port, null, null, null).toASCIIString()
}

internal fun parseNativeBackupHost(
    baseUrl: String,
    node: JSONObject,
    version: String,
    build: Long,
): NativeBackupHost {
    // Capability names are lowercased into a set; a missing array yields an empty set, which fails
    // the containsAll check.
    val capabilities = node.optJSONArray("capabilities")
        ?.let { array -> List(array.length()) { array.optString(it).lowercase() }.toSet() }
        .orEmpty()
    if (node.optString("protocol") != "talsaria" || node.optInt("protocolVersion") != 1 ||
        !capabilities.containsAll(setOf("host", "mobile-backup"))
    ) throw NativeBackupException("not_backup_host", "这台电脑当前不是录像备份主机")
    val compatibility = node.optJSONObject("backupCompatibility")
        ?: throw NativeBackupException("incompatible", "电脑端未提供完整的备份兼容信息，请更新 TalsaRia")
    // A missing hostVersion parses as [0], which is below 0.0.55 and so fails.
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
    // getString and getLong cannot throw here because the previous check already required a
    // non-blank version and a positive build.
    if (compareLanBackupVersions(
            version,
            compatibility.getString("minimumMobileVersion"),
        ) < 0 || build < compatibility.getLong("minimumMobileBuildNumber")
    ) throw NativeBackupException("client_upgrade_required", "当前手机 App 版本过低，请更新后重新连接")
    val id = node.optString("nodeId").trim()
    if (id.isEmpty()) throw NativeBackupException("invalid_host", "电脑端未提供主机身份")
    // A blank nodeName falls back to a default label, but a blank nodeId is rejected above.
    return NativeBackupHost(baseUrl, id, node.optString("nodeName").ifBlank { "录像备份主机" })
}

internal fun validateNativeEnrollment(value: JSONObject,
                                      deviceId: String,
                                      host: NativeBackupHost,
): String {
    val token = value.optString("deviceToken").trim()
    // The deviceId match ignores case; the trimmed token must have at least 32 characters.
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
    // longVersionCode exists from API 28; older devices fall back to the deprecated int
    // versionCode.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        info.longVersionCode
    } else {
        @Suppress("DEPRECATION")
        info.versionCode.toLong()
    }
}

/**
 * Compares dotted versions part by part as numbers; a part counts by its leading digits, and
 * missing parts count as 0, so "0.0.55" < "0.0.100" and "1.2" == "1.2.0".
 */
internal fun compareLanBackupVersions(left: String, right: String): Int {
    // Non-numeric tails are cut off, so "1.2b.x" parses as [1, 2, 0].
    fun parts(value: String) = value.trim().split('.').map { part -> part.takeWhile(Char::isDigit).toIntOrNull() ?: 0 }
    val a = parts(left)
    val b = parts(right)
    for (index in 0 until maxOf(a.size, b.size)) {
        // A shorter list is padded with 0, and the first unequal part decides the result.
        val order = a.getOrElse(index) { 0 }.compareTo(b.getOrElse(index) { 0 })
        if (order != 0) return order
    }
    return 0
}
