/*
 * Builds the Compose settings page. NativeSettingsScreen renders a read-only NativeWorkSettings
 * and reports each change back through callbacks instead of changing the settings itself. Its only
 * local state is which expandable section is open and whether the custom scan-rule editor replaces
 * the page; rememberSaveable keeps both when the activity is recreated. Rows are built from small
 * shared pieces: SettingsGroup frames a titled white card, SettingsRow lays out a title with
 * trailing content, SettingsExpandable and SettingsChoice turn a row into a collapsible radio
 * list, and SettingsToggle wraps a switch. isBusy disables most inputs while the caller works, and
 * statusMessage is also shown as error text.
 */
package app.talsaria.mobile.native_ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.talsaria.mobile.domain.model.CustomScanRules
import app.talsaria.mobile.domain.model.DuplicateScanRule
import app.talsaria.mobile.storage.NativeSettingsStore
import app.talsaria.mobile.storage.NativeWorkSettings
import app.talsaria.mobile.storage.RecordingSpacePolicy

/**
 * Shared palette. The composables below use these colors directly, and NativeSettingsTheme feeds
 * them into the Material color scheme, so both paths show the same colors.
 */
val SettingsBackground = Color(0xFFF5F5F7)
val SettingsInk = Color(0xFF17191D)
val SettingsMuted = Color(0xFF787C82)
val SettingsBlue = Color(0xFF3485F7)
val SettingsDivider = Color(0xFFECECEF)

@Composable
fun NativeSettingsTheme(content: @Composable () -> Unit) {
    // Slots not set here, such as error, keep lightColorScheme defaults. The status text in
    // NativeSettingsScreen takes its error color from those defaults.
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = SettingsBlue,
            background = SettingsBackground,
            onBackground = SettingsInk,
            surface = Color.White,
            onSurface = SettingsInk,
            onSurfaceVariant = SettingsMuted
        ),
        content = content
    )
}

/**
 * A null settings means the values are not loaded yet, and most groups are hidden. onUpdate
 * receives a key string and the new raw value, such as a String, Int or Boolean. onSaveCustomRules
 * receives the edited rules plus a callback that the caller runs when the editor should close.
 */
