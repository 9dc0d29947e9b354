/*
 * Serialises catalog prompts and free text onto one playback service, so only one item plays at a
 * time, in FIFO order. Warnings are deduplicated by incident key and push out queued and playing
 * non-warning items. Recording start and stop prompts displace stale mode announcements. Each
 * started item takes a new generation number, and its completion callback checks that number, so
 * callbacks from interrupted, cleared or closed items never advance the queue.
 */
package app.talsaria.mobile.native_ui

import java.util.ArrayDeque

/** 仅一个发声者与一条 FIFO。 */
class NativeSpeechQueue(private val service: NativeSpeechPlayback) : AutoCloseable {
    private data class Item(
        val fixedId: String?,
        val dynamicText: String?,
        val warning: Boolean,
        val cue: NativeSpeechCue? = null,
    )

    private val queue = ArrayDeque<Item>()
    /**
     * Holds the incident keys of warnings already accepted, in insertion order, so repeats stay
     * silent until the key is removed.
     */
    private val incidents = linkedSetOf<String>()
    private var enabled = true
    private var closed = false
    private var active: Item? = null
    private var generation = 0L

    @Synchronized
    fun enqueueFixed(promptId: String, warning: Boolean = false, incidentKey: String? = null) {
        if (NativeSpeechPromptCatalog.find(promptId) == null) return
        enqueue(
            Item(
                promptId, null, warning,
                if (promptId == "duplicateOrderWarning") NativeSpeechCue.DUPLICATE else null,
            ),
            incidentKey ?: promptId,
        )
    }

    @Synchronized
    fun enqueueDynamic(
        text: String,
        warning: Boolean = false,
        incidentKey: String? = null,
        cue: NativeSpeechCue? = null,
    ) {
        if (text.isBlank()) return
        enqueue(Item(null, text.trim(), warning, cue), incidentKey ?: "dynamic:${text.trim()}")
    }

    private fun enqueue(item: Item, incidentKey: String) {
        if (closed || !enabled) return
        if (item.warning) {
            // For example, a second warning enqueueFixed("cameraNotReady", true) is dropped until
            // resolveIncident("cameraNotReady"), resetIncidents or clear removes the key.
            // Non-warning items never touch this set.
            if (!incidents.add(incidentKey)) return
            // 警告立即覆盖普通播报。
            queue.removeIf { !it.warning }
            active?.takeUnless { it.warning }?.let { interrupt() }
        } else if (item.fixedId == "recordingStarted" || item.fixedId == "recordingStopped") {
            // "recordingStarted" displaces pending or playing mode prompts, and "recordingStopped"
            // also displaces a stale "recordingStarted".
            fun interruptible(candidate: Item) =
                candidate.fixedId in setOf("shippingMode", "returnMode") ||
                    (item.fixedId == "recordingStopped" && candidate.fixedId == "recordingStarted")
            queue.removeIf(::interruptible)
            active?.takeIf(::interruptible)?.let { interrupt() }
        }
        queue.addLast(item)
        drain()
    }

    private fun interrupt() {
        generation += 1L
        active = null
        service.stop()
    }

    private fun drain() {
        if (closed || !enabled || active != null || queue.isEmpty()) return
        val item = queue.removeFirst()
        active = item
        val current = ++generation
        // The success flag is ignored, so a failed item still lets the next one play.
        fun finishStep(success: Boolean) = synchronized(this) {
            if (current != generation || closed || active !== item) return@synchronized
            active = null
            drain()
        }
        val speak = {
            if (item.fixedId != null) service.playFixed(item.fixedId, ::finishStep)
            else service.speakDynamic(item.dynamicText.orEmpty(), ::finishStep)
        }
        // Items with a cue play the cue first, then speak once it reports back. The cue's result
        // is not checked, but the generation and identity checks still apply.
        if (item.cue == null) speak()
        else service.playCue(item.cue) {
            synchronized(this) {
                if (current == generation && !closed && active === item) speak()
            }
        }
    }

    @Synchronized fun resolveIncident(key: String) { incidents.remove(key) }
    @Synchronized fun resetIncidents() { incidents.clear() }
    /**
     * Disabling discards queued items and incidents; enabling again does not restore them.
     */
    @Synchronized fun setEnabled(value: Boolean) { enabled = value; if (!value) clear() }
    @Synchronized fun clear() { queue.clear(); incidents.clear(); interrupt() }

    @Synchronized
    override fun close() {
        if (closed) return
        closed = true
        // Bumping generation without calling interrupt makes any in-flight callback fail its check
        // before the service is closed.
        queue.clear(); incidents.clear(); generation += 1; active = null
        service.close()
    }
}
