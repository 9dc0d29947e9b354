/*
 * Holds a closable preview SurfaceTexture, and its textureId may be null.
 */
package app.talsaria.mobile.native_ui

import android.graphics.SurfaceTexture

interface PreviewSurface : AutoCloseable {
    val surfaceTexture: SurfaceTexture

    val textureId: Long?
}
