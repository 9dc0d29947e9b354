package app.talsaria.mobile

import android.content.Context
import app.talsaria.mobile.domain.model.NativeBackupException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import org.json.JSONObject

class NativeBackupPairing(
    private val version: String,
    private val build: Long,
    private val isWifiConnected: () -> Boolean,
    private val device: () -> Pair<String, String>,
    private val http: NativeBackupHttpClient = NativeBackupHttpClient(),
    private val retryDelayMillis: Long = 3000L
) {
    constructor(context: Context, service: NativeLanBackupService) : this(
        version = context.packageManager.getPackageInfo(context.packageName, 0).versionName.orEmpty(),
        build = nativePairingBuild(context),
        isWifiConnected = service::isWifiConnected,
        device = { service.summary().let { it.deviceId to it.deviceName } }
    )

    suspend fun inspect(value: String): NativeBackupHost = withContext(Dispatchers.IO) {
        if (!isWifiConnected()) throw NativeBackupException("wifi_required", "请先连接与电脑相同的 Wi-Fi")
        val baseUrl = nativeBackupAddress(value)
        val (status, body) = http.request(baseUrl, "/api/node-info")
        if (status != 200) throw NativeBackupException("host_unavailable", "无法读取保存主机信息")
        parseNativeBackupHost(baseUrl, body, version, build)
    }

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
            currentCoroutineContext().ensureActive()
            onWaiting("等待“${host.name}”允许连接")
            val outcome = http.request(host.baseUrl, "/api/mobile-backup/enroll", request, readTimeoutMs = 90_000)
            // Checks again after the blocking request, so a reply that arrives after cancellation
            // is dropped instead of acted on.
            currentCoroutineContext().ensureActive()
            val (status, body) = outcome
            // The final attempt, number 24, is kept even when the host is still busy. It then
            // fails below as a 429. That gives 25 requests and at most 24 waits: 24 × 3000 ms = 72
            // s of delay by default, on top of each read timeout of up to 90 s.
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
            // The error code carries the HTTP status, for example "enrollment_403".
            throw NativeBackupException("enrollment_$status", message)
        }
        val key = validateNativeEnrollment(body, deviceId, host)
        // The new key is tried on an authenticated call before it is returned. A host that rejects
        // it, or lacks the completion protocol, never yields stored credentials.
        val (capabilityStatus, capabilities) = http.request(host.baseUrl, "/api/mobile-backup/capabilities", accessKey = key, deviceId = deviceId)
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
