package app.talsaria.mobile.native_ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp

// Reusable composable lambdas for the settings screen rows and buttons.
internal object NativeSettingsScreenComposableSingletons {
  val chevronTrailing: @Composable () -> Unit = { SettingsChevron(true) }
  /**
   * Modifier.weight needs the RowScope receiver; 1.05f claims a share of the row's leftover width,
   * and one ellipsized line stops a long URL from wrapping.
   */
  val downloadLinkTrailing: @Composable RowScope.() -> Unit = { Text("https://downloads.example/app/monitor.apk", modifier = Modifier.weight(1.05f), color = SettingsMuted, fontSize = 16.sp, textAlign = TextAlign.End, overflow = TextOverflow.Ellipsis, maxLines = 1) }
  val privacyPolicyTrailing: @Composable RowScope.() -> Unit = { Text("查看", color = SettingsMuted, fontSize = 14.sp) }
  val userAgreementTrailing: @Composable RowScope.() -> Unit = { Text("查看", color = SettingsMuted, fontSize = 14.sp) }
  val withdrawConsentTrailing: @Composable RowScope.() -> Unit = { Text("管理", color = SettingsMuted, fontSize = 14.sp) }
  val shareLogsTrailing: @Composable RowScope.() -> Unit = { Text("选择应用", color = SettingsMuted, fontSize = 14.sp) }
  /**
   * With no color or size given, this label takes the surrounding text style.
   */
  val retryButtonText: @Composable RowScope.() -> Unit = { Text("重试") }
}
