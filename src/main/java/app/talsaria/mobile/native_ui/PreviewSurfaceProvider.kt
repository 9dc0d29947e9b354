/*
 * Abstracts how a PreviewSurface is obtained, so callers need no construction details.
 */
package app.talsaria.mobile.native_ui

interface PreviewSurfaceProvider {
    fun create(): PreviewSurface
}
