/*
 * An IllegalStateException signalling the preview is unavailable, with a fixed message.
 */
package app.talsaria.mobile.native_ui

class PreviewUnavailableException : IllegalStateException("预览画面尚未准备完成")
