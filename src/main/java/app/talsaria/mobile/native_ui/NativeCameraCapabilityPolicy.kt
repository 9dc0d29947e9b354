/*
 * Grades a five-phase camera probe response as "passed", "failed" or "error" for a given capture
 * sequence and frame rate. It also builds a capability identity map and maps a capability mode to
 * its message. Malformed or errored responses give "error", and well-formed runs that miss a
 * threshold give "failed".
 */
package app.talsaria.mobile.native_ui

import app.talsaria.mobile.recordingVideoCodecOrNull
import kotlin.math.ceil

/**
 * A missing dimension appears as null inside the size strings.
 */
internal fun nativeCapabilityIdentity(values: Map<String, Any?>): Map<String, Any?> = mapOf(
    "cameraId" to values["cameraId"],
    "videoSize" to "${values["videoWidth"]}x${values["videoHeight"]}",
    "analysisSize" to "${values["analysisWidth"]}x${values["analysisHeight"]}",
    "codec" to recordingVideoCodecOrNull(values["videoMime"] as? String),
    "spec" to values["recordingSpec"],
    "probeSchemaVersion" to 1,
    "cameraPipelineVersion" to 1,
)

internal fun nativeCapabilityVerdict(
    sequence: String,
    response: Map<*, *>,
    fps: Int,
): String {
    val responseStatus = response["status"]
    if (responseStatus == "error" || responseStatus == "budget_exceeded") return "error"
    val phases = response["phases"] as? List<*> ?: return "error"
    if (phases.size != 5) return "failed"
    // Floors never drop below 3: at 30 fps preview needs ceil(14.4)=15 frames and encoder buffers
    // need ceil(7.2)=8.
    val previewFloor = maxOf(3, ceil(fps * 0.4 * 1.2).toInt())
    val barcodeFloor = maxOf(3, ceil(fps * 0.2 * 1.2).toInt())
    // A non-passed verdict is carried on unchanged, while outcome and frame failures return from
    // the whole function.
    return phases.withIndex().fold("passed") { verdict, (index, value) ->
        if (verdict != "passed") return@fold verdict
        val phase = value as? Map<*, *> ?: return@fold "error"
        // An unknown or missing outcome counts as error.
        when (phase["outcome"]) {
            "configured" -> Unit
            "configure_failed", "unsupported_combination", "codec_missing",
            "codec_config_failed",
            -> return "failed"
            else -> return "error"
        }
        // Phases alternate idle and record, starting with idle.
        val recording = index % 2 != 0
        if (phase["phase"] != if (recording) "record" else "idle") return "failed"
        // Recording phases skip the preview check under encoder_analysis and the analysis check
        // under alternating.
        if (
            (!recording || sequence != "encoder_analysis") &&
            phase.intValue("previewFrames") < previewFloor
        ) return "failed"
        if ((!recording || sequence != "alternating") && phase.intValue("analysisFrames") < 2) return "failed"
        if (recording && phase.intValue("encoderBuffers") < barcodeFloor) return "failed"
        verdict
    }
}

/**
 * Absent or non-numeric counts read as 0.
 */
private fun Map<*, *>.intValue(key: String): Int = (get(key) as? Number)?.toInt() ?: 0

internal fun nativeCapabilityMessage(mode: String): String = when (mode) {
    "full" -> "预览、扫码与录像同时工作"
    "encoder_analysis" -> "兼容模式：录像时预览暂停，扫码继续工作"
    "alternating" -> "轮换模式：录像时暂停扫码，请点完成本单后继续"
    "unsupported" -> "当前镜头无法持续预览和识别，请更换镜头或重新检测"
    else -> "尚未检测，按常规模式工作"
}
