/*
 * Storage space figures with warning and insufficiency flags.
 */
package app.talsaria.mobile.domain.model

data class NativeStorageStatus(
    val availableBytes: Long,
    val deletedCount: Int,
    val freedBytes: Long,
    val warning: Boolean,
    val insufficient: Boolean,
)
