/*
 * Renders a recording's detail screen, its save-and-share sheet and its edit sheet, all drawn with
 * the Detail color constants declared here. The caller owns every piece of state (record, busy,
 * notice, error, fullscreen) and gets every user action back through callbacks, so these
 * composables only display state and report clicks. The detail screen takes one of two layouts: a
 * bare fullscreen player, or a header, a scrolling body and a fixed action row. The edit sheet is
 * the only part that keeps its own state: a draft of three fields, which it hands to onSave as
 * strings.
 */
package app.talsaria.mobile.native_ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SheetValue
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.lightColorScheme
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.talsaria.mobile.native_db.RecordingEntity
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * These three colors have no visibility modifier, so other files can use them; the three below are
 * private to this file.
 */
val DetailGray = Color(0xFF5F636A)
val DetailMuted = Color(0xFF8A8E95)
val detailOrange = Color(0xFFF97316)
private val DetailInk = Color(0xFF17191D)
private val DetailSurface = Color(0xFFF5F5F7)
private val DetailRed = Color(0xFFE5484D)

/**
 * Only the listed slots are set. Every other slot keeps the lightColorScheme default, including
 * the error color that both sheets use for their error text when they are shown inside this theme.
 */
@Composable
fun RecordingDetailsTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = Color(0xFF3485F7),
            background = DetailSurface,
            onBackground = DetailInk,
            surface = Color.White,
            onSurface = DetailInk,
            onSurfaceVariant = DetailMuted,
        ),
        content = content,
    )
}

/**
 * The player is one movable content, shown inline or alone on a black screen while fullscreen.
 */
