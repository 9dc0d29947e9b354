/*
 * Renders the barcode scan rule settings and the custom rule editor in Compose.
 * NativeScanRuleSettings lists the two presets plus a custom entry. Choosing a preset or changing
 * its minimum length goes out through onUpdate as a string key and a value, while the custom entry
 * only calls onCustom. NativeCustomScanRulesScreen keeps draft values in rememberSaveable and
 * rebuilds a CustomScanRules candidate on every recomposition. It hands that candidate to onSave
 * only when building it succeeded. Both screens share the private option row, the 8–40 length
 * stepper, the note text style and the prefix editor.
 */
package app.talsaria.mobile.native_ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.talsaria.mobile.domain.model.CustomScanRules
import app.talsaria.mobile.domain.model.ScanBaseRule
import app.talsaria.mobile.domain.model.ScanRulePreset
import app.talsaria.mobile.domain.model.ScanRuleSettings

/**
 * Reports changes as key/value pairs rather than changing settings itself. Choosing a preset sends
 * "scanRulePreset" with the enum name. A length change sends "minimumBarcodeLength" or
 * "internationalMinimumBarcodeLength" with the new Int. The header summary is
 * settings.preset.title.
 */
@Composable
fun NativeScanRuleSettings(
    settings: ScanRuleSettings,
    enabled: Boolean,
    expanded: Boolean,
    onToggle: () -> Unit,
    onUpdate: (String, Any) -> Unit,
    onCustom: () -> Unit,
) {
    SettingsExpandable(
        "扫码规则",
        settings.preset.title,
        enabled,
        expanded,
        onToggle,
    ) {
        // 只有国内/国际可在此展开；自定义通过 onCustom 打开编辑页。
        Column(
            Modifier.selectableGroup(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Each preset reads its own stored minimum, so the two presets keep separate lengths.
            // For example, with domesticMinimumLength 10 and internationalMinimumLength 12, the
            // rows read "最少 10 位" and "最少 12 位".
            listOf(
                ScanRulePreset.DOMESTIC,
                ScanRulePreset.INTERNATIONAL_ONE_D,
            ).forEach { preset ->
                val domestic = preset == ScanRulePreset.DOMESTIC
                val baseRule =
                    if (domestic) ScanBaseRule.DOMESTIC else ScanBaseRule.INTERNATIONAL_ONE_D
                val minimumLength = if (domestic) {
                    settings.domesticMinimumLength
                } else {
                    settings.internationalMinimumLength
                }
                val selected = settings.preset == preset
                ScanRuleOption(
                    preset.title,
                    "最少 $minimumLength 位 · ${
                        if (domestic) {
                            "常见面单，过滤商品码"
                        } else {
                            "仅接收一维码，过滤商品码"
                        }
                    }",
                    selected,
                    domestic,
                    enabled,
                ) {
                    // Tapping the preset that is already selected returns early, so no redundant
                    // update is sent.
                    if (selected) return@ScanRuleOption
                    onUpdate("scanRulePreset", preset.name)
                }
                // Only the selected preset expands its detail panel, so at most one stepper shows
                // at a time. When CUSTOM is selected, neither panel appears.
                if (selected) {
                    Column(
                        Modifier
                            .padding(horizontal = 16.dp)
                            .padding(bottom = 16.dp)
                            .background(SettingsBackground, RoundedCornerShape(12.dp))
                            .padding(12.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        ScanMinimumLength(
                            minimumLength,
                            enabled,
                        ) {
                            // The key comes from the same domestic flag that chose the displayed
                            // value, so the stepper writes back to the field it read.
                            onUpdate(
                                if (domestic) {
                                    "minimumBarcodeLength"
                                } else {
                                    "internationalMinimumBarcodeLength"
                                },
                                it,
                            )
                        }
                        ScanNote("少于 $minimumLength 位的单号不接收。可设 8～40 位，修改后自动保存")
                        ScanNote(baseRule.detail)
                        ScanNote("用于当前基础模式的工作扫码和历史扫码搜索")
                    }
                }
                SettingsLine()
            }
            // Unlike the preset rows, this row calls onCustom even when already selected, so it
            // always opens the editor. It shows the chevron and no default badge. Its summary
            // shows the saved custom rules only while CUSTOM is the active preset.
            ScanRuleOption(
                "自定义规则",
                if (settings.preset == ScanRulePreset.CUSTOM) {
                    settings.custom.summary
                } else {
                    "选择基础规则，设置位数和前缀筛选"
                },
                settings.preset == ScanRulePreset.CUSTOM,
                false,
                enabled,
                true,
            ) {
                onCustom()
            }
        }
    }
}

/**
 * The whole row is one selectable with the RadioButton role, so a tap anywhere fires onClick and
 * accessibility treats it as a radio item. Disabled rows ignore taps. The FlowRow lets the "默认"
 * badge wrap under a long title.
 */
@Composable
private fun ScanRuleOption(
    title: String,
    summary: String,
    selected: Boolean,
    recommended: Boolean,
    enabled: Boolean,
    showNavigationHint: Boolean = false,
    onClick: () -> Unit,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .selectable(
                selected,
                enabled,
                role = Role.RadioButton,
                onClick = onClick,
            )
            .padding(horizontal = 20.dp, vertical = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Text(title, color = SettingsInk, fontSize = 17.sp, fontWeight = FontWeight.Medium)
                if (recommended) {
                    Text(
                        "默认",
                        Modifier
                            .background(SettingsBackground, RoundedCornerShape(4.dp))
                            .padding(horizontal = 5.dp, vertical = 2.dp),
                        color = SettingsMuted,
                        fontSize = 12.sp,
                    )
                }
            }
            ScanNote(summary)
        }
        if (selected) SettingsCheckmark()
        if (showNavigationHint) SettingsChevron()
    }
}

