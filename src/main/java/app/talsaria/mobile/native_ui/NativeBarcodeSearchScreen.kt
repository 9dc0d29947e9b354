/*
 * Builds a full-screen camera scan screen in Compose. From back to front it stacks an optional
 * TextureView preview, a darkening gradient, a square viewfinder, a top bar with close and
 * optional torch buttons, and a bottom column for status and instructions. The preview view is
 * handed to the caller's NativePreviewBinding through attach. cropPreview then scales that view so
 * a frame of the given aspect ratio fills it, cropping any overflow. All state arrives as
 * parameters, and taps go back only through onClose, onRetry and onTorch; isQrCode switches the
 * wording between QR connection and barcode search.
 */
package app.talsaria.mobile.native_ui

import android.graphics.Matrix
import android.view.TextureView
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import kotlin.math.min

@Composable
internal fun NativeBarcodeSearchScreen(
    binding: NativePreviewBinding?,
    aspect: Float?,
    cameraReady: Boolean,
    message: String?,
    isQrCode: Boolean = false,
    showTorch: Boolean,
    torchOn: Boolean,
    torchLocked: Boolean,
    onClose: () -> Unit,
    onRetry: () -> Unit,
    onTorch: () -> Unit
) {
    MaterialTheme(colorScheme = darkColorScheme(primary = Color(0xFF3B82F6))) {
        Box(Modifier.fillMaxSize().background(Color.Black)) {
            // With no binding there is no preview at all, and only the black background and
            // overlays are drawn.
            binding?.let {
                // Keying on the binding throws away the old AndroidView when a different binding
                // arrives, so the factory runs again and the new binding gets its own fresh
                // TextureView.
                key(it) {
                    // The layout listener below is registered once, inside the factory. Reading
                    // aspect through this state lets it use the latest value rather than the one
                    // captured when the view was created.
                    val aspectState = rememberUpdatedState(aspect)
                    AndroidView(
                        factory = { context ->
                            TextureView(context).apply {
                                contentDescription = "条码搜索相机预览"
                                // update can run before the view has a size, in which case
                                // cropPreview returns early. This listener reapplies the crop once
                                // layout gives real dimensions, and again on every later resize.
                                addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> cropPreview(this, aspectState.value) }
                                it.attach(this)
                            }
                        },
                        update = { view -> cropPreview(view, aspect) },
                        modifier = Modifier.fillMaxSize()
                    )
                }
            }
            // The gradient is 20% black at the top, clear in the middle and 64% black at the
            // bottom, lying behind the title bar and the bottom text.
            Box(
                Modifier.fillMaxSize().background(
                    Brush.verticalGradient(listOf(Color.Black.copy(.20f), Color.Transparent, Color.Black.copy(.64f)))
                )
            )
            Canvas(Modifier.fillMaxSize()) {
                // The square is 56% of the width, capped at 38% of the height. For example, on a
                // 1080×1920 canvas side = min(604.8, 729.6) = 604.8, which is then centred at left
                // 237.6 and top 657.6.
                val side = min(size.width * 0.56f, size.height * 0.38f)
                val left = (size.width - side) / 2f
                val top = (size.height - side) / 2f
                // legLength is the full length of each bracket leg. bendRadius is the bend radius
                // and matches the outline's corner radius, so the brackets sit on the faint rectangle.
                val legLength = 18.dp.toPx()
                val bendRadius = 7.dp.toPx()
                drawRoundRect(
                    color = Color.White.copy(alpha = 0.28f),
                    topLeft = Offset(left, top),
                    size = Size(side, side),
                    cornerRadius = CornerRadius(bendRadius),
                    style = Stroke(width = 1.dp.toPx())
                )
                // Each corner is its own subpath started by moveTo, so the corners are not joined.
                // Each is an L: a leg along one edge, a quadratic bend through the corner point,
                // and a leg along the next edge. Legs are measured from the corner, so each
                // straight part is legLength − bendRadius (11dp here). The corners go clockwise
                // from top-left.
                val path = Path().apply {
                    moveTo(left, top + legLength)
                    lineTo(left, top + bendRadius)
                    quadraticTo(left, top, left + bendRadius, top)
                    lineTo(left + legLength, top)
                    moveTo(left + side - legLength, top)
                    lineTo(left + side - bendRadius, top)
                    quadraticTo(left + side, top, left + side, top + bendRadius)
                    lineTo(left + side, top + legLength)
                    moveTo(left + side, top + side - legLength)
                    lineTo(left + side, top + side - bendRadius)
                    quadraticTo(left + side, top + side, left + side - bendRadius, top + side)
                    lineTo(left + side - legLength, top + side)
                    moveTo(left + legLength, top + side)
                    lineTo(left + bendRadius, top + side)
                    quadraticTo(left, top + side, left, top + side - bendRadius)
                    lineTo(left, top + side - legLength)
                }
                // The 3dp round-capped stroke is centred on the same edges as the 1dp outline, so
                // it covers the outline at the corners.
                drawPath(path, Color(0xFF3B82F6), style = Stroke(width = 3.dp.toPx(), cap = StrokeCap.Round))
            }
            Box(
                Modifier.fillMaxSize().safeDrawingPadding().padding(horizontal = 16.dp, vertical = 12.dp)
            ) {
                Box(Modifier.fillMaxWidth().height(48.dp)) {
                    Text(
                        if (isQrCode) "扫描连接二维码" else "扫描条形码",
                        Modifier.align(Alignment.Center), Color.White, fontSize = 20.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                    // The close button is always present at the start edge. The torch button, when
                    // shown, takes the end edge, so the title stays centred.
                    IconButton(
                        onClick = onClose,
                        modifier = Modifier.align(Alignment.CenterStart).size(44.dp)
                            .clip(CircleShape).background(Color.Black.copy(alpha = 0.36f))
                            .semantics { contentDescription = "关闭扫码搜索" }
                    ) { barcodeSearchCloseIcon() }
                    // The torch button is shown only when showTorch is true. It stays disabled
                    // until the camera is ready and while torchLocked is set, and its spoken label
                    // follows torchOn.
                    if (showTorch) IconButton(
                        onClick = onTorch,
                        enabled = cameraReady && !torchLocked,
                        modifier = Modifier.align(Alignment.CenterEnd).size(44.dp)
                            .clip(CircleShape).background(Color.Black.copy(alpha = 0.36f))
                            .semantics { contentDescription = if (torchOn) "关闭补光灯" else "打开补光灯" }
                    ) {
                        // The bolt is drawn as an outline, not filled. It is amber while the torch
                        // is on and white otherwise.
                        Canvas(Modifier.size(22.dp)) {
                            val bolt = Path().apply {
                                moveTo(size.width * 0.58f, 0f)
                                lineTo(size.width * 0.18f, size.height * 0.56f)
                                lineTo(size.width * 0.47f, size.height * 0.56f)
                                lineTo(size.width * 0.39f, size.height)
                                lineTo(size.width * 0.84f, size.height * 0.40f)
                                lineTo(size.width * 0.55f, size.height * 0.40f)
                                close()
                            }
                            drawPath(
                                bolt,
                                color = if (torchOn) Color(0xFFFBBF24) else Color.White,
                                style = Stroke(1.6f.dp.toPx())
                            )
                        }
                    }
                }
                Column(
                    Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(bottom = 22.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // A message takes priority over the loading spinner. Retry is offered only
                    // while the camera is not ready. With no message and a ready camera, only the
                    // two instruction lines remain.
                    if (message != null) {
                        Text(message, color = Color.White, fontSize = 14.sp, textAlign = TextAlign.Center)
                        if (!cameraReady) TextButton(onClick = onRetry, content = barcodeSearchRetryButtonText)
                    } else if (!cameraReady) {
                        CircularProgressIndicator(Modifier.size(22.dp), Color.White, strokeWidth = 2.dp)
                        Text("正在准备相机", color = Color.White.copy(alpha = 0.80f), fontSize = 13.sp)
                    }
                    Text(
                        if (isQrCode) "将电脑屏幕上的二维码对准扫描框" else "将条形码对准扫描框",
                        color = Color.White.copy(alpha = 0.8f), fontSize = 15.sp
                    )
                    Text(
                        if (isQrCode) "识别后会返回备份页面申请连接" else "识别快递条形码自动搜索录像记录",
                        color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.SemiBold,
                        textAlign = TextAlign.Center
                    )
                }
            }
        }
    }
}

/**
 * Scales the view about its centre so content of the given width/height aspect keeps its
 * proportions. One axis is stretched by the needed ratio and the other stays at 1, so the content
 * always fills the view and overflow is cropped rather than letterboxed.
 */
private fun cropPreview(view: TextureView, aspect: Float?) {
    // Before layout (zero size), or with a missing or non-positive aspect, nothing happens and any
    // earlier transform stays in place.
    if (view.width <= 0 || view.height <= 0 || aspect == null || aspect <= 0f) return
    val viewAspect = view.width.toFloat() / view.height
    // Only one of the two scales can exceed 1. For a 1080×1920 view (viewAspect 0.5625) and aspect
    // 0.75, scaleX = 1.333 and scaleY = 1, so the content is 1440px wide and 180px is cut from
    // each side.
    val scaleX = maxOf(1f, aspect / viewAspect)
    val scaleY = maxOf(1f, viewAspect / aspect)
    view.setTransform(Matrix().apply { setScale(scaleX, scaleY, view.width / 2f, view.height / 2f) })
}
