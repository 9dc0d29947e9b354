/*
 * Supplies shared composable lambdas for the home activity: the startup screen, a permission
 * dialog's title and body, and button labels and a title for skipping recording or a failed
 * recording start. Each is created once as an object field and reused.
 */
package app.talsaria.mobile.native_ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object NativeHomeActivityComposableSingletons {
    /**
     * Wraps NativeStartupScreen with no arguments, so it fits where a parameterless composable is
     * expected.
     */
    internal val startupScreen: @Composable () -> Unit = {
        NativeStartupScreen()
    }

    internal val permissionTitle: @Composable () -> Unit = {
        Text(text = "需要相机和麦克风权限")
    }

    /**
     * The body states that camera and microphone must both be granted before the recording screen
     * opens.
     */
    internal val permissionText: @Composable () -> Unit = {
        Text(text = "相机用于拍摄包裹和识别面单，麦克风用于录制现场声音。两项权限全部允许后才能进入录像界面")
    }

    internal val skipRecordingButtonText: @Composable RowScope.() -> Unit = {
        Text(text = "暂不录像")
    }

    internal val recordingStartFailedTitle: @Composable () -> Unit = {
        Text(text = "录像启动失败")
    }

    internal val gotItButtonText: @Composable RowScope.() -> Unit = {
        Text(text = "知道了")
    }
}