/**
 * Iterating over -1 then +1 draws the minus button, then the value label, then the plus button,
 * giving "− value +". A button is enabled only if its result stays within 8..40. For example, at 8
 * the minus button is off because 7 is out of range, and at 40 the plus button is off. So onChange
 * only ever receives in-range values.
 */
@Composable
private fun ScanMinimumLength(
    minimumLength: Int,
    enabled: Boolean,
    onChange: (Int) -> Unit,
) {
    FlowRow(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(
            "单号最少位数",
            Modifier.align(Alignment.CenterVertically),
            color = SettingsInk,
            fontSize = 17.sp,
            fontWeight = FontWeight.Medium,
        )
        Row(
            Modifier.align(Alignment.CenterVertically),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            listOf(-1, 1).forEach { delta ->
                if (delta > 0) {
                    Text(
                        "$minimumLength 位",
                        Modifier.widthIn(min = 52.dp),
                        color = SettingsInk,
                        fontSize = 17.sp,
                        textAlign = TextAlign.Center,
                    )
                }
                TextButton(
                    { onChange(minimumLength + delta) },
                    Modifier
                        .size(44.dp)
                        .background(Color.White, RoundedCornerShape(8.dp))
                        .semantics(false) {
                            // Gives each button a spoken action label instead of the bare "−" or
                            // "+" glyph.
                            contentDescription = if (delta < 0) "减少单号最少位数" else "增加单号最少位数"
                        },
                    enabled = enabled && minimumLength + delta in 8..40,
                    contentPadding = PaddingValues(0.dp),
                ) {
                    Text(
                        if (delta < 0) "−" else "+",
                        fontSize = 28.sp,
                    )
                }
            }
        }
    }
}

/**
 * Shared muted 13sp style for the secondary text used across both screens.
 */
@Composable
private fun ScanNote(
    text: String,
) = Text(text, color = SettingsMuted, fontSize = 13.sp, lineHeight = 19.sp)

/**
 * Draft state is stored as an enum name, an Int and two strings so rememberSaveable can keep it
 * across configuration changes. The initial lambdas run only on first composition, so a later
 * change to saved does not reset drafts already being edited.
 */
