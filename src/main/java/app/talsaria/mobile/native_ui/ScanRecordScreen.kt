/*
 * Draws the recording workbench over a full-screen camera preview and turns the caller's state
 * into controls that call back to the activity. ScanRecordScreen collects the view model's state
 * and passes it on three ways: WorkbenchVoice speaks cues, WorkbenchStatus draws the status card
 * and WorkbenchActions draws the bottom buttons. The top row, notices, lens popup and dialogs read
 * the plain parameters. Besides the voice cues' last model, the only local state is whether the
 * manual entry dialog and the lens panel are open. fillPreview scales the TextureView so the
 * preview keeps its aspect ratio.
 */
package app.talsaria.mobile.native_ui

import android.graphics.Matrix
import android.view.TextureView
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Popup
import app.talsaria.mobile.WorkCameraOption
import app.talsaria.mobile.domain.model.ScanRuleSettings
import kotlin.math.abs

/**
 * The recording workbench: camera preview, the recording state with its order, notices, and the
 * work, manual entry, lens, torch, facing and probe controls. Every action is the activity's own.
 */
@Composable
internal fun ScanRecordScreen(
    previewBinding: NativePreviewBinding?,
    permissionGate: NativeCameraPermissionGate,
    sessionSnapshotStore: RecordingSessionSnapshotStore,
    speechQueue: NativeSpeechQueue,
    viewModel: RecordingViewModel,
    cameraReady: Boolean,
    configuring: Boolean,
    cameraError: String?,
    cameraInfo: NativeCameraInfo?,
    scanning: Boolean,
    pairingQr: Boolean,
    scanNotice: String?,
    cameraRecoveryNotice: String?,
    recordAudio: Boolean,
    receiverNotice: String?,
    receiverRetryAvailable: Boolean,
    storageCoordinator: NativeStorageCoordinator?,
    operationMode: String,
    workMode: String,
    scanRules: ScanRuleSettings,
    externalScannerEnabled: Boolean,
    onClose: () -> Unit,
    scanFlowBusy: Boolean,
    onPairQr: () -> Unit,
    onCancelPairing: () -> Unit,
    onScan: () -> Unit,
    onOperationModeChange: (String) -> Unit,
    canSwitchWorkLens: Boolean,
    onSwitchWorkLens: (WorkCameraOption) -> Unit,
    onSelectLens: (String?) -> Unit,
    onEndScan: () -> Unit,
    onManualStart: (String) -> Unit,
    onComplete: () -> Unit,
    onTorch: () -> Unit,
    onSwitchFacing: () -> Unit,
    onProbe: () -> Unit,
    onRequestPermissions: () -> Unit,
    onRetryReceiver: () -> Unit,
) {
    // Every new state from the view model recomposes the screen, and the same model feeds voice,
    // status and actions, so all three always agree.
    val model by viewModel.state.collectAsState()
    // Plain remember, not rememberSaveable, so this flag and the next reset to closed whenever
    // this composable leaves composition or the activity is recreated.
    var manualEntry by remember { mutableStateOf(false) }
    var lensPanel by remember { mutableStateOf(false) }
    // The last model is kept so a later visit can tell how the previous session ended.
    DisposableEffect(sessionSnapshotStore, viewModel) { DisposeSnapshotSaver(sessionSnapshotStore, viewModel) }
    // Called on every recomposition; the voice keeps its own copy of the previous model and only
    // speaks on a change.
    WorkbenchVoice(model, speechQueue)

    // RecordingPreparingScreen uses the same dark scheme with the same blue primary.
    MaterialTheme(colorScheme = darkColorScheme(primary = Color(0xFF3B82F6))) {
        Box(Modifier.fillMaxSize().background(Color.Black)) {
            // No binding means no preview view at all; the notices and controls below still draw
            // over black.
            previewBinding?.let { binding ->
                key(binding) {
                    // key(binding) throws away the old AndroidView when the binding changes, so
                    // factory runs again and the new binding is attached to a fresh TextureView.
                    // Without the key, factory would run only once and a new binding would never
                    // be attached.
                    AndroidView(
                        factory = { context ->
                            TextureView(context).apply {
                                contentDescription = "录像预览"
                                binding.attach(this)
                            }
                        },
                        update = { view -> fillPreview(view, cameraInfo?.previewAspectRatio) },
                        modifier = Modifier.fillMaxSize(),
                    )
                }
            }
            // safeDrawingPadding keeps the controls clear of bars and cutouts, while the preview
            // behind it still fills the whole screen.
            Column(
                Modifier.fillMaxSize().safeDrawingPadding().padding(horizontal = 16.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    SymbolButton(WorkbenchSymbol.Close, "关闭录像", onClick = onClose)
                    Spacer(Modifier.weight(1f))
                    // The current mode's button is disabled and marked with a check; the other is
                    // dimmed to 60% white. Tapping sends its key, "shipping" or "return", and the
                    // label flips only once the caller passes the new operationMode back.
                    listOf("shipping" to "发货", "return" to "退货").forEach { (mode, label) ->
                        TextButton(
                            onClick = { onOperationModeChange(mode) },
                            enabled = mode != operationMode,
                        ) {
                            Text(
                                if (mode == operationMode) "$label ✓" else label,
                                color = if (mode == operationMode) Color.White else Color.White.copy(alpha = 0.6f),
                                fontWeight = FontWeight.SemiBold,
                            )
                        }
                    }
                    Spacer(Modifier.weight(1f))
                    // The icon shows the action a tap takes: with the torch on it shows FlashOff.
                    // The flashAvailable == true test also smart-casts cameraInfo to non-null for
                    // the lines inside.
                    if (cameraInfo?.flashAvailable == true) SymbolButton(
                        if (cameraInfo.torchEnabled) WorkbenchSymbol.FlashOff else WorkbenchSymbol.FlashOn,
                        if (cameraInfo.torchEnabled) "关闭补光灯" else "打开补光灯",
                        enabled = cameraReady && !configuring,
                        onClick = onTorch,
                    )
                    // Unlike the torch, switching facing is blocked while the scan flow is busy,
                    // not while configuring.
                    if (cameraInfo?.canSwitchCamera == true) SymbolButton(
                        WorkbenchSymbol.FlipCamera, "切换前后摄像头",
                        enabled = cameraReady && !scanFlowBusy,
                        onClick = onSwitchFacing,
                    )
                    // The Box gives the lens popup an anchor next to the camera button. The button
                    // is shown only when the camera reports at least one zoom option.
                    if (cameraInfo?.zoomOptions.orEmpty().isNotEmpty()) Box {
                        SymbolButton(
                            WorkbenchSymbol.Camera, "选择镜头",
                            enabled = canSwitchWorkLens,
                            onClick = { lensPanel = !lensPanel },
                        )
                        // The panel shows only while both the flag and canSwitchWorkLens are true.
                        // If switching becomes disallowed, lensPanel is left as it is, so the
                        // panel comes back once switching is allowed again. cameraInfo is non-null
                        // here because the enclosing check needed its zoomOptions. Each choice
                        // closes the panel before calling out.
                        if (lensPanel && canSwitchWorkLens) LensPanel(
                            cameraInfo!!,
                            onSwitchWorkLens = { lensPanel = false; onSwitchWorkLens(it) },
                            onSelectLens = { lensPanel = false; onSelectLens(it) },
                            onDismiss = { lensPanel = false },
                        )
                    }
                }
                // Notices stack in a fixed order, each shown only when its value is non-null:
                // storage banner (amber), receiver notice, camera recovery (amber), camera error
                // (red).
                storageCoordinator?.banner?.let { Notice(it, Color(0xFFF59E0B)) }
                // When retry is available, it sits inline beside the receiver notice.
                receiverNotice?.let { notice ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(notice, Modifier.weight(1f), Color.White.copy(alpha = 0.8f), fontSize = 13.sp)
                        if (receiverRetryAvailable) TextButton(onClick = onRetryReceiver) { Text("重试") }
                    }
                }
                // Without a notice, retry still gets its own full label so the way back to order
                // receiving stays visible.
                if (receiverNotice == null && receiverRetryAvailable) TextButton(onClick = onRetryReceiver) { Text("重新开启订单接收") }
                cameraRecoveryNotice?.let { Notice(it, Color(0xFFF59E0B)) }
                cameraError?.let { Notice(it, Color(0xFFEF4444)) }
                // The weighted spacer pushes the status card and action buttons to the bottom of
                // the column.
                Spacer(Modifier.weight(1f))
                WorkbenchStatus(
                    model = model,
                    cameraReady = cameraReady,
                    configuring = configuring,
                    cameraInfo = cameraInfo,
                    scanning = scanning,
                    pairingQr = pairingQr,
                    scanNotice = scanNotice,
                    recordAudio = recordAudio,
                    workMode = workMode,
                    externalScannerEnabled = externalScannerEnabled,
                )
                // permissionsGranted is asked with recordAudio && !pairingQr, so while pairing the
                // audio setting never counts toward the check.
                WorkbenchActions(
                    model = model,
                    permissionsGranted = permissionGate.isGranted(recordAudio && !pairingQr),
                    cameraReady = cameraReady,
                    scanning = scanning,
                    pairingQr = pairingQr,
                    scanFlowBusy = scanFlowBusy,
                    onRequestPermissions = onRequestPermissions,
                    onScan = onScan,
                    onEndScan = onEndScan,
                    onPairQr = onPairQr,
                    onCancelPairing = onCancelPairing,
                    onComplete = onComplete,
                    onManual = { manualEntry = true },
                    onProbe = onProbe,
                    onRetrySave = viewModel::retrySave,
                    onClearError = viewModel::clearError,
                )
            }
        }
        // Shown only when the coordinator has a dialog message. remember(coordinator) keeps one
        // action object per coordinator across recompositions, for both dismissing and confirming.
        storageCoordinator?.let { coordinator ->
            coordinator.dialog?.let { message ->
                AlertDialog(
                    onDismissRequest = remember(coordinator) { ScanRecordSheetDismissAction(coordinator) },
                    confirmButton = {
                        TextButton(onClick = remember(coordinator) { ScanRecordDismissAction(coordinator) }) { Text("知道了") }
                    },
                    title = { Text("存储提醒") },
                    text = { Text(message) },
                )
            }
        }
        // The label shows minimumLength, but the dialog itself only requires non-blank text; the
        // text goes to onManualStart as typed, after the dialog has closed itself.
        if (manualEntry) ManualEntryDialog(
            minimumLength = scanRules.workMinimumLength,
            onConfirm = { manualEntry = false; onManualStart(it) },
            onDismiss = { manualEntry = false },
        )
    }
}

