package app.talsaria.mobile.native_ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Every lambda here is built once and shared, and none captures state, so this content never
 * changes.
 */
object ComposableSingletonsNativeHomeActivityKt {
    internal val `lambda$-1074130741`: @Composable () -> Unit = {
        NativeStartupScreen()
    }

    internal val `lambda$944706888`: @Composable () -> Unit = {
        Text(text = "需要相机和麦克风权限")
    }

    /**
     * The text tells the user that both permissions are required before the recording screen
     * opens.
     */
    internal val `lambda$773867431`: @Composable () -> Unit = {
        Text(text = "相机用于拍摄包裹和识别面单，麦克风用于录制现场声音。两项权限全部允许后才能进入录像界面")
    }

    internal val `lambda$-266938899`: @Composable RowScope.() -> Unit = {
        Text(text = "暂不录像")
    }

    internal val `lambda$-1296382335`: @Composable () -> Unit = {
        Text(text = "录像启动失败")
    }

    internal val `lambda$-1908563910`: @Composable RowScope.() -> Unit = {
        Text(text = "知道了")
    }
}
