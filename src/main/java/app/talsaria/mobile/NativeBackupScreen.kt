/*
 * Draws the backup screen from a BackupSummarySnapshot and a few flags. It keeps no state of its
 * own, and every button hands its action up through a callback. The screen takes its background
 * and error colours from MaterialTheme, so inside NativeBackupTheme it gets that theme's colours
 * and elsewhere those of the surrounding theme.
 */
package app.talsaria.mobile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import app.talsaria.mobile.domain.model.BackupSummarySnapshot
import app.talsaria.mobile.feature.backup.R

@Composable
fun NativeBackupTheme(content: @Composable () -> Unit) {
    // Primary is fixed orange and the background comes from a colour resource; every other colour
    // keeps the light-scheme default.
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = Color(0xFFE8772E),
            background = colorResource(R.color.native_backup_background),
        ),
        content = content,
    )
}

@Composable
fun NativeBackupScreen(
    summary: BackupSummarySnapshot?,
    error: String?,
    notice: String?,
    busy: Boolean,
    ready: Boolean,
    canCancel: Boolean,
    onBack: () -> Unit,
    onRefresh: () -> Unit,
    onPair: () -> Unit,
    onDisconnect: () -> Unit,
    onRetry: () -> Unit,
    onCancel: () -> Unit,
) {
    // safeDrawingPadding is applied before the scroll so content stays clear of the system bars,
    // and long content scrolls.
    Column(
        Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).safeDrawingPadding()
            .verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onBack) { Text("返回") }
            Text("电脑备份", style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f))
            // Refresh is disabled while busy.
            TextButton(onClick = onRefresh, enabled = !busy) { Text("刷新") }
        }
        // Shown while not ready or before a summary exists; a non-null error switches it to the
        // failure text.
        if (!ready || summary == null) Text(if (error != null) "备份状态读取失败" else "正在读取备份状态")
        // The summary card still shows when one exists, even if ready is false.
        summary?.let { status ->
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(
                        status.computerName?.let { "已连接：$it" } ?: "未连接电脑",
                        style = MaterialTheme.typography.titleMedium,
                    )
                    status.baseUrl?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                    Text("本机：${status.deviceName}", style = MaterialTheme.typography.bodySmall)
                    Text("已备份并验证 ${status.completedCount} 个")
                    // Pending and paused jobs are counted together as waiting.
                    Text("待备份 ${status.pendingCount + status.pausedCount} 个 · 上传中 ${status.uploadingCount} 个 · 失败 ${status.failedCount} 个")
                    if (status.localDeletedCount > 0) Text("已清理本机录像 ${status.localDeletedCount} 个")
                    // The guard avoids dividing by zero. For example, 30 MB uploaded of 120 MB
                    // unfinished draws 0.25.
                    if (status.unfinishedTotalBytes > 0) {
                        LinearProgressIndicator(
                            progress = { status.unfinishedUploadedBytes.toFloat() / status.unfinishedTotalBytes },
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                }
            }
            // The problem card and its retry button appear only when the snapshot names a failed
            // or evidence_pending job.
            status.problemJob?.let { job ->
                Card(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text(job.errorMessage ?: "备份未完成", color = MaterialTheme.colorScheme.error)
                        Button(onClick = onRetry, enabled = !busy) { Text("重试") }
                    }
                }
            }
        }
        // The error text shows here too, under the loading line.
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        notice?.let { Text(it) }
        // Pairing needs ready and not busy. The label depends on whether a computer id is known.
        Button(onClick = onPair, enabled = ready && !busy, modifier = Modifier.fillMaxWidth()) {
            Text(if (summary?.computerId == null) "扫码连接电脑" else "更换电脑")
        }
        // Disconnect is offered only when a computer is paired.
        if (summary?.computerId != null) {
            OutlinedButton(onClick = onDisconnect, enabled = !busy, modifier = Modifier.fillMaxWidth()) { Text("断开电脑") }
        }
        // Cancel shows only while busy and cancellable, and unlike the other buttons it stays
        // enabled while busy.
        if (busy && canCancel) {
            OutlinedButton(onClick = onCancel, modifier = Modifier.fillMaxWidth()) { Text("取消") }
        }
    }
}