@Composable
fun RecordingDetailsScreen(
    record: RecordingEntity?,
    sizeLabel: String,
    durationLabel: String,
    busy: Boolean,
    notice: String?,
    onBack: () -> Unit,
    onEdit: () -> Unit,
    onCopy: () -> Unit,
    onDelete: () -> Unit,
    onClip: () -> Unit,
    onShare: () -> Unit,
    onOrderDetails: () -> Unit,
    onRetry: () -> Unit,
    fullscreen: Boolean,
    onFullscreen: (Boolean) -> Unit,
    player: @Composable () -> Unit,
) {
    // Fullscreen needs both the flag and a loaded record. If fullscreen is true while record is
    // still null, the normal layout below is drawn, showing the notice or loading text instead of
    // a black screen.
    if (fullscreen && record != null) {
        Box(Modifier.fillMaxSize().background(Color.Black)) {
            player()
            // The black box fills the whole screen with no insets, so safeDrawingPadding is
            // applied to the exit button alone to keep it clear of system bars and cutouts.
            IconButton({ onFullscreen(false) }, Modifier.align(Alignment.TopEnd).safeDrawingPadding()) {
                Icon(DetailIcons.ExitFullscreen, "退出全屏", tint = Color.White)
            }
        }
        // Returning here skips the normal layout, so player() is invoked in only one place per
        // composition.
        return
    }
    Column(Modifier.fillMaxSize().background(DetailSurface).safeDrawingPadding()) {
        Box(Modifier.fillMaxWidth().height(56.dp).padding(horizontal = 4.dp)) {
            // The back button is always shown. The edit button below appears only once a record
            // exists and is disabled while busy.
            IconButton(onBack, Modifier.align(Alignment.CenterStart), content = backIconContent)
            Text("录像详情", Modifier.align(Alignment.Center), DetailInk, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
            if (record != null) IconButton(onEdit, Modifier.align(Alignment.CenterEnd), enabled = !busy, content = editIconContent)
        }
        // weight(1f) gives this scrolling body whatever height the header and the action row
        // leave. That keeps the action row pinned to the bottom while the body scrolls.
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The notice is drawn first, so it also appears when the record failed to load.
            notice?.let {
                Row(
                    Modifier.fillMaxWidth().background(detailOrange.copy(alpha = .10f), RoundedCornerShape(12.dp)).padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(it, Modifier.weight(1f), detailOrange, fontSize = 13.sp)
                    // Retry reloads the record; it is offered only when nothing could be loaded.
                    if (record == null) TextButton(onRetry, content = retryButtonContent)
                }
            }
            // return@Column leaves only this scrolling column. The header and the bottom action
            // row are still composed. After this check, record is smart-cast to non-null for the
            // rest of the lambda.
            if (record == null) {
                if (notice == null) Text("正在读取录像", color = DetailMuted, fontSize = 14.sp)
                return@Column
            }
            // aspectRatio(1f) makes the player area square at full width, and clip keeps the
            // player's drawing inside the rounded corners.
            Box(Modifier.fillMaxWidth().aspectRatio(1f).clip(RoundedCornerShape(14.dp)).background(Color.Black)) {
                player()
                IconButton({ onFullscreen(true) }, Modifier.align(Alignment.TopEnd)) {
                    Icon(DetailIcons.Fullscreen, "全屏播放", tint = Color.White)
                }
            }
            Surface(shape = RoundedCornerShape(14.dp), color = Color.White) {
                Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // weight(1f) lets the tracking number take the spare width, which pushes
                        // the copy button and the type badge to the end of the row.
                        Text(record.trackingNumber, Modifier.weight(1f), DetailInk, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
                        IconButton(onCopy, content = copyTrackingNumberIconContent)
                        RecordingTypeBadge(record.operationMode)
                    }
                    // A new formatter is built on each composition, using the default locale and
                    // the device time zone. For example, startedAtMillis 0 on a device set to UTC
                    // shows 1970-01-01 00:00:00.
                    DetailLine("录制时间", SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date(record.startedAtMillis)))
                    DetailLine("录像时长", durationLabel)
                    DetailLine("文件大小", sizeLabel)
                    // Only the exact string VERIFIED counts as backed up. Any other value, in any
                    // letter case, shows as not backed up.
                    DetailLine("电脑备份", if (record.backupState == "VERIFIED") "已备份" else "未备份")
                    if (record.captureState == "INTERRUPTED") DetailLine("录像状态", "录制中断，已保留已录部分")
                    Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Icon(DetailIcons.Note, "备注", Modifier.size(20.dp), tint = DetailGray)
                        // Whitespace-only remarks count as empty. Both the text and the color test
                        // isBlank, so the placeholder always appears in the muted color.
                        Text(record.remark.ifBlank { "无备注" }, color = if (record.remark.isBlank()) DetailMuted else DetailInk, fontSize = 14.sp)
                    }
                    // The order JSON is never parsed here. A null or blank value hides the row,
                    // and any other text shows it.
                    if (!record.orderInfoJson.isNullOrBlank()) {
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            Icon(DetailIcons.Package, null, Modifier.size(20.dp), tint = DetailGray)
                            Text("已关联订单", Modifier.weight(1f), DetailInk, fontSize = 14.sp)
                            TextButton(onOrderDetails, content = viewOrderInfoButtonContent)
                        }
                    }
                }
            }
        }
        // Each DetailAction takes weight(1f), so the three buttons split the width equally. All
        // three are disabled together while busy.
        Row(Modifier.fillMaxWidth().padding(16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            DetailAction(DetailIcons.Delete, "删除", DetailRed, !busy, onDelete)
            DetailAction(DetailIcons.Cut, "裁剪", DetailInk, !busy, onClip)
            DetailAction(DetailIcons.Share, "分享", DetailInk, !busy, onShare)
        }
    }
}

/**
 * The title takes the spare width, so the value sits at the right edge of the row.
 */
@Composable
private fun DetailLine(title: String, value: String) {
    Row(Modifier.fillMaxWidth()) {
        Text(title, Modifier.weight(1f), DetailMuted, fontSize = 14.sp)
        Text(value, color = DetailInk, fontSize = 14.sp)
    }
}

/**
 * The RowScope receiver is what allows weight(1f). The icon and the label are given explicit
 * colors, so the button's own disabled color does not reach them; they switch to DetailMuted by
 * hand instead.
 */
@Composable
private fun RowScope.DetailAction(icon: ImageVector, label: String, tint: Color, enabled: Boolean, onClick: () -> Unit) {
    TextButton(onClick, Modifier.weight(1f).background(Color.White, RoundedCornerShape(12.dp)), enabled = enabled) {
        Icon(icon, null, Modifier.size(20.dp), tint = if (enabled) tint else DetailMuted)
        Text(label, Modifier.padding(start = 6.dp), if (enabled) tint else DetailMuted, fontSize = 15.sp)
    }
}

