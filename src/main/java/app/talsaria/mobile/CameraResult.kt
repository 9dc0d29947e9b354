package app.talsaria.mobile

/**
 * Reply channel of ContinuousSegmentCamera: each call answers exactly once, on the main thread.
 */
interface CameraResult {
    fun success(value: Any?)
    fun error(code: String, message: String?, details: Any?)
}
