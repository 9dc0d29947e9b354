/*
 * Compares free storage with fixed byte thresholds before recording.
 */
package app.talsaria.mobile.storage

object RecordingSpacePolicy {
    /**
     * 2 GiB; hasRecordingHeadroom is false below it.
     */
    const val MINIMUM_BYTES: Long = 2L * 1024L * 1024L * 1024L
    const val WARNING_BYTES: Long = 3L * 1024L * 1024L * 1024L
    const val TARGET_BYTES: Long = 3L * 1024L * 1024L * 1024L

    fun hasRecordingHeadroom(availableBytes: Long): Boolean {
        return availableBytes >= MINIMUM_BYTES
    }

    /**
     * Integer division truncates, so 3.9 GiB reports 3.
     */
    fun availableGigabytes(availableBytes: Long): Long {
        return availableBytes / (1024L * 1024L * 1024L)
    }
}