/** Speaks the recording's start, stop, duplicate and failure as the state moves. */
@Composable
private fun WorkbenchVoice(model: RecordingUiModel, speechQueue: NativeSpeechQueue) {
    // Seeded with the first model, so the first run of the effect compares the model with itself
    // and says nothing, even when a recording is already under way.
    var previous by remember { mutableStateOf(model) }
    // Restarts only when the model is unequal to the last one. previous is updated before
    // speaking, so the next change is compared with this model.
    LaunchedEffect(model) {
        val before = previous
        previous = model
        // when speaks at most one of the three state cues per change, the first that matches.
        when {
            // The cue keys on the recording id, not the state alone: RECORDING with id A followed
            // by RECORDING with id B speaks "recordingStarted" again.
            model.state == RecordingUiState.RECORDING && model.recordingId != before.recordingId ->
                speechQueue.enqueueFixed("recordingStarted")
            // Only the STOPPING to IDLE step counts as a stop. ERROR to IDLE, or STARTING to IDLE,
            // stays silent.
            model.state == RecordingUiState.IDLE && before.state == RecordingUiState.STOPPING ->
                speechQueue.enqueueFixed("recordingStopped")
            // Spoken once on entering ERROR; staying in ERROR with a changed message says nothing
            // more.
            model.state == RecordingUiState.ERROR && before.state != RecordingUiState.ERROR ->
                speechQueue.enqueueFixed("recordingFailed", warning = true)
        }
        // An explicit duplicate wins; otherwise the tracking number counts when repeatedSameDay is
        // set. The same rule applied to the previous model means each number warns once in a row,
        // whatever the state cue above did.
        val duplicate = model.duplicateTrackingNumber ?: model.trackingNumber?.takeIf { model.repeatedSameDay }
        if (duplicate != null && duplicate != (before.duplicateTrackingNumber ?: before.trackingNumber?.takeIf { before.repeatedSameDay })) {
            speechQueue.enqueueFixed("duplicateOrderWarning", warning = true, incidentKey = "duplicate:$duplicate")
        }
    }
}