@Composable
fun NativeSettingsScreen(
    settings: NativeWorkSettings?,
    isBusy: Boolean,
    statusMessage: String?,
    freeBytes: Long,
    onBack: () -> Unit,
    canTestScanner: Boolean,
    onTestScanner: () -> Unit,
    onRetry: () -> Unit,
    onUpdate: (String, Any) -> Unit,
    onRetention: (String, String) -> Unit,
    onSaveCustomRules: (CustomScanRules, () -> Unit) -> Unit,
    onCopyDownload: () -> Unit,
    onPrivacyPolicy: () -> Unit,
    onUserAgreement: () -> Unit,
    onWithdrawConsent: () -> Unit,
    hasPendingExport: Boolean,
    onExportLogs: () -> Unit,
    onShareLogs: () -> Unit
) {
    // Holds at most one open section key, so opening one choice list implicitly collapses any
    // other. A null value means all sections are collapsed.
    var expandedKey by rememberSaveable { mutableStateOf<String?>(null) }
    var showingCustomRules by rememberSaveable { mutableStateOf(false) }
    // The editor replaces the whole page only while settings is loaded. If settings becomes null,
    // the flag stays set but the normal page renders until the settings return.
    if (showingCustomRules && settings != null) {
        // Intercepts system back only while the editor is shown. Back is swallowed during a save
        // so the editor cannot close halfway through it.
        BackHandler {
            if (!isBusy) showingCustomRules = false
        }
        NativeCustomScanRulesScreen(
            saved = settings.scanRules.custom,
            saving = isBusy,
            error = statusMessage,
            onBack = { if (!isBusy) showingCustomRules = false },
            onSave = { rules ->
                onSaveCustomRules(rules) {
                    // Only the caller decides when to close. If a save fails and the callback
                    // never runs, the editor stays open and shows statusMessage as its error.
                    showingCustomRules = false
                }
            }
        )
        // Stops here so the normal settings column is not composed underneath the editor.
        return
    }
    // Tapping the open section again collapses it
    fun toggleSection(key: String) {
        expandedKey = if (expandedKey == key) null else key
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(SettingsBackground)
            .safeDrawingPadding()
    ) {
        Box(Modifier.fillMaxWidth().height(60.dp).padding(horizontal = 12.dp)) {
            IconButton(
                onClick = onBack,
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .background(Color.White, CircleShape)
                    .semantics { contentDescription = "返回" }
            ) {
                SettingsChevron(pointsBack = true)
            }
            Text(
                "设置",
                Modifier.align(Alignment.Center),
                color = SettingsInk,
                fontSize = 21.sp,
                fontWeight = FontWeight.SemiBold
            )
        }
        HorizontalDivider(color = SettingsDivider)

        // weight(1f) gives the scroll area all height left below the 60dp header, so the header
        // stays fixed while this content scrolls.
        Column(
            Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(start = 16.dp, end = 16.dp, bottom = 28.dp)
        ) {
            // Any status message is shown first in the error color, whether settings are loaded or
            // not.
            statusMessage?.let {
                Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(top = 16.dp))
            }
            // Without settings, the page shows a loading line if there is no message yet, or a
            // retry button if a message (an error) is present.
            if (settings == null) {
                if (statusMessage == null) {
                    Text("正在读取设置", color = SettingsMuted, modifier = Modifier.padding(vertical = 20.dp))
                } else {
                    TextButton(onClick = onRetry, content = NativeSettingsScreenComposableSingletons.retryButtonText)
                }
            } else {
                SettingsGroup("扫码设置") {
                    // Passes the enabled flag, whether the scanRules section is open, its toggle
                    // and onUpdate unchanged. The trailing lambda sets the flag that swaps in the
                    // custom-rules editor.
                    NativeScanRuleSettings(
                        settings.scanRules,
                        !isBusy,
                        expandedKey == "scanRules",
                        { toggleSection("scanRules") },
                        onUpdate
                    ) { showingCustomRules = true }
                    SettingsLine()
                    // The options come from every DuplicateScanRule entry, each shown with its
                    // title and detail text. The chosen rule is sent as its enum name string.
                    SettingsChoice(
                        "重复扫码规则",
                        settings.duplicateScanRule,
                        DuplicateScanRule.entries.map { it to it.title },
                        !isBusy,
                        expandedKey == "duplicateScanRule",
                        { toggleSection("duplicateScanRule") },
                        detailOf = { it.detail }
                    ) { onUpdate("duplicateScanRule", it.name) }
                    SettingsLine()
                    // Unlike the other rows, this switch is also disabled while any status message
                    // is shown or when canTestScanner is false.
                    NativeExternalScannerSettings(
                        checked = settings.externalScannerEnabled,
                        enabled = !isBusy && statusMessage == null && canTestScanner,
                        onUpdate = { onUpdate("externalScannerEnabled", it) },
                        onTest = onTestScanner
                    )
                }
                SettingsGroup("录像设置") {
                    SettingsChoice(
                        "录像模式",
                        settings.workMode,
                        listOf("continuousScan" to "连续扫码", "sameCodeStop" to "同码停录"),
                        !isBusy,
                        expandedKey == "workMode",
                        { toggleSection("workMode") }
                    ) { onUpdate("workMode", it) }
                    SettingsLine()
                    // valueText is built from the stored number rather than looked up in the
                    // options. A value outside the list, such as 90, still reads "90 秒", and 0
                    // shows the no-limit label.
                    SettingsChoice(
                        "最大录制时间",
                        settings.maxRecordingSeconds,
                        listOf(
                            0 to "不限时",
                            30 to "30 秒",
                            60 to "60 秒",
                            120 to "120 秒",
                            180 to "180 秒",
                            300 to "300 秒"
                        ),
                        !isBusy,
                        expandedKey == "maxRecordingSeconds",
                        { toggleSection("maxRecordingSeconds") },
                        valueText = if (settings.maxRecordingSeconds == 0) {
                            "不限时"
                        } else {
                            "${settings.maxRecordingSeconds} 秒"
                        }
                    ) { onUpdate("maxRecordingSeconds", it) }
                    SettingsLine()
                    SettingsChoice(
                        "录制画面方向",
                        settings.recordingOrientation,
                        listOf("portrait" to "竖屏", "landscapeLeft" to "左横屏", "landscapeRight" to "右横屏"),
                        !isBusy,
                        expandedKey == "recordingOrientation",
                        { toggleSection("recordingOrientation") }
                    ) { onUpdate("recordingOrientation", it) }
                    SettingsLine()
                    SettingsChoice(
                        "录像画质",
                        settings.recordingSpec,
                        listOf("smooth720p30" to "流畅（720P）", "hd1080p30" to "高清（1080P）", "uhd4k30" to "超清（4K）"),
                        !isBusy,
                        expandedKey == "recordingSpec",
                        { toggleSection("recordingSpec") }
                    ) { onUpdate("recordingSpec", it) }
                    SettingsLine()
                    // The update key and the expanded key both use "preferredVideoCodec", while
                    // the value shown comes from settings.videoCodec.
                    SettingsChoice(
                        "视频编码",
                        settings.videoCodec,
                        listOf("hevc" to "H.265", "h264" to "H.264"),
                        !isBusy,
                        expandedKey == "preferredVideoCodec",
                        { toggleSection("preferredVideoCodec") },
                        labelOf = { value, text -> if (value == "hevc") "$text（更省空间）" else text }
                    ) { onUpdate("preferredVideoCodec", it) }
                    SettingsLine()
                    SettingsToggle("录像时收录声音", settings.recordAudioEnabled, !isBusy) {
                        onUpdate("recordAudioEnabled", it)
                    }
                    SettingsLine()
                    SettingsToggle("工作时使用最大媒体音量", settings.maxVolumeEnabled, !isBusy) {
                        onUpdate("maxVolumeEnabled", it)
                    }
                }
                SettingsNote("设备不支持所选编码或清晰度时会自动调整，工作台显示实际录像规格")
                SettingsGroup("备份与存储") {
                    SettingsToggle("自动备份", settings.lanBackupAutoEnabled, !isBusy) {
                        onUpdate("lanBackupAutoEnabled", it)
                    }
                    SettingsLine()
                    // Each entry pairs an update key with its row title and current value. index >
                    // 0 puts a divider only between rows, and one more divider follows after the
                    // loop.
                    listOf(
                        "unbackedRetention" to ("发货 · 未备份" to settings.unbackedRetention),
                        "backedRetention" to ("发货 · 已验证备份" to settings.backedRetention),
                        "returnUnbackedRetention" to ("退货 · 未备份" to settings.returnUnbackedRetention),
                        "returnBackedRetention" to ("退货 · 已验证备份" to settings.returnBackedRetention)
                    ).forEachIndexed { index, (key, row) ->
                        if (index > 0) SettingsLine()
                        SettingsChoice(
                            row.first,
                            row.second,
                            (if (key.contains("unbacked", true)) {
                                NativeSettingsStore.unbackedRetentions
                            } else {
                                NativeSettingsStore.backedRetentions
                            }).map { it to retentionLabel(it) },
                            !isBusy,
                            expandedKey == key,
                            { toggleSection(key) }
                        ) { if (it != row.second) onRetention(key, it) }
                    }
                    SettingsLine()
                    // Both storage rows are computed from the freeBytes argument on each
                    // recomposition. They do not depend on settings and are not clickable.
                    SettingsRow("可用录制空间") {
                        SettingsValue("${RecordingSpacePolicy.availableGigabytes(freeBytes)} GB")
                    }
                    SettingsLine()
                    SettingsRow("存储状态") {
                        SettingsValue(
                            if (RecordingSpacePolicy.hasRecordingHeadroom(freeBytes)) {
                                "存储空间充足"
                            } else {
                                "存储空间不足"
                            }
                        )
                    }
                }
                SettingsNote("备份清理规则已更新：已备份表示曾成功备份，按此期限或空间不足规则清理，不再检查电脑副本是否存在；两端都删除后将无法找回。原有开关与期限保持不变，未备份仍从录制时间起算，已备份从首次完成起算")
            }
            // The log, update and agreement groups sit outside the settings null check, so they
            // appear even while settings are loading or have failed.
            SettingsGroup("应用日志") {
                SettingsRow(
                    "导出日志",
                    trailing = { Text(if (hasPendingExport) "正在处理" else "保存文件", color = SettingsMuted, fontSize = 14.sp) },
                    modifier = Modifier.clickable(
                        enabled = !hasPendingExport,
                        role = Role.Button,
                        onClick = onExportLogs
                    )
                )
                SettingsLine()
                SettingsRow(
                    "分享日志",
                    modifier = Modifier.clickable(
                        enabled = !hasPendingExport,
                        role = Role.Button,
                        onClick = onShareLogs
                    ),
                    trailing = NativeSettingsScreenComposableSingletons.shareLogsTrailing
                )
            }
            SettingsNote("日志保存在本机，最多约 512 KB，包含版本、设备型号、可用空间和故障调用栈，导出或分享后可用于问题排查")

            SettingsGroup("版本更新") {
                // This row ignores isBusy, so copying the download link stays available during
                // saves.
                SettingsRow(
                    "下载最新版",
                    modifier = Modifier.clickable(
                        role = Role.Button,
                        onClickLabel = "复制下载链接",
                        onClick = onCopyDownload
                    ),
                    trailing = NativeSettingsScreenComposableSingletons.downloadLinkTrailing
                )
            }

            SettingsGroup("协议与说明") {
                SettingsRow("隐私政策", modifier = Modifier.clickable(role = Role.Button, onClick = onPrivacyPolicy), trailing = NativeSettingsScreenComposableSingletons.privacyPolicyTrailing)
                SettingsLine()
                SettingsRow("用户协议", modifier = Modifier.clickable(role = Role.Button, onClick = onUserAgreement), trailing = NativeSettingsScreenComposableSingletons.userAgreementTrailing)
                SettingsLine()
                // Withdrawing consent is disabled while isBusy is true, unlike the policy and
                // agreement rows above it.
                SettingsRow(
                    "撤回隐私同意",
                    modifier = Modifier.clickable(
                        enabled = !isBusy,
                        role = Role.Button,
                        onClick = onWithdrawConsent
                    ),
                    trailing = NativeSettingsScreenComposableSingletons.withdrawConsentTrailing
                )
            }
        }
    }
}