/**
 * Dismissing always reaches onDismiss; the caller cancels a running save or share there.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RecordingShareSheet(
    busy: Boolean,
    status: String?,
    error: String?,
    onSave: () -> Unit,
    onShare: () -> Unit,
    onClip: () -> Unit,
    onDismiss: () -> Unit,
) {
    // skipPartiallyExpanded opens the sheet fully. No confirmValueChange is given, so this sheet
    // can be swiped away even while busy.
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true), containerColor = Color.White) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp).padding(bottom = 24.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text("保存与分享", color = DetailInk, fontSize = 18.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(bottom = 8.dp))
            ShareSheetItem(DetailIcons.Save, "保存到手机相册", !busy, onSave)
            ShareSheetItem(DetailIcons.Share, "分享录像", !busy, onShare)
            ShareSheetItem(DetailIcons.Cut, "裁剪片段后分享", !busy, onClip)
            // The progress bar and status show only while busy, and a status passed while not busy
            // is not drawn. The error below shows whether busy or not.
            if (busy) {
                LinearProgressIndicator(Modifier.fillMaxWidth().padding(top = 8.dp))
                status?.let { Text(it, color = DetailMuted, fontSize = 13.sp) }
            }
            error?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = 13.sp, modifier = Modifier.padding(top = 8.dp)) }
        }
    }
}

/**
 * Items fill the full width with the label weighted, so a row's whole width is tappable and labels
 * line up after the icon.
 */
@Composable
private fun ShareSheetItem(icon: ImageVector, label: String, enabled: Boolean, onClick: () -> Unit) {
    TextButton(onClick, Modifier.fillMaxWidth(), enabled = enabled) {
        Icon(icon, null, Modifier.size(22.dp), tint = if (enabled) DetailGray else DetailMuted)
        Text(label, Modifier.weight(1f).padding(start = 12.dp), if (enabled) DetailInk else DetailMuted, fontSize = 16.sp)
    }
}

/**
 * With remarkOnly, tracking number and type stay as they are and only the remark can change.
 * The sheet cannot be swiped away while busy; the caller's onDismiss applies the same rule.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RecordingEditSheet(
    record: RecordingEntity,
    remarkOnly: Boolean,
    busy: Boolean,
    error: String?,
    onDismiss: () -> Unit,
    onSave: (String, String, String) -> Unit,
) {
    // Keying on recordingId keeps the draft through recomposition and saved-state restores, and
    // resets it when a different recording is passed. If the same record is updated from outside,
    // the draft keeps its older values.
    var tracking by rememberSaveable(record.recordingId) { mutableStateOf(record.trackingNumber) }
    var mode by rememberSaveable(record.recordingId) { mutableStateOf(record.operationMode) }
    var remark by rememberSaveable(record.recordingId) { mutableStateOf(record.remark) }
    // The sheet state and its confirmValueChange lambda are remembered once. Reading busy through
    // this updated state lets the lambda see the current value and refuse the Hidden target while
    // busy is true.
    val busyState by rememberUpdatedState(busy)
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true, confirmValueChange = { it != SheetValue.Hidden || !busyState })
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState, containerColor = Color.White) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp).padding(bottom = 24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("编辑录像信息", Modifier.weight(1f), DetailInk, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                // Closing with the header button is disabled while busy, matching the rule on
                // swipe dismissal.
                IconButton(onDismiss, enabled = !busy, content = closeEditIconContent)
            }
            // With remarkOnly the field is locked, but its value is still passed to onSave
            // unchanged.
            OutlinedTextField(tracking, { tracking = it }, Modifier.fillMaxWidth(), enabled = !busy && !remarkOnly, label = { Text("快递单号") }, singleLine = true)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Only these two types are offered. If record.operationMode matches neither value,
                // no chip is selected until one is tapped, and with remarkOnly none can be tapped.
                listOf(RecordingType.SHIPPING, RecordingType.RETURN).forEach { type ->
                    FilterChip(mode == type.value, { mode = type.value }, { Text(type.label) }, enabled = !busy && !remarkOnly)
                }
            }
            OutlinedTextField(remark, { remark = it }, Modifier.fillMaxWidth(), enabled = !busy, label = { Text("备注") }, minLines = 2, maxLines = 5)
            error?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = 13.sp) }
            // The three drafts go to onSave in the order tracking number, mode, remark, with no
            // trimming or checks here.
            Button({ onSave(tracking, mode, remark) }, Modifier.fillMaxWidth(), enabled = !busy) {
                Text(if (busy) "正在保存" else "保存")
            }
        }
    }
}
