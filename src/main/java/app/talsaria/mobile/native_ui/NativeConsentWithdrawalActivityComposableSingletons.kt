/*
 * Fixed Chinese labels for withdrawing privacy consent: four RowScope lambdas for button contents,
 * then plain composables for a dialog's body and title.
 */
package app.talsaria.mobile.native_ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val withdrawalBackButtonText: @Composable RowScope.() -> Unit = { 
    Text("返回")
 }

internal val withdrawalReadPrivacyPolicyButtonText: @Composable RowScope.() -> Unit = { 
    Text("阅读隐私政策")
 }

internal val withdrawalConfirmButtonText: @Composable RowScope.() -> Unit = { 
    Text("确认撤回并退出")
 }

internal val withdrawalCancelButtonText: @Composable RowScope.() -> Unit = { 
    Text("取消")
 }

/**
 * Says the app exits, recordings and settings are kept, and the agreement must be accepted again.
 */
internal val withdrawalDialogText: @Composable () -> Unit = {
    Text("应用将退出，已有录像和设置会保留，再次使用需要重新同意协议")
}

internal val withdrawalDialogTitle: @Composable () -> Unit = {
    Text("确认撤回隐私同意？")
}