/**
 * Draws the group title as an accessibility heading, then puts the content in a white card with
 * 16dp rounded corners. Children are stacked in a Column, so callers add SettingsLine between rows
 * themselves.
 */
@Composable
fun SettingsGroup(title: String, content: @Composable ColumnScope.() -> Unit) {
    Text(
        title,
        color = SettingsMuted,
        fontSize = 14.sp,
        fontWeight = FontWeight.Medium,
        modifier = Modifier.padding(start = 4.dp, top = 18.dp, bottom = 8.dp).semantics { heading() }
    )
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = Color.White
    ) {
        Column { content() }
    }
}

/**
 * The caller's modifier is applied before the padding, so a clickable or toggleable modifier
 * covers the whole padded row. The title takes weight 1f and pushes trailing content to the end,
 * and the row is at least 52dp tall.
 */
@Composable
fun SettingsRow(title: String, modifier: Modifier = Modifier, trailing: @Composable RowScope.() -> Unit) {
    Row(
        modifier
            .fillMaxWidth()
            .heightIn(min = 52.dp)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        Arrangement.spacedBy(10.dp),
        Alignment.CenterVertically
    ) {
        Text(title, Modifier.weight(1f), color = SettingsInk, fontSize = 17.sp, lineHeight = 23.sp)
        trailing()
    }
}

