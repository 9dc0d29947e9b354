/*
 * Holds fixed Compose content for the home screen's multi-select toolbar, list footer, batch save
 * and delete actions and dialogs, each kept as a lambda value in one object. Callers pass these
 * values into components whose slot type matches the receiver, either RowScope, LazyItemScope or
 * no receiver, so the receiver decides where each one can go. Sizes are set here, while colors and
 * symbols come from HomeInk, HomeMuted, HomeIcon, HomeSymbol and DetailIcons.
 */
package app.talsaria.mobile.native_ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.talsaria.mobile.feature.history.R

// Shared composable lambda instances used by the native home screen.
internal object NativeHomeScreenComposableSingletons {

    /**
     * Each lambda captures no outside values, so one instance is shared by every composition.
     */
    val clearSelectionText: @Composable RowScope.() -> Unit = {
            Text(text = "清空选择")
        }

    /**
     * Uses the default Text style, unlike closeButtonText, which sets its own size and weight.
     */
    val cancelSelectionText: @Composable RowScope.() -> Unit = {
            Text(text = "取消")
        }

    /**
     * Color.Unspecified draws the drawable in its own colors with no tint. The painter is resolved
     * through the history feature's R, so the drawable must exist in that module's resources.
     */
    val wechatServiceIcon: @Composable () -> Unit = {
            Icon(
                modifier = Modifier.size(28.dp),
                painter = painterResource(R.drawable.ic_home_wechat),
                contentDescription = "微信客服",
                tint = Color.Unspecified,
            )
        }

    /**
     * The null argument gives the icon no content description, so the text label carries the
     * meaning for accessibility. maxLines = 1 keeps the label on one line inside the button.
     */
    val multiSelectButtonContent: @Composable RowScope.() -> Unit = {
            HomeIcon(
                HomeSymbol.Checklist,
                null,
                HomeInk,
                Modifier.size(20.dp),
            )
            Spacer(modifier = Modifier.width(width = 4.dp))
            Text(text = "多选", fontSize = 14.sp, maxLines = 1)
        }

    /**
     * The LazyItemScope receiver means this is placed as an item inside a lazy list. The 16 dp
     * horizontal padding applies only to this text.
     */
    val selectAllHint: @Composable LazyItemScope.() -> Unit = {
            Text(text = "全选仅包含已加载的已结束录像，新加载记录不会自动选中", color = HomeMuted, fontSize = 12.sp, modifier = Modifier.padding(horizontal = 16.dp))
        }

    /**
     * Uses the same color, size and padding as selectAllHint, so the two hints look alike in the
     * list.
     */
    val unsavableSelectionHint: @Composable LazyItemScope.() -> Unit = {
            Text(text = "所选录像含未完成或缺失的文件，无法保存到相册", color = HomeMuted, fontSize = 12.sp, modifier = Modifier.padding(horizontal = 16.dp))
        }

    val retryLoadText: @Composable RowScope.() -> Unit = {
            Text(text = "重试加载")
        }

    val loadMoreText: @Composable RowScope.() -> Unit = {
            Text(text = "加载更多")
        }

    /**
     * An 18 dp icon plus a 6 dp spacer puts the label 24 dp from the start of the content.
     */
    val saveToAlbumButtonContent: @Composable RowScope.() -> Unit = {
            Icon(
                modifier = Modifier.size(18.dp),
                imageVector = DetailIcons.Save,
                contentDescription = null,
            )
            Spacer(modifier = Modifier.width(width = 6.dp))
            Text(text = "保存到相册", fontSize = 12.sp, textAlign = TextAlign.Center)
        }

    val deleteButtonContent: @Composable RowScope.() -> Unit = {
            Icon(
                modifier = Modifier.size(18.dp),
                imageVector = DetailIcons.Delete,
                contentDescription = null,
            )
            Spacer(modifier = Modifier.width(width = 6.dp))
            Text(text = "删除", fontSize = 12.sp)
        }

    /**
     * Has no receiver, so it fits a plain content slot such as a dialog body rather than a button
     * row.
     */
    val deleteConfirmMessage: @Composable () -> Unit = {
            Text(text = "将删除本机源录像和列表记录，电脑备份会保留。未备份录像删除后无法恢复，正在上传或存在归属冲突的文件不会删除")
        }

    val confirmDeleteText: @Composable RowScope.() -> Unit = {
            Text(text = "确认删除")
        }

    /**
     * This matches the text at cancelSelectionText but is its own instance, so the two stay
     * separate.
     */
    val cancelDeleteText: @Composable RowScope.() -> Unit = {
            Text(text = "取消")
        }

    val batchResultTitle: @Composable () -> Unit = {
            Text(text = "批量操作结果")
        }

    /**
     * Shows the same label as recordingNoticeDismissText but is a separate instance.
     */
    val batchResultDismissText: @Composable RowScope.() -> Unit = {
            Text(text = "知道了")
        }

    val recordingNoticeTitle: @Composable () -> Unit = {
            Text(text = "录像提示")
        }

    val recordingNoticeDismissText: @Composable RowScope.() -> Unit = {
            Text(text = "知道了")
        }

    /**
     * This is the only text in the object that sets a font weight.
     */
    val closeButtonText: @Composable RowScope.() -> Unit = {
            Text(text = "关闭", fontSize = 16.sp, fontWeight = FontWeight.Medium)
        }
}