@Composable
private fun WorkbenchStatus(
    model: RecordingUiModel,
    cameraReady: Boolean,
    configuring: Boolean,
    cameraInfo: NativeCameraInfo?,
    scanning: Boolean,
    pairingQr: Boolean,
    scanNotice: String?,
    recordAudio: Boolean,
    workMode: String,
    externalScannerEnabled: Boolean,
) {
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(Color.Black.copy(alpha = 0.55f)).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // In IDLE, pairing is checked before scanning, so the pairing title wins when both flags
        // are set.
        val title = when (model.state) {
            RecordingUiState.IDLE -> when {
                pairingQr -> "正在扫描电脑连接二维码"
                scanning -> "工作中 · 等待扫描面单"
                else -> "工作已停止"
            }
            RecordingUiState.STARTING -> "正在开始录像"
            RecordingUiState.RECORDING -> "录像中"
            RecordingUiState.SPLITTING -> "正在换单"
            RecordingUiState.STOPPING -> "正在保存录像"
            // The error title prefers the model's own message and falls back to a generic text
            // when it is null.
            RecordingUiState.ERROR -> model.errorMessage ?: "录像异常"
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The spinner shows while configuring, or while the camera is not ready, except during
            // QR pairing.
            if (configuring || (!cameraReady && !pairingQr)) {
                CircularProgressIndicator(Modifier.size(16.dp), Color.White, strokeWidth = 2.dp)
            }
            Text(title, color = if (model.state == RecordingUiState.ERROR) Color(0xFFEF4444) else Color.White, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
        }
        model.trackingNumber?.let { Text("单号：$it", color = Color.White, fontSize = 16.sp) }
        if (model.repeatedSameDay) Text("该单号今天已录过，请确认", color = Color(0xFFF59E0B), fontSize = 13.sp)
        model.duplicateTrackingNumber?.let { Text("重复单号 $it，未开始录像", color = Color(0xFFEF4444), fontSize = 13.sp) }
        // The order JSON is parsed once per distinct string. runCatching turns a parse failure
        // into null, so a bad payload hides the summary instead of crashing the screen.
        model.orderInfoJson?.let { json ->
            val order = remember(json) { runCatching { NativeOrderSummary(json) }.getOrNull() }
            // Orders flagged with a refund warning show in red; others in 85% white.
            order?.let { Text(it.summary, color = if (it.hasRefundWarning) Color(0xFFEF4444) else Color.White.copy(alpha = 0.85f), fontSize = 14.sp) }
        }
        scanNotice?.let { Text(it, color = Color.White.copy(alpha = 0.85f), fontSize = 14.sp) }
        // listOfNotNull drops the null entries. Return mode, workMode "sameCodeStop", scanner on
        // and audio off give "退货 · 同码停止 · 扫码枪 · 未开启收音", plus the capability message when
        // cameraInfo exists. Any workMode but "sameCodeStop" shows "扫新单换单".
        val details = listOfNotNull(
            if (model.operationMode == "return") "退货" else "发货",
            if (workMode == "sameCodeStop") "同码停止" else "扫新单换单",
            "扫码枪".takeIf { externalScannerEnabled },
            "未开启收音".takeIf { !recordAudio },
            cameraInfo?.let { nativeCapabilityMessage(it.capabilityMode) },
        )
        Text(details.joinToString(" · "), color = Color.White.copy(alpha = 0.6f), fontSize = 12.sp)
    }
}

