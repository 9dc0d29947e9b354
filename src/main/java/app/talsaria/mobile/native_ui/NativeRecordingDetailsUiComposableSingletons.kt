/*
 * Holds fixed composable content for the recording details screen: icons with accessibility
 * descriptions and short button labels. They are top-level values, so every caller shares one
 * lambda instance.
 */
package app.talsaria.mobile.native_ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

val backIconContent: @Composable () -> Unit = { Icon(DetailIcons.Back, "返回") }

val editIconContent: @Composable () -> Unit = { Icon(DetailIcons.Edit, "编辑录像信息", tint = DetailGray) }

/**
 * Sized to 21.dp and tinted detailOrange, whereas the back icon keeps Icon's default tint and
 * size.
 */
val copyTrackingNumberIconContent: @Composable () -> Unit = { Icon(DetailIcons.Copy, "复制快递单号", tint = detailOrange, modifier = Modifier.size(21.dp)) }

val closeEditIconContent: @Composable () -> Unit = { Icon(DetailIcons.Close, "关闭编辑", tint = DetailMuted, modifier = Modifier.size(22.dp)) }

/**
 * The RowScope receiver lets this fill a Button content slot; the 12.sp size is set here rather
 * than inherited.
 */
val retryButtonContent: @Composable (RowScope.() -> Unit) = { Text("重试", fontSize = 12.sp) }

val viewOrderInfoButtonContent: @Composable (RowScope.() -> Unit) = { Text("查看订单信息", fontSize = 12.sp) }
