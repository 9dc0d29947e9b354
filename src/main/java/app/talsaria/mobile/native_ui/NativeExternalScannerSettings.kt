/*
 * Builds the settings block and a separate test screen for an external barcode scanner in keyboard
 * mode. The settings part draws a toggle whose value the caller owns and receives back through
 * onUpdate. Only while the toggle is checked does it add the notes, a collapsible help section and
 * a button that calls onTest. The test screen just displays the latest and message values it is
 * given, and leaves through onBack. Both screens show the same ScannerHelp text.
 */
package app.talsaria.mobile.native_ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun NativeExternalScannerSettings(
    checked: Boolean,
    enabled: Boolean,
    onUpdate: (Boolean) -> Unit,
    onTest: () -> Unit
) {
    // Declared outside the checked branch, so whether help is open survives switching the toggle
    // off and on while this composable stays in composition.
    var helpExpanded by remember { mutableStateOf(false) }
    SettingsToggle("外接扫码枪", checked, enabled, onUpdate)
    if (checked) {
        SettingsNote("开启后使用蓝牙键盘模式扫码枪输入单号，摄像头仅用于预览和录像，不再识别面单；关闭后恢复摄像头识别")
        SettingsExpandable("连接方式与使用帮助", "", true, helpExpanded, { helpExpanded = !helpExpanded }, NativeExternalScannerSettingsComposableSingletons.scannerHelpText)
        // Uses the same enabled flag as the toggle, so testing is blocked whenever switching is.
        TextButton(onTest, modifier = Modifier.padding(horizontal = 8.dp), enabled = enabled, content = NativeExternalScannerSettingsComposableSingletons.testScannerButtonText)
        SettingsNote("切换输入方式或测试前，请退出工作台并等待保存结束")
    }
}

@Composable
fun NativeExternalScannerTest(latest: String, message: String, onBack: () -> Unit) {
    // Sends the system back gesture to the same onBack as the visible button, so both leave the
    // test screen the same way.
    BackHandler(onBack = onBack)
    Column(
        Modifier
            .fillMaxSize()
            .safeDrawingPadding()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        TextButton(onBack, content = NativeExternalScannerSettingsComposableSingletons.backToSettingsButtonText)
        Text("蓝牙扫码枪测试 · 不录像", style = MaterialTheme.typography.titleLarge)
        Text(message)
        // An empty latest hides both lines. The count shows dropped or extra characters: a
        // 12-digit order number that reads 13 has one character too many.
        if (latest.isNotEmpty()) {
            Text("最近内容  $latest")
            Text("字符数  ${latest.length}")
        }
        Text(ScannerHelp, color = SettingsMuted)
    }
}

/**
 * Shown both in the help section of NativeExternalScannerSettings and on the test screen, so the
 * settings panel and test screen agree.
 */
internal const val ScannerHelp = "支持蓝牙 HID 键盘模式，具体型号需实物验证\n\n" +
    "1. 在系统蓝牙设置中配对并连接扫码枪\n" +
    "2. 配置英文键盘输出、无附加前缀、回车结束，使用即时上传模式，关闭离线存储、批量上传与重连补传\n" +
    "3. 先测试完整单号和回车，进入或恢复工作台后先扫描一次校准，再重新扫描执行\n\n" +
    "专用控制码 PACKEYE:START、PACKEYE:STOP、PACKEYE:SHIP、PACKEYE:BACK 分别用于继续、停止、发货、退货，普通 START/STOP/SHIP/BACK 按单号处理\n\n" +
    "保存或换单时输入不会排队，请稍后重扫。同一内容500毫秒内重复发送会被忽略，同码停录请间隔至少半秒\n\n" +
    "硬件滴声不代表 App 已开录，请以工作台状态和提示音为准。断开扫码枪不会自动停止录像\n\n" +
    "单号位数和自定义前缀仍然生效，条码类型需在扫码枪端配置。同次输入中的多条数据整批拒绝，系统逐条发送的历史数据无法可靠区分\n\n" +
    "手动输入仍需确认，软键盘无法弹出时可暂时断开扫码枪。本期支持蓝牙键盘模式，不提供 USB、SPP、BLE 私有协议或厂商 SDK 适配"