/**
 * Emits a row and up to two full-width buttons straight into the caller's Column, so they stack
 * under the status card with its 10.dp spacing.
 */
@Composable
private fun WorkbenchActions(
    model: RecordingUiModel,
    permissionsGranted: Boolean,
    cameraReady: Boolean,
    scanning: Boolean,
    pairingQr: Boolean,
    scanFlowBusy: Boolean,
    onRequestPermissions: () -> Unit,
    onScan: () -> Unit,
    onEndScan: () -> Unit,
    onPairQr: () -> Unit,
    onCancelPairing: () -> Unit,
    onComplete: () -> Unit,
    onManual: () -> Unit,
    onProbe: () -> Unit,
    onRetrySave: () -> Unit,
    onClearError: () -> Unit,
) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
        // Order sets priority. Missing permissions hide everything else, pairing shows only
        // cancel, and a stopped workbench offers start and pairing. While scanning, it offers end
        // work and, when the model allows, complete.
        when {
            !permissionsGranted -> Button(onClick = onRequestPermissions, Modifier.weight(1f)) { Text("授予相机权限") }
            pairingQr -> OutlinedButton(onClick = onCancelPairing, Modifier.weight(1f)) { Text("取消连接电脑") }
            !scanning -> {
                Button(onClick = onScan, Modifier.weight(1f)) {
                    Icon(symbolVector(WorkbenchSymbol.Play), null, Modifier.size(18.dp))
                    Text("开始工作", Modifier.padding(start = 6.dp))
                }
                // Start work has no busy check, but pairing is disabled while the scan flow is
                // busy.
                OutlinedButton(onClick = onPairQr, enabled = !scanFlowBusy) {
                    Icon(symbolVector(WorkbenchSymbol.Scan), null, Modifier.size(18.dp))
                    Text("连接电脑", Modifier.padding(start = 6.dp))
                }
            }
            else -> {
                OutlinedButton(onClick = onEndScan, Modifier.weight(1f)) { Text("结束工作") }
                // Completing the current order needs model.canStop; without it only "end work" is
                // offered.
                if (model.canStop) Button(
                    onClick = onComplete,
                    Modifier.weight(1f),
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF16A34A)),
                ) {
                    Icon(symbolVector(WorkbenchSymbol.Check), null, Modifier.size(18.dp))
                    Text("完成本单", Modifier.padding(start = 6.dp))
                }
            }
        }
        // Manual entry sits beside the main buttons but is enabled only when the camera is ready
        // and no recording is in progress.
        if (permissionsGranted && !pairingQr) SymbolButton(
            WorkbenchSymbol.Keyboard, "手动输入单号",
            enabled = cameraReady && model.state == RecordingUiState.IDLE,
            onClick = onManual,
        )
    }
    // The probe button appears only when fully idle: not scanning, not pairing, camera ready and
    // no busy scan flow.
    if (!scanning && !pairingQr && cameraReady && !scanFlowBusy) {
        TextButton(onClick = onProbe, Modifier.fillMaxWidth()) { Text("检测相机能力") }
    }
    // A save retry takes precedence. Otherwise an error that cannot be stopped gets a button that
    // clears it.
    if (model.canRetrySave) Button(onClick = onRetrySave, Modifier.fillMaxWidth()) { Text("重试保存") }
    else if (model.state == RecordingUiState.ERROR && !model.canStop) TextButton(onClick = onClearError, Modifier.fillMaxWidth()) { Text("知道了") }
}

