/*
 * Assembles scanner input chunks into line-terminated frames and returns a completion or rejection
 * event for each finished frame. State persists between feed calls, so one frame can span several
 * chunks: the buffer, the frame start time, the last keystroke time, the first failure and
 * eligibility. After interrupt, an oversized chunk or a batch, input is skipped until the next
 * line break, which produces a rejection. accept and isDuplicate work apart from feed: callers
 * record the values they accept and check for repeats within 500 ms.
 */
package app.talsaria.mobile.domain.model

class ExternalScannerParser {
    enum class Command { START, STOP, SHIPPING, RETURN }
    data class Frame(val value: String, val waybillEligible: Boolean)
    sealed interface Event {
        data class Complete(val frame: Frame) : Event
        data class Rejected(val reason: String) : Event
    }

    private val buffer = StringBuilder()
    private var startedAt: Long? = null
    private var lastAt = 0L
    /**
     * Written only by accept and read only by isDuplicate.
     */
    private var lastAccepted: Pair<String, Long>? = null
    private var failure: String? = null
    /**
     * Holds only if every keystroke of the current frame arrived with waybillEligible true;
     * invalidateWaybill clears it mid-frame.
     */
    private var eligible = false
    var waitingForBoundary = false
        private set

    private fun clearFrame() {
        buffer.clear(); startedAt = null; failure = null; eligible = false
    }

    fun interrupt() {
        clearFrame(); waitingForBoundary = true
    }

    fun invalidateWaybill() {
        eligible = false
    }

    fun accept(value: String, now: Long) {
        lastAccepted = value to now
    }

    /**
     * For example, after accept("A1", 1000), a check at 1499 returns true and a check at 1500
     * returns false.
     */
    fun isDuplicate(value: String, now: Long): Boolean = lastAccepted?.takeIf { it.first == value && now - it.second < 500L } != null

    fun feed(text: String, now: Long, waybillEligible: Boolean): List<Event> {
        // Checks both the character count and the UTF-8 byte size, since multi-byte text can pass
        // the first check and fail the second.
        if (text.length > 4096 || text.toByteArray().size > 4096) { interrupt(); return listOf(Event.Rejected("扫码数据过多，请关闭离线补传，校准后逐单重新扫描")) }
        // A pending frame or an awaited boundary counts as content already seen on the current line
        var hasContent = startedAt != null || waitingForBoundary
        var trailingLines = 0
        for (character in text) {
            val boundary = character == '\r' || character == '\n'
            if (boundary) {
                if (hasContent) trailingLines += 1
                hasContent = false
            } else hasContent = true
        }
        // More than one terminated line in a single chunk means a batch replay
        if (trailingLines > 1 || (trailingLines == 1 && hasContent)) {
            // For "A\nB", trailingLines is 1 and hasContent is true, so the whole chunk is
            // rejected and the trailing B waits for its own line break.
            clearFrame(); waitingForBoundary = hasContent
            return listOf(Event.Rejected("收到批量扫码，本批未执行；请关闭离线补传并逐单重新扫描"))
        }
        val events = mutableListOf<Event>()
        for (character in text) {
            val boundary = character == '\r' || character == '\n'
            if (waitingForBoundary) {
                if (boundary) {
                    waitingForBoundary = false
                    events += Event.Rejected("扫码输入已校准，请重新扫描；本次未执行")
                }
                continue
            }
            val frameStartedAt = startedAt
            // A gap of over 500 ms since the previous keystroke, or over 5 s since the frame
            // began, marks the frame failed, but characters are still consumed until the boundary.
            if (frameStartedAt != null && (now - lastAt > 500L || now - frameStartedAt > 5_000L)) failure =
                "扫码输入超时，请重新扫描并配置回车结束"
            if (boundary) {
                // A boundary with no started frame, such as the second character of "\r\n", emits
                // nothing.
                val complete = frameStartedAt != null
                val raw = buffer.toString().trim(' ').uppercase()
                // Known commands skip the pattern check, so colons are only valid inside them; an
                // empty raw value, such as a frame of only spaces, is dropped silently.
                val result = failure ?: if (raw.isNotEmpty() && command(raw) == null) when {
                    raw.startsWith("PACKEYE:") -> "未知扫码枪控制码，本次未执行"
                    !Regex("[A-Z0-9-]{1,40}").matches(raw) -> "扫码内容须为不超过40位的字母、数字或连字符"
                    else -> null
                } else null
                if (complete) {
                    if (result != null) events += Event.Rejected(result) else if (raw.isNotEmpty()) events += Event.Complete(
                        Frame(raw, eligible && waybillEligible)
                    )
                    clearFrame()
                }
            } else {
                if (startedAt == null) {
                    startedAt = now; eligible = waybillEligible
                }
                if (!waybillEligible) eligible = false
                lastAt = now
                // Only the first failure is kept, and later characters are neither checked nor
                // appended, which caps the buffer at 128 characters.
                if (failure == null) when {
                    (character in 'A'..'Z') || (character in 'a'..'z') || (character in '0'..'9') || character == '-' || character == ':' || character == ' ' -> if (buffer.length >= 128) failure =
                        "扫码内容过长，请去除扫码枪附加前缀" else buffer.append(character)

                    character == '\t' -> failure = "请将扫码枪结束符配置为回车"
                    else -> failure = "扫码内容含不支持的字符，请重新扫描"
                }
            }
        }
        return events
    }

    companion object {
        /**
         * Matches the exact upper-cased frame text.
         */
        fun command(value: String): Command? = when (value) {
            "PACKEYE:START" -> Command.START
            "PACKEYE:BACK" -> Command.RETURN
            "PACKEYE:SHIP" -> Command.SHIPPING
            "PACKEYE:STOP" -> Command.STOP
            else -> null
        }
    }
}
