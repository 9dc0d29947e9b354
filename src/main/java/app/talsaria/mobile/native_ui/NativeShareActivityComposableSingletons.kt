package app.talsaria.mobile.native_ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Reusable button labels for the share screen.
internal object NativeShareActivityComposableSingletons {
  /**
   * Each label lives in an object so it is one shared lambda, and its RowScope receiver fits a
   * Material3 button's content slot.
   */
  val backButtonText: @Composable RowScope.() -> Unit = { Text("返回") }
  val shareButtonText: @Composable RowScope.() -> Unit = { Text("选择应用分享") }
  val generateButtonText: @Composable RowScope.() -> Unit = { Text("生成分享视频") }
  val playOriginalButtonText: @Composable RowScope.() -> Unit = { Text("播放原录像") }
  val previewClipButtonText: @Composable RowScope.() -> Unit = { Text("预览所选片段") }
  val cancelButtonText: @Composable RowScope.() -> Unit = { Text("取消") }
}