@Composable
private fun LensPanel(
    info: NativeCameraInfo,
    onSwitchWorkLens: (WorkCameraOption) -> Unit,
    onSelectLens: (String?) -> Unit,
    onDismiss: () -> Unit,
) {
    val density = LocalDensity.current
    val insets = WindowInsets.safeDrawing
    // The provider gets the margin and the safe-drawing top and bottom insets, all in pixels for
    // this density.
    val provider = NativeLensPanelPositionProvider(
        margin = with(density) { 12.dp.roundToPx() },
        safeTop = insets.getTop(density),
        safeBottom = insets.getBottom(density),
    )
    // Tapping outside or pressing back calls onDismiss, which only clears the panel flag.
    Popup(popupPositionProvider = provider, onDismissRequest = onDismiss) {
        Column(Modifier.clip(RoundedCornerShape(12.dp)).background(Color(0xFF1F2937)).padding(vertical = 6.dp)) {
            // A lens is marked current only on the back camera, with the same camera id and a zoom
            // within 0.01, so 1.995 still matches an option at 2.0. On the front camera no row is
            // marked.
            info.zoomOptions.forEach { option ->
                val current = !info.frontFacing && info.cameraId == option.selection.cameraId &&
                    abs(info.zoomFactor - option.selection.zoomFactor) < 0.01
                LensRow(option.label, current) { onSwitchWorkLens(option) }
            }
            // The default row is never marked and passes null so the caller can drop a chosen
            // lens.
            LensRow("系统默认镜头", false) { onSelectLens(null) }
        }
    }
}

