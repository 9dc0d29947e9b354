/*
 * Runs the native recording migration in the background and stores its outcome in private shared
 * preferences. schedule starts at most one IO coroutine at a time, and that coroutine calls
 * migrateNow. migrateNow takes a process-wide mutex and runs a NativeRecordingMigrator, closing it
 * afterwards. Counts from a result are saved; any failure other than cancellation is saved as
 * incomplete. close cancels the scope, so later schedule calls start nothing.
 */
package app.talsaria.mobile.native_db

import android.content.Context
import android.util.Log
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class NativeMigrationCoordinator(context: Context) : AutoCloseable {
    private val appContext = context.applicationContext
    private val preferences = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var job: Job? = null

    fun schedule() {
        // A finished or cancelled job lets a new run start, but repeated calls during a run start
        // no duplicate.
        if (job?.isActive == true) return
        job = scope.launch {
            // complete is stored from the result, so a missing source or any deferred row stores
            // false; the skipped key holds the deferred count.
            runCatching { migrateNow() }
                .onSuccess { result ->
                    preferences.edit()
                        .putBoolean(KEY_COMPLETED, result.complete)
                        .putInt("import_format_version", 2)
                        .putInt(KEY_IMPORTED, result.imported)
                        .putInt(KEY_SKIPPED, result.deferred)
                        .putInt("unchanged", result.unchanged)
                        .putInt("deleted", result.deleted)
                        .apply()
                }
                .onFailure {
                    // Cancellation is rethrown so that closing the coroutine is not recorded as a
                    // failed migration.
                    if (it is CancellationException) throw it
                    // Only the flag is reset; counts from an earlier successful run stay stored.
                    preferences.edit().putBoolean(KEY_COMPLETED, false).apply()
                    Log.w(TAG, "Native recording migration deferred", it)
                }
        }
    }

    /** Runs the migration, serialized across all coordinators by a shared lock. */
    suspend fun migrateNow(): LegacyRecordingImportResult =
        migrationLock.withLock {
            // use closes the migrator even when migrate throws, before the lock is released.
            NativeRecordingMigrator(appContext).use { it.migrate() }
        }

    override fun close() = scope.cancel()

    companion object {
        private const val PREFS = "native_recording_migration"
        private const val KEY_COMPLETED = "completed"
        private const val KEY_IMPORTED = "imported"
        private const val KEY_SKIPPED = "skipped"
        private const val TAG = "TalsaRiaMigration"
        // Mutex is not reentrant, so migrateNow must not be called again while a migration holds
        // this lock.
        private val migrationLock = Mutex()
    }
}
