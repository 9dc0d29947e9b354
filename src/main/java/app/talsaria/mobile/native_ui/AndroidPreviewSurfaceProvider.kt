package app.talsaria.mobile.native_ui

import android.graphics.SurfaceTexture

/**
 * Owns the preview SurfaceTexture. The first texture a view offers is kept for the camera; a view
 * created again later is given the kept texture, so the camera keeps drawing into the same one.
 */
class AndroidPreviewSurfaceProvider : PreviewSurfaceProvider {
    private var texture: SurfaceTexture? = null
    private var viewAttached = false
    private var closed = false

    @Synchronized
    fun attach(offered: SurfaceTexture): SurfaceTexture {
        if (closed) throw PreviewUnavailableException()
        val current = texture ?: offered.also { texture = it }
        viewAttached = true
        return current
    }

    /**
     * Returns whether the view may release the texture itself: only a texture that is not kept, or
     * the kept one after close.
     */
    @Synchronized
    fun onViewDestroyed(destroyed: SurfaceTexture): Boolean {
        if (destroyed !== texture) return true
        viewAttached = false
        if (closed) texture = null
        return closed
    }

    @Synchronized
    fun isReady(): Boolean = !closed && texture != null

    @Synchronized
    override fun create(): PreviewSurface {
        val current = texture?.takeIf { !closed } ?: throw PreviewUnavailableException()
        return object : PreviewSurface {
            override val surfaceTexture: SurfaceTexture = current
            override val textureId: Long? = null
            override fun close() = Unit
        }
    }

    /**
     * A texture still shown by a view is released by that view when it goes.
     */
    @Synchronized
    fun close() {
        closed = true
        if (!viewAttached) {
            texture?.release()
            texture = null
        }
    }
}