/**
 * Shows the current value and a chevron on a clickable header. The click label and state
 * description tell accessibility services whether the section is open. Options are composed below
 * a divider only while expanded.
 */
@Composable
fun SettingsExpandable(
    title: String,
    value: String,
    enabled: Boolean,
    expanded: Boolean,
    onToggle: () -> Unit,
    content: @Composable () -> Unit
) {
    Column {
        SettingsRow(
            title,
            Modifier.clickable(
                enabled = enabled,
                onClickLabel = if (expanded) "收起选项" else "展开选项",
                role = Role.Button,
                onClick = onToggle
            ).semantics {
                stateDescription = if (expanded) "已展开" else "已收起"
            }
        ) {
            // With the title at weight 1f and the value at 1.05f, the value gets about 1.05/2.05,
            // roughly 51%, of the width left after the chevron and spacing. Long values then wrap
            // instead of crowding out the title.
            Text(
                value,
                Modifier.weight(1.05f),
                textAlign = TextAlign.End,
                fontSize = 16.sp,
                lineHeight = 22.sp,
                color = SettingsMuted
            )
            SettingsChevron(pointsDown = !expanded, pointsUp = expanded)
        }
        if (expanded) {
            SettingsLine()
            content()
        }
    }
}

/**
 * Generic single-choice list used by the settings page. The header text is valueText if given,
 * else the label of the option equal to selected, else an empty string when nothing matches. Each
 * option row is a radio-role selectable inside a selectableGroup.
 */
