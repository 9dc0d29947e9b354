/*
 * Runs the settings screen in Compose and drives it from Compose state fields. Settings are read
 * and written through a NativeSettingsStore created per call, and the saving and error flags gate
 * both edits and the scanner test. Logs go out either to a file the user picks or as a cached file
 * shared through a FileProvider, and both paths go through runLogExport. A scanner test mode holds
 * a lease from WorkInputSessionGate and routes hardware key events into ExternalScannerParser.
 * Lifecycle, focus and configuration callbacks interrupt the parser at each of these changes.
 */
package app.talsaria.mobile.native_ui

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.StatFs
import android.os.SystemClock
import android.view.KeyEvent
import android.view.WindowManager
import android.widget.Toast
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import app.talsaria.mobile.access.NativeAccessProvider
import app.talsaria.mobile.access.NativeAgreement
import app.talsaria.mobile.access.NativeConsentProvider
import app.talsaria.mobile.access.NativeProtectedActivity
import app.talsaria.mobile.domain.model.ExternalScannerKeyInput
import app.talsaria.mobile.domain.model.ExternalScannerParser
import app.talsaria.mobile.storage.NativeAppLog
import app.talsaria.mobile.storage.NativeSettingsStore
import app.talsaria.mobile.storage.NativeWorkSettings
import app.talsaria.mobile.storage.WorkInputSessionGate
import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class NativeSettingsActivity : NativeProtectedActivity() {
    private var settings by mutableStateOf<NativeWorkSettings?>(null)
    private var error by mutableStateOf<String?>(null)
    private var saving by mutableStateOf(false)
    /**
     * Holds a retention key and value until the user confirms the warning dialog; it is null when
     * no confirmation is open.
     */
    private var pendingRetention by mutableStateOf<Pair<String, String>?>(null)
    private var scannerTesting by mutableStateOf(false)
    private var scannerLatest by mutableStateOf("")
    private var scannerMessage by mutableStateOf("")
    private var scannerEditable by mutableStateOf(false)
    private var exportingLogs by mutableStateOf(false)
    private var logError by mutableStateOf<String?>(null)
    /**
     * Set by onResume and cleared by onPause, so dispatchKeyEvent sees scanner input only while
     * the activity is in the foreground.
     */
    private var resumed = false
    private val scannerParser = ExternalScannerParser()
    /**
     * Lease taken when a scanner test begins and closed by endScannerTest; it is non-null only
     * during a test.
     */
    private var scannerLease: AutoCloseable? = null
    /**
     * Registered as a field initializer, because activity result launchers must be registered
     * before the activity reaches STARTED.
     */
    private val exportLogDocument = registerForActivityResult(
        ActivityResultContracts.CreateDocument("text/plain"),
    ) { uri: Uri? ->
        if (uri == null) return@registerForActivityResult
        // A null uri means the picker was cancelled, so nothing is written. Mode "wt" truncates an
        // existing document, and a null stream becomes an exception that runLogExport reports.
        runLogExport {
            val report = NativeAppLog.report(this)
            withContext(Dispatchers.IO) {
                contentResolver.openOutputStream(uri, "wt")?.bufferedWriter()?.use { it.write(report) }
                    ?: throw IllegalStateException("无法打开日志保存位置")
            }
            Toast.makeText(this, "日志已导出", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onAuthorizedCreate(savedInstanceState: Bundle?) {
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.light(
                Color.rgb(245, 245, 247),
                Color.rgb(245, 245, 247),
            ),
            navigationBarStyle = SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT),
        )
        // Free space is measured once at creation and is not refreshed while the screen stays
        // open.
        val availableSpace = StatFs(filesDir.absolutePath).availableBytes
        load()
        setContent {
            NativeSettingsTheme {
                // Composed before the scanner-test early return, so a log error dialog also
                // appears over the test screen.
                logError?.let { message ->
                    AlertDialog(
                        onDismissRequest = { logError = null },
                        confirmButton = { Button(onClick = { logError = null }, content = acknowledgeButtonContent) },
                        title = logExportFailedTitleContent,
                        text = { Text(message) },
                    )
                }
                if (scannerTesting) {
                    NativeExternalScannerTest(
                        latest = scannerLatest,
                        message = scannerMessage,
                        onBack = ::endScannerTest,
                    )
                    // Skips the retention dialog and the settings screen entirely while a test
                    // runs.
                    return@NativeSettingsTheme
                }
                pendingRetention?.let { (key, value) ->
                    AlertDialog(
                        onDismissRequest = { pendingRetention = null },
                        confirmButton = { Button(onClick = { pendingRetention = null; update(key, value) }, content = confirmChangeButtonContent) },
                        dismissButton = { Button(onClick = { pendingRetention = null }, content = cancelButtonContent) },
                        title = retentionChangeTitleContent,
                        text = retentionChangeWarningContent,
                    )
                }
                NativeSettingsScreen(
                    settings = settings,
                    isBusy = saving,
                    statusMessage = error,
                    freeBytes = availableSpace,
                    onBack = { finish() },
                    canTestScanner = scannerEditable,
                    onTestScanner = ::beginScannerTest,
                    onRetry = ::load,
                    onUpdate = { key, value -> update(key, value) },
                    onRetention = { key, value ->
                        if (value == "keepForever") update(key, value) else pendingRetention = key to value
                    },
                    onSaveCustomRules = { rules, done -> update("customScanRules", rules, done) },
                    onCopyDownload = {
                        val clipboard = getSystemService(ClipboardManager::class.java)
                        clipboard?.setPrimaryClip(ClipData.newPlainText("下载链接", DOWNLOAD_URL))
                        Toast.makeText(
                            this,
                            "链接复制成功，请到默认浏览器下载",
                            Toast.LENGTH_LONG,
                        ).show()
                    },
                    onPrivacyPolicy = {
                        val provider = application as NativeConsentProvider
                        provider.openNativeAgreement(this, NativeAgreement.PRIVACY_POLICY)
                    },
                    onUserAgreement = {
                        val provider = application as NativeConsentProvider
                        provider.openNativeAgreement(this, NativeAgreement.USER_AGREEMENT)
                    },
                    onWithdrawConsent = {
                        val provider = application as NativeConsentProvider
                        provider.openNativeConsentWithdrawal(this)
                    },
                    hasPendingExport = exportingLogs,
                    onExportLogs = {
                        try {
                            // The file name carries the current millisecond time, so repeated
                            // exports suggest distinct names.
                            exportLogDocument.launch("PackEye-log-${System.currentTimeMillis()}.txt")
                        } catch (cause: ActivityNotFoundException) {
                            // launch throws ActivityNotFoundException when no app handles
                            // CreateDocument, so the user is pointed to sharing instead.
                            logError = "无法打开系统文件保存界面，请使用分享日志"
                        }
                    },
                    onShareLogs = ::shareLogs,
                )
            }
        }
    }

    /**
     * Runs one export at a time: a call made while exportingLogs is true is dropped. Cancellation
     * is rethrown so the coroutine still ends normally. Any other failure is logged and shown as
     * logError. The finally block always clears the flag.
     */
    private fun runLogExport(action: suspend () -> Unit) {
        if (exportingLogs) return
        exportingLogs = true
        lifecycleScope.launch {
            try {
                action()
            } catch (cause: Exception) {
                if (cause is CancellationException) throw cause
                NativeAppLog.record(this@NativeSettingsActivity, "log_export_failed", cause)
                logError = "日志导出失败，请检查可用空间和保存位置后重试"
            } finally {
                exportingLogs = false
            }
        }
    }

    private fun shareLogs() = runLogExport {
        val report = NativeAppLog.report(this)
        val file = withContext(Dispatchers.IO) {
            val directory = File(cacheDir, "native-log-exports")
            check(directory.isDirectory || directory.mkdirs())
            // Keep only the newest exports; older files are removed before writing a new one.
            directory.listFiles().orEmpty()
                .filter { it.isFile }
                .sortedByDescending { it.lastModified() }
                .drop(4)
                .forEach { check(it.delete()) }
            // The sort and drop(4) above keep the four newest files, so with seven existing
            // exports three are deleted and five remain after this write. A failed delete throws
            // from check and aborts the share.
            File(directory, "PackEye-log-${UUID.randomUUID()}.txt").also { export ->
                try {
                    export.writeText(report)
                } catch (cause: Exception) {
                    // Removes a partly written file before the failure goes up to runLogExport.
                    export.delete()
                    throw cause
                }
            }
        }
        // getUriForFile throws IllegalArgumentException when no FileProvider covers this authority
        // and directory; runLogExport turns that into the error dialog.
        val uri = FileProvider.getUriForFile(this, "$packageName.native_logs", file)
        val share = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_STREAM, uri)
            // Putting the uri in clipData as well as EXTRA_STREAM lets the read-permission flag
            // reach the app chosen in the chooser.
            clipData = ClipData.newRawUri("应用日志", uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        startActivity(Intent.createChooser(share, "分享应用日志"))
    }

    private fun beginScannerTest() {
        // A test is refused while a save is running or an error is shown.
        if (saving || error != null) return
        try {
            // beginTest may throw IllegalStateException; its message is shown through error, and
            // scannerTesting stays false.
            scannerLease = WorkInputSessionGate.beginTest()
            scannerTesting = true
            scannerLatest = ""
            scannerMessage = "请先扫描一次校准，收到提示后重新扫描；请配置回车结束"
            scannerParser.interrupt()
        } catch (cause: IllegalStateException) {
            error = cause.message
        }
    }

    /**
     * Safe to call when no test is running, since the lease is null-checked. onDestroy and
     * onAccessRevoked rely on this. It also refreshes scannerEditable from the gate once the lease
     * is released.
     */
    private fun endScannerTest() {
        scannerTesting = false
        scannerLease?.close()
        scannerLease = null
        scannerLatest = ""
        scannerParser.interrupt()
        scannerEditable = WorkInputSessionGate.editable
    }

    override fun onResume() {
        super.onResume()
        resumed = true
        scannerEditable = WorkInputSessionGate.editable
        scannerParser.interrupt()
    }

    override fun onPause() {
        resumed = false
        scannerParser.interrupt()
        super.onPause()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // A keyboard configuration change interrupts the parser, and during a test the user is
        // asked to scan once to recalibrate before scanning again.
        scannerParser.interrupt()
        if (scannerTesting) scannerMessage = "键盘配置已变化，请先扫描一次校准，再重新扫描"
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        scannerParser.interrupt()
        if (scannerTesting) scannerMessage = "接收已暂停或恢复，请先扫描一次校准，再重新扫描"
    }

    override fun onAccessRevoked() = endScannerTest()
    override fun onDestroy() {
        endScannerTest()
        super.onDestroy()
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Authorization is checked again for every key event, not only at creation.
        val authorized = (application as NativeAccessProvider).nativeAccess.isAuthorized()
        // The event is consumed only when a test is running, the activity is resumed and focused,
        // access is authorized and ExternalScannerKeyInput.dispatch returns true. In every other
        // case it goes to the default handling.
        return if (
            scannerTesting &&
            resumed &&
            hasWindowFocus() &&
            authorized &&
            ExternalScannerKeyInput.dispatch(event) { text ->
                val events = scannerParser.feed(text, SystemClock.elapsedRealtime(), true)
                // No event yet means the input is still open, and the message says it is waiting
                // for Enter.
                if (events.isEmpty()) scannerMessage = "正在接收，等待回车结束"
                // This loop variable shadows the KeyEvent parameter inside the loop.
                for (event in events) {
                    when (event) {
                        is ExternalScannerParser.Event.Complete -> {
                            scannerLatest = event.frame.value
                            scannerMessage = "已收到回车，输入完整"
                        }
                        is ExternalScannerParser.Event.Rejected -> {
                            // A rejected frame clears the last value shown, so a stale successful
                            // scan is not left on screen.
                            scannerLatest = ""
                            scannerMessage = event.reason
                        }
                    }
                }
            }
        ) {
            true
        } else {
            super.dispatchKeyEvent(event)
        }
    }

    private fun load() {
        lifecycleScope.launch {
            try {
                val store = NativeSettingsStore(this@NativeSettingsActivity)
                settings = store.load()
                // A successful load clears an earlier error, which hides the retry state and
                // allows scanner tests again.
                error = null
            } catch (cause: Exception) {
                if (cause is CancellationException) throw cause
                error = cause.message ?: "设置读取失败"
            }
        }
    }

    /**
     * Allows one save at a time: a call made while saving is true is ignored, and its onSaved
     * never runs. onSaved runs only after the store returns the updated settings, which the
     * custom-rules editor uses as its done callback.
     */
    private fun update(key: String, value: Any, onSaved: () -> Unit = {}) {
        if (saving) return
        saving = true
        lifecycleScope.launch {
            try {
                val store = NativeSettingsStore(this@NativeSettingsActivity)
                settings = store.update(key, value)
                error = null
                onSaved()
            } catch (cause: Exception) {
                if (cause is CancellationException) throw cause
                // A failed save keeps the previous settings and shows the message, or a fallback
                // text when the exception has none.
                error = cause.message ?: "设置保存失败"
            } finally {
                saving = false
            }
        }
    }

    private companion object {
        const val DOWNLOAD_URL = "https://downloads.example/app/monitor.apk"
    }
}
