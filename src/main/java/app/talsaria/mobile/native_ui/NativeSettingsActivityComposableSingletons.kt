/*
 * Supplies fixed dialog text for the settings screen. Titles and body text are plain lambdas, and
 * button labels are RowScope lambdas that fit button content slots.
 */
package app.talsaria.mobile.native_ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

val acknowledgeButtonContent: @Composable (RowScope.() -> Unit) = { Text("知道了") }

val logExportFailedTitleContent: @Composable () -> Unit = { Text("日志导出失败") }

/**
 * Body text warning that a changed retention period also applies to existing recordings.
 */
val retentionChangeWarningContent: @Composable () -> Unit = { Text("新期限会应用到已有录像，到期后可能删除本机文件。已备份录像清理时不再检查电脑副本是否存在，两端都删除后将无法找回。未备份录像删除后无法从电脑恢复，请确认已保存需要的录像") }

val retentionChangeTitleContent: @Composable () -> Unit = { Text("修改本机录像保留期限") }

val cancelButtonContent: @Composable (RowScope.() -> Unit) = { Text("取消") }

val confirmChangeButtonContent: @Composable (RowScope.() -> Unit) = { Text("确认修改") }