@Composable
fun NativeCustomScanRulesScreen(
    saved: CustomScanRules,
    saving: Boolean,
    error: String?,
    onBack: () -> Unit,
    onSave: (CustomScanRules) -> Unit,
) {
    var base by rememberSaveable { mutableStateOf(saved.baseRule.name) }
    var minimum by rememberSaveable { mutableIntStateOf(saved.minimumLength) }
    // Prefixes are joined one per line to match the editor's hint, and are parsed back from the
    // same newline format.
    var required by rememberSaveable { mutableStateOf(saved.requiredPrefixes.joinToString("\n")) }
    var excluded by rememberSaveable { mutableStateOf(saved.excludedPrefixes.joinToString("\n")) }
    // valueOf succeeds here because base is only ever set to saved.baseRule.name or to an entry's
    // name below.
    val selectedBase = ScanBaseRule.valueOf(base)
    // 解析失败时保存按钮不可用，并显示失败原因。
    val candidate = runCatching {
        // runCatching captures any exception, including one thrown by the CustomScanRules
        // constructor itself, not only prefix parse errors. Any such failure becomes a failed
        // candidate.
        CustomScanRules(
            selectedBase,
            minimum,
            parsePrefixField("前缀要求", required),
            parsePrefixField("过滤前缀", excluded),
        )
    }
    Column(
        Modifier
            .fillMaxSize()
            .background(SettingsBackground)
            .safeDrawingPadding()
            .imePadding(),
    ) {
        Box(
            Modifier
                .fillMaxWidth()
                .height(60.dp)
                .padding(horizontal = 12.dp),
        ) {
            IconButton(
                onClick = onBack,
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .background(Color.White, CircleShape)
                    .semantics(false) { contentDescription = "返回" },
                enabled = !saving,
                content = scanRuleChevronContent,
            )
            Text(
                "自定义规则",
                Modifier.align(Alignment.Center),
                color = SettingsInk,
                fontSize = 21.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
        SettingsLine()
        Column(
            Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp)
                .padding(bottom = 20.dp),
        ) {
            SettingsNote("按你的业务设置，保存后用于工作扫码")
            SettingsGroup("基础规则") {
                // Tapping a base rule changes only the draft base. The minimum and the prefix
                // texts stay as they are, which matches the note shown under this group.
                ScanBaseRule.entries.forEach { rule ->
                    ScanRuleOption(
                        rule.title,
                        rule.detail,
                        rule == selectedBase,
                        false,
                        !saving,
                    ) { base = rule.name }
                }
                SettingsLine()
                Box(
                    Modifier.padding(16.dp),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // The stepper writes straight into the draft minimum. Nothing is saved until
                    // the Save button is pressed.
                    ScanMinimumLength(minimum, !saving) { minimum = it }
                }
            }
            SettingsNote("切换基础规则会保留下面的位数和前缀，保存后生效")

            PrefixEditor(
                "前缀要求",
                "只接收这些前缀",
                "可留空",
                "符合任意一项即可，每行一个",
                "例如：\nSF\nYT",
                required,
                !saving,
            ) { required = it }
            SettingsNote("填写后，只录制以任一前缀开头的单号，不区分大小写；留空表示不限制前缀")
            PrefixEditor(
                "过滤前缀",
                "忽略这些前缀",
                "优先过滤",
                "以其中任意前缀开头的单号不会触发录像",
                "例如：\nSF99",
                excluded,
                !saving,
            ) { excluded = it }
            SettingsNote("过滤前缀优先，不区分大小写；留空表示不过滤")

            // This warning needs a valid candidate and a non-empty coveredRequirements, with items
            // joined by "、". It is informational only and does not disable Save.
            val overlap = candidate.getOrNull()?.coveredRequirements
                ?.takeIf { it.isNotEmpty() }
            overlap?.let {
                Text(
                    "前缀要求中的 ${it.joinToString("、")} 也会被过滤",
                    Modifier.padding(top = 12.dp),
                    color = Color(0xFFF97316),
                    fontSize = 13.sp,
                )
            }
            SettingsNote("自定义位数和前缀只用于工作录制；历史扫码沿用基础预设的位数。同码停录仍按当前录像模式执行")
            (candidate.exceptionOrNull()?.message ?: error)?.let {
                Text(
                    it,
                    Modifier.padding(top = 12.dp),
                    color = MaterialTheme.colorScheme.error,
                    fontSize = 13.sp,
                )
            }
        }
        Column(
            Modifier
                .fillMaxWidth()
                .padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The click sends the candidate built from the current drafts. getOrNull skips the
            // call on failure, even though the button is already disabled in that case.
            Button(
                onClick = { candidate.getOrNull()?.let(onSave) },
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp),
                enabled = !saving && candidate.isSuccess,
                shape = RoundedCornerShape(14.dp),
            ) { Text(if (saving) "正在保存" else "保存并使用", fontSize = 17.sp) }
            ScanNote("返回不切换规则，保存后才生效")
        }
    }
}

// 解析失败时在错误信息前加上字段名。
private fun parsePrefixField(label: String, text: String): List<String> = try {
    // Only IllegalArgumentException is re-thrown with the label prefixed, so a message "X" from
    // the required field becomes "前缀要求：X". Any other exception propagates unlabelled, and
    // runCatching in the caller catches it.
    CustomScanRules.parsePrefixes(text)
} catch (cause: IllegalArgumentException) {
    throw IllegalArgumentException("$label：${cause.message}")
}

/**
 * A stateless multi-line field whose value and changes belong to the caller. The title serves both
 * as the group header and as the field label.
 */
@Composable
private fun PrefixEditor(
    title: String,
    description: String,
    badge: String,
    hint: String,
    example: String,
    value: String,
    enabled: Boolean,
    onValueChange: (String) -> Unit,
) = SettingsGroup(title) {
    Column(
        Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            Text(
                description,
                color = SettingsInk,
                fontSize = 17.sp,
            )
            ScanNote(badge)
        }
        ScanNote(hint)
        OutlinedTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 120.dp),
            enabled = enabled,
            label = { Text(title) },
            placeholder = { Text(example) },
            minLines = 3,
            singleLine = false,
            shape = RoundedCornerShape(10.dp),
        )
        // This limit note is static text. The editor does no checking itself, and the text is only
        // validated when the caller parses it into the candidate.
        ScanNote("每条 1～40 位，每组最多 100 条")
    }
}