@Composable
private fun <T> SettingsChoice(
    title: String,
    selected: T,
    options: List<Pair<T, String>>,
    enabled: Boolean,
    expanded: Boolean,
    onToggle: () -> Unit,
    valueText: String? = null,
    labelOf: (T, String) -> String = { _, label -> label },
    detailOf: ((T) -> String)? = null,
    onSelect: (T) -> Unit
) {
    SettingsExpandable(title, valueText ?: options.firstOrNull { it.first == selected }?.second.orEmpty(), enabled, expanded, onToggle) {
        Column(Modifier.selectableGroup().padding(vertical = 6.dp)) {
            options.forEach { (option, label) ->
                val isSelected = option == selected
                Row(
                    Modifier
                        .fillMaxWidth()
                        .heightIn(min = 48.dp)
                        .selectable(
                            selected = isSelected,
                            enabled = enabled,
                            role = Role.RadioButton,
                            onClick = { if (!isSelected) onSelect(option) }
                        )
                        .padding(horizontal = 24.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        // labelOf can decorate a label. For the codec list, "hevc" with "H.265"
                        // becomes "H.265（更省空间）", and other values return the label unchanged.
                        Text(
                            labelOf(option, label),
                            color = if (isSelected) SettingsBlue else SettingsInk,
                            fontSize = 17.sp,
                            lineHeight = 23.sp,
                            fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal
                        )
                        // Detail text is shown under every option only when detailOf is given. The
                        // duplicate-scan rule list is the only caller that passes one.
                        if (detailOf != null) {
                            Text(detailOf(option), color = SettingsMuted, fontSize = 12.sp, lineHeight = 17.sp)
                        }
                    }
                    if (isSelected) SettingsCheckmark()
                }
            }
        }
    }
}

/**
 * Draws a tick from three points given as fractions of an 18dp canvas: (2.7, 9), (7.2, 13.5) and
 * (15.3, 4.5) dp. zipWithNext turns them into two round-capped segments.
 */
@Composable
fun SettingsCheckmark() {
    Canvas(Modifier.size(18.dp)) {
        val points = listOf(
            Offset(size.width * 0.15f, size.height * 0.50f),
            Offset(size.width * 0.40f, size.height * 0.75f),
            Offset(size.width * 0.85f, size.height * 0.25f)
        )
        points.zipWithNext().forEach { (from, to) ->
            drawLine(SettingsBlue, from, to, strokeWidth = 2.dp.toPx(), cap = StrokeCap.Round)
        }
    }
}

