/*
 * Binds one TextureView to the preview surface provider and turns its surface events into ready,
 * disposed and error callbacks. When closed, the listener is detached at once if no surface is
 * live; otherwise detaching waits for the destroy callback.
 */
package app.talsaria.mobile.native_ui

import android.graphics.SurfaceTexture
import android.view.TextureView

internal class NativePreviewBinding(
    private val provider: AndroidPreviewSurfaceProvider,
    private val onReady: () -> Unit,
    private val onDisposed: () -> Unit,
    private val onSetupError: (Throwable) -> Unit,
) : AutoCloseable {
    private var view: TextureView? = null
    private var closed = false

    fun attach(textureView: TextureView) {
        if (closed) error("预览绑定已关闭")
        // Each binding takes one view; attaching the same view again is a no-op.
        if (view != null && view !== textureView) error("预览已有绑定画面")
        if (view === textureView) return

        view = textureView
        textureView.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
            override fun onSurfaceTextureAvailable(texture: SurfaceTexture, width: Int, height: Int) {
                if (closed) return
                try {
                    val current = provider.attach(texture)
                    // If the provider returns a different texture, the view is pointed at it
                    // before onReady fires.
                    if (current !== texture) textureView.setSurfaceTexture(current)
                    onReady()
                } catch (e: Exception) {
                    onSetupError(e)
                }
            }

            override fun onSurfaceTextureSizeChanged(texture: SurfaceTexture, width: Int, height: Int) = Unit

            override fun onSurfaceTextureDestroyed(texture: SurfaceTexture): Boolean {
                val released = provider.onViewDestroyed(texture)
                if (!closed) {
                    onDisposed()
                }
                if (closed) {
                    textureView.surfaceTextureListener = null
                    view = null
                }
                // The provider's answer tells TextureView whether it may release the texture
                // itself.
                return released
            }

            override fun onSurfaceTextureUpdated(texture: SurfaceTexture) = Unit
        }

        // A surface that already exists will not trigger onSurfaceTextureAvailable, so the
        // listener is invoked by hand.
        if (textureView.isAvailable) {
            textureView.surfaceTexture?.let { texture ->
                textureView.surfaceTextureListener?.onSurfaceTextureAvailable(
                    texture,
                    textureView.width,
                    textureView.height,
                )
            }
        }
    }

    override fun close() {
        closed = true
        // With a live surface, detaching is left to onSurfaceTextureDestroyed, which clears the
        // listener once closed is set.
        if (view?.isAvailable != true) {
            view?.surfaceTextureListener = null
            view = null
        }
    }
}
