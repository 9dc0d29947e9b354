/*
 * Keeps a fixed list of speech prompts, each pairing an id with its spoken Chinese text and an
 * audio file name. Lookup is by id, and the asset path is built from the file name, so callers can
 * try the recorded file first and speak the text if that fails.
 */
package app.talsaria.mobile.native_ui

/**
 * 固定 TTS 定义（id、文案、assets 文件名）。
 */
object NativeSpeechPromptCatalog {
    data class Prompt(val id: String, val text: String, val assetName: String)

    private val prompts: List<Prompt> = listOf(
        Prompt("shippingMode", "发货模式", "shipping_mode.mp3"),
        Prompt("returnMode", "退货模式", "return_mode.mp3"),
        Prompt("recordingStarted", "开始录制", "recording_started.mp3"),
        Prompt("recordingStopped", "停止录制", "recording_stopped.mp3"),
        Prompt("testOrderReceived", "已收到测试订单", "test_order_received.mp3"),
        Prompt("duplicateOrderWarning", "警告，重复单号，请确认", "duplicate_order_warning.mp3"),
        Prompt("cameraNotReady", "摄像头未就绪", "camera_not_ready.mp3"),
        Prompt("cameraNotFound", "未检测到摄像头", "camera_not_found.mp3"),
        Prompt("permissionRequired", "需要摄像头和麦克风权限", "permission_required.mp3"),
        Prompt("recordingFailed", "录制失败", "recording_failed.mp3"),
        Prompt("audioRecordingFailed", "声音录制异常", "audio_recording_failed.mp3"),
        Prompt("videoFileCreateFailed", "录像文件创建失败", "video_file_create_failed.mp3"),
        Prompt("segmentSaveFailed", "录像分段保存失败", "segment_save_failed.mp3"),
        Prompt("recordingSaveFailed", "录像保存失败", "recording_save_failed.mp3"),
        Prompt("cameraDisconnected", "摄像头连接已断开", "camera_disconnected.mp3"),
    )

    /**
     * Returns null for an unknown id; NativeSpeechQueue.enqueueFixed and
     * NativeSpeechService.playFixed both drop or fail such ids. The ids above are unique, so the
     * first match is the only match.
     */
    fun find(id: String): Prompt? = prompts.firstOrNull { it.id == id }

    /**
     * Returns a relative path, for example "audio/tts/camera_not_ready.mp3" for the cameraNotReady
     * prompt.
     */
    fun assetPath(prompt: Prompt): String = "audio/tts/${prompt.assetName}"
}
