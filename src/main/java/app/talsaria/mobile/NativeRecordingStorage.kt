/*
 * Runs a storage check-and-reclaim pass on the IO dispatcher and turns its untyped result map into
 * a NativeStorageStatus. The LanBackupStateStore opened for the pass is closed afterwards, even
 * when the check throws.
 */
package app.talsaria.mobile

import android.content.Context

import app.talsaria.mobile.domain.model.NativeStorageStatus

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

internal suspend fun inspectNativeRecordingStorage(context: Context): NativeStorageStatus =
    withContext(Dispatchers.IO) {
        val stateStore = LanBackupStateStore(context.applicationContext)
        val jobContext = coroutineContext
        try {
            // The manager gets a callback that reports whether this coroutine is still active, so
            // cancelling the caller can be seen during the pass.
            val result = RecordingStorageManager(context.applicationContext, stateStore) {
                jobContext.isActive
            }.checkAndReclaim().values
            // getValue throws if a key is missing, and each cast throws on a wrong type. Number
            // lets either Int or Long values through.
            NativeStorageStatus(
                availableBytes = (result.getValue("availableBytes") as Number).toLong(),
                deletedCount = (result.getValue("deletedCount") as Number).toInt(),
                freedBytes = (result.getValue("freedBytes") as Number).toLong(),
                warning = result.getValue("warning") as Boolean,
                insufficient = result.getValue("insufficient") as Boolean
            )
        } finally {
            stateStore.close()
        }
    }
