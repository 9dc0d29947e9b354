/*
 * Shows a scrollable screen where the user can withdraw privacy consent, with a confirmation
 * dialog before anything runs. Three Compose state fields drive it: confirming shows the dialog,
 * saving disables every button while the withdrawal coroutine runs, and error holds the last
 * failure message. Confirming in the dialog calls withdraw, which passes this activity to the
 * application's withdrawNativeConsentAndExit inside lifecycleScope. On failure the dialog closes
 * and the message appears above the main button.
 */
package app.talsaria.mobile.native_ui

import android.graphics.Color
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.lifecycleScope
import app.talsaria.mobile.TalsaRiaApplication
import app.talsaria.mobile.access.NativeAgreement
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

class NativeConsentWithdrawalActivity : ComponentActivity() {
  private var confirming by mutableStateOf(false)
  /**
   * True only while a withdrawal coroutine is running. The dialog, the close button and both other
   * buttons read it, so nothing can start twice or leave the screen mid-withdrawal.
   */
  private var saving by mutableStateOf(false)
  private var error by mutableStateOf<String?>(null)

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val app = application as TalsaRiaApplication
    enableEdgeToEdge(
      statusBarStyle = SystemBarStyle.light(Color.WHITE, Color.WHITE),
      navigationBarStyle = SystemBarStyle.light(Color.WHITE, Color.WHITE),
    )
    setContent {
      MaterialTheme(colorScheme = lightColorScheme()) {
        Surface(modifier = Modifier.fillMaxSize()) {
          Column(
            modifier = Modifier
              .safeDrawingPadding()
              .verticalScroll(rememberScrollState())
              .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
          ) {
            // Disabled while saving because finishing the activity would destroy it and cancel the
            // lifecycleScope coroutine partway through.
            TextButton(onClick = { finish() }, enabled = !saving) { Text("关闭") }
            Text("撤回隐私同意", style = MaterialTheme.typography.headlineSmall)
            Text(
              "撤回后将退出应用，停止授权验证、扫码组件和后台备份等处理。再次打开时需重新阅读并明确同意协议，才能继续使用",
            )
            Text("已有录像、订单、设置、激活码、配对信息和备份任务会保留。请先退出录像工作台，等待录像保存完成")
            TextButton(
              onClick = {
                app.openNativeAgreement(this@NativeConsentWithdrawalActivity, NativeAgreement.PRIVACY_POLICY)
              },
              enabled = !saving,
            ) { Text("阅读隐私政策") }
            // Rendered only when non-null; withdraw clears it before each new attempt so a stale
            // message never sits beside a running one.
            error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            Button(
              onClick = { confirming = true },
              modifier = Modifier.fillMaxWidth(),
              enabled = !saving,
            ) { Text(if (saving) "正在撤回" else "撤回同意并退出") }
          }
          if (confirming) {
            // The dialog cannot be dismissed while the withdrawal is in progress.
            AlertDialog(
              onDismissRequest = { if (!saving) confirming = false },
              confirmButton = {
                TextButton(onClick = ::withdraw, enabled = !saving) { Text("确认撤回") }
              },
              dismissButton = {
                TextButton(onClick = { confirming = false }, enabled = !saving) { Text("取消") }
              },
              title = { Text("确认撤回同意？") },
              text = { Text("撤回后应用将立即退出") },
            )
          }
        }
      }
    }
  }

  /**
   * Starts the withdrawal asynchronously and turns any ordinary failure into a visible message
   * instead of a crash.
   */
  private fun withdraw() {
    // Guards against a second tap landing before recomposition has disabled the confirm button.
    if (saving) return
    saving = true
    error = null
    lifecycleScope.launch {
      try {
        val app = application as TalsaRiaApplication
        app.withdrawNativeConsentAndExit(this@NativeConsentWithdrawalActivity)
      } catch (exception: Exception) {
        // Cancellation is rethrown so lifecycle cancellation propagates normally instead of
        // showing up as a user-facing error.
        if (exception is CancellationException) throw exception
        // Closing the dialog uncovers the screen, where the error text now appears.
        confirming = false
        error = exception.message ?: "撤回同意失败，请重试"
      } finally {
        // Runs on success, failure and cancellation alike, so the buttons are never left disabled.
        saving = false
      }
    }
  }
}