@Composable
private fun LensRow(label: String, current: Boolean, onClick: () -> Unit) {
    // clickable comes before padding, so the whole padded row is the tap target.
    Row(
        Modifier.clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, color = Color.White, fontSize = 15.sp)
        if (current) Icon(symbolVector(WorkbenchSymbol.Check), "当前镜头", Modifier.padding(start = 8.dp).size(16.dp), Color(0xFF3B82F6))
    }
}

@Composable
private fun ManualEntryDialog(minimumLength: Int, onConfirm: (String) -> Unit, onDismiss: () -> Unit) {
    // The text lives only while the dialog is composed, so each opening starts empty.
    var text by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("手动输入单号") },
        text = {
            OutlinedTextField(
                value = text,
                onValueChange = { text = it },
                singleLine = true,
                label = { Text("快递单号（至少 $minimumLength 位）") },
            )
        },
        confirmButton = { TextButton(onClick = { onConfirm(text) }, enabled = text.isNotBlank()) { Text("开始录像") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
    )
}

@Composable
private fun Notice(text: String, color: Color) {
    Text(
        text,
        Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(Color.Black.copy(alpha = 0.55f)).padding(10.dp),
        color = color,
        fontSize = 13.sp,
    )
}

@Composable
private fun SymbolButton(symbol: WorkbenchSymbol, description: String, enabled: Boolean = true, onClick: () -> Unit) {
    // The fixed 44.dp circle keeps one touch size for every symbol; clip before background makes
    // the dark backdrop round.
    IconButton(
        onClick = onClick,
        enabled = enabled,
        modifier = Modifier.size(44.dp).clip(CircleShape).background(Color.Black.copy(alpha = 0.36f)),
    ) {
        // Disabled buttons draw the icon at 40% white.
        Icon(symbolVector(symbol), description, Modifier.size(22.dp), if (enabled) Color.White else Color.White.copy(alpha = 0.4f))
    }
}

/** Strokes the symbol's 24×24 path data. */
@Composable
private fun symbolVector(symbol: WorkbenchSymbol): ImageVector = remember(symbol) { DetailIcons.icon(symbol.name, symbol.path) }

/** Scales the preview to fill the view without distortion, cropping the overflowing axis. */
private fun fillPreview(view: TextureView, aspect: Float?) {
    // Skips until the view is laid out and an aspect ratio is known; update runs again on later
    // recompositions.
    if (view.width <= 0 || view.height <= 0 || aspect == null || aspect <= 0f) return
    // TextureView stretches its content to the view bounds. One of the two ratios below is at
    // least 1 and the other at most 1, so only one axis grows.
    val viewAspect = view.width.toFloat() / view.height
    view.setTransform(
        Matrix().apply {
            // Example: a 1080×1920 view has viewAspect 0.5625; with aspect 0.75, x scales by 0.75
            // / 0.5625 ≈ 1.333 and y stays 1, around the centre, so the left and right edges are
            // cut off. Equal aspects give the identity.
            setScale(maxOf(1f, aspect / viewAspect), maxOf(1f, viewAspect / aspect), view.width / 2f, view.height / 2f)
        },
    )
}

/** Shown while the workbench starts up; closing is the only action. */
@Composable
internal fun RecordingPreparingScreen(close: () -> Unit) {
    MaterialTheme(colorScheme = darkColorScheme(primary = Color(0xFF3B82F6))) {
        Box(Modifier.fillMaxSize().background(Color.Black).safeDrawingPadding().padding(16.dp)) {
            // Placed at the box's top-start, clear of the centred progress column.
            SymbolButton(WorkbenchSymbol.Close, "关闭录像", onClick = close)
            Column(Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally) {
                CircularProgressIndicator(Modifier.size(28.dp), Color.White, strokeWidth = 2.dp)
                Text("正在准备录像", Modifier.padding(top = 12.dp), Color.White.copy(alpha = 0.8f), fontSize = 15.sp)
            }
        }
    }
}
