/*
 * Two duplicate-scan policies, one blocking and one allowing a repeat recording, each with title
 * and detail text.
 */
package app.talsaria.mobile.domain.model

enum class DuplicateScanRule(
    val title: String,
    val detail: String,
) {
    BLOCK(
        "提示并禁止录制",
        "同一天扫到已录制过的单号时，播放提示音并跳过，防止重复录像",
    ),
    ALLOW(
        "提示并允许录制",
        "同一天扫到已录制过的单号时，播放提示音后直接开始新录像，适合一单多次录制",
    ),
}