/**
 * The whole row is the toggleable target, with switch role semantics. The switch inside gets no
 * onChange, so it only shows state and does not take clicks of its own.
 */
@Composable
fun SettingsToggle(title: String, checked: Boolean, enabled: Boolean, onChange: (Boolean) -> Unit) {
    SettingsRow(
        title,
        Modifier.toggleable(
            value = checked,
            enabled = enabled,
            role = Role.Switch,
            onValueChange = onChange
        )
    ) {
        SettingsSwitch(checked, enabled)
    }
}

@Composable
private fun SettingsSwitch(
    checked: Boolean,
    enabled: Boolean,
    modifier: Modifier = Modifier,
    onChange: ((Boolean) -> Unit)? = null
) {
    // A null onCheckedChange makes the Material Switch non-interactive. Input then comes from the
    // enclosing toggleable row.
    Switch(
        checked = checked,
        onCheckedChange = onChange,
        enabled = enabled,
        modifier = modifier,
        colors = SwitchDefaults.colors(
            checkedThumbColor = Color.White,
            checkedTrackColor = SettingsBlue,
            uncheckedThumbColor = Color.White,
            uncheckedTrackColor = Color(0xFFCBCBCD),
            uncheckedBorderColor = Color.Transparent
        )
    )
}

@Composable
private fun SettingsValue(text: String) {
    Text(text, textAlign = TextAlign.End, fontSize = 16.sp, color = SettingsMuted)
}

@Composable
fun SettingsLine() {
    HorizontalDivider(color = SettingsDivider)
}

@Composable
fun SettingsNote(text: String) {
    Text(
        text,
        Modifier.padding(start = 4.dp, top = 8.dp, end = 4.dp),
        color = SettingsMuted,
        fontSize = 12.sp,
        lineHeight = 18.sp
    )
}

// Draws a left, down, up or (by default) right pointing chevron
@Composable
fun SettingsChevron(pointsBack: Boolean = false, pointsDown: Boolean = false, pointsUp: Boolean = false) {
    // The back variant is larger at 22dp and drawn later in ink with a 2.5dp stroke; every other
    // variant is 14dp, muted, with a 1.5dp stroke.
    Canvas(Modifier.size(if (pointsBack) 22.dp else 14.dp)) {
        // Checks run in order: back first, then down, then up. If several flags are true, the
        // first one wins; SettingsExpandable sets exactly one of down or up.
        val points = when {
            pointsBack -> listOf(Offset(size.width * 0.65f, size.height * 0.20f), Offset(size.width * 0.35f, size.height * 0.50f), Offset(size.width * 0.65f, size.height * 0.80f))
            pointsDown -> listOf(Offset(size.width * 0.25f, size.height * 0.40f), Offset(size.width * 0.50f, size.height * 0.65f), Offset(size.width * 0.75f, size.height * 0.40f))
            pointsUp -> listOf(Offset(size.width * 0.25f, size.height * 0.60f), Offset(size.width * 0.50f, size.height * 0.35f), Offset(size.width * 0.75f, size.height * 0.60f))
            else -> listOf(Offset(size.width * 0.40f, size.height * 0.20f), Offset(size.width * 0.70f, size.height * 0.50f), Offset(size.width * 0.40f, size.height * 0.80f))
        }
        points.zipWithNext().forEach { (from, to) ->
            drawLine(if (pointsBack) SettingsInk else SettingsMuted, from, to, strokeWidth = if (pointsBack) 2.5f.dp.toPx() else 1.5f.dp.toPx(), cap = StrokeCap.Round)
        }
    }
}

/**
 * Maps stored retention values to labels. "keepForever" and "immediately" have fixed texts. Any
 * other value loses a leading "days" and gets the day suffix, so "days30" becomes "30 天"; a value
 * without that prefix is shown unchanged before the suffix.
 */
private fun retentionLabel(value: String): String = when (value) {
    "keepForever" -> "不清除"
    "immediately" -> "立即清除"
    else -> "${value.removePrefix("days")} 天"
}
