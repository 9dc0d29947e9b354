package app.talsaria.mobile.native_db

import android.content.Context
import android.database.sqlite.SQLiteDatabaseLockedException
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.room.withTransaction
import androidx.sqlite.db.SupportSQLiteDatabase
import app.talsaria.mobile.recordingVideoCodecOrNull
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

@Database(
    entities = [RecordingEntity::class, LegacyRecordingRow::class],
    version = 7,
    exportSchema = true,
)
abstract class NativeRecordingDatabase : RoomDatabase() {
    /**
     * Serializes callers of withRecordingManagementLock on this instance only; other instances and
     * processes are not covered by it.
     */
    private val managementMutex = Mutex()

    abstract fun recordingDao(): RecordingDao
    abstract fun legacyRecordingDao(): LegacyRecordingDao

    /**
     * The mutex is released even if block throws, and it is not reentrant, so calling this again
     * from inside block suspends forever.
     */
    suspend fun <T> withRecordingManagementLock(block: suspend () -> T): T =
        managementMutex.withLock {
            block()
        }

    /**
     * Each pass runs block in a new Room transaction and only a SQLiteDatabaseLockedException
     * leads to another pass, so there are at most three attempts. For example, a first lock error
     * waits 100 ms, a second waits 250 ms, and a third is rethrown because retryCount has reached
     * the array size of 2.
     */
    suspend fun <T> withRecordingTransaction(block: suspend () -> T): T {
        var retryCount = 0
        while (true) {
            // Checks for cancellation before each attempt, so a cancelled caller does not start
            // another transaction after a retry delay.
            currentCoroutineContext().ensureActive()
            // Reset on every attempt, so it only reflects whether the current transaction's block
            // returned.
            var blockCompleted = false
            try {
                return withTransaction {
                    val result = block()
                    // Once this is set, a later lock error is rethrown, because retrying would run
                    // block a second time.
                    blockCompleted = true
                    result
                }
            } catch (error: SQLiteDatabaseLockedException) {
                // Only retry when the lock was hit before the block finished.
                if (blockCompleted || retryCount >= SQLITE_LOCK_RETRY_DELAYS_MS.size) throw error
                // delay can be cancelled, so cancellation during the wait ends the loop with a
                // CancellationException instead of another attempt.
                delay(SQLITE_LOCK_RETRY_DELAYS_MS[retryCount])
                retryCount += 1
            }
        }
    }

    /**
     * Returned by acquire; closing it gives back one share of the database, and the release action
     * ends with the database closed once no leases are left.
     */
    class Lease internal constructor(
        val database: NativeRecordingDatabase,
        private val release: () -> Unit,
    ) : AutoCloseable {
        /**
         * compareAndSet lets release run once even if close is called repeatedly or from several
         * threads, so one lease never lowers the owner count twice.
         */
        private val closed = AtomicBoolean(false)

        override fun close() {
            if (closed.compareAndSet(false, true)) release()
        }
    }

    companion object {
        val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("CREATE TABLE IF NOT EXISTS legacy_recording_rows (recordingId TEXT NOT NULL PRIMARY KEY, sourceJson TEXT NOT NULL, disposition TEXT NOT NULL)")
            }
        }

        /**
         * The columns must be added before the UPDATE can reference them; rows with no
         * finishedAtMillis are then moved from the FINISHED default to INTERRUPTED.
         */
        val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE recordings ADD COLUMN captureState TEXT NOT NULL DEFAULT 'FINISHED'")
                db.execSQL("ALTER TABLE recordings ADD COLUMN watermarkDisposition TEXT NOT NULL DEFAULT 'unknown'")
                db.execSQL("UPDATE recordings SET captureState = 'INTERRUPTED' WHERE finishedAtMillis IS NULL")
            }
        }

        val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE recordings ADD COLUMN operationMode TEXT NOT NULL DEFAULT 'shipping'")
                db.execSQL("ALTER TABLE recordings ADD COLUMN orderInfoJson TEXT")
                // Column 1 is a JSON object whose payload_json field is itself a JSON string, so
                // it is parsed twice.
                db.query("SELECT recordingId, sourceJson FROM legacy_recording_rows WHERE disposition = 'imported'").use { cursor ->
                    while (cursor.moveToNext()) {
                        // Rows whose JSON fails to parse or lacks the payload are skipped and keep
                        // the defaults.
                        val payload = runCatching {
                            val source = JSONObject(cursor.getString(1))
                            JSONObject(source.getString("payload_json"))
                        }.getOrNull() ?: continue
                        // Trimming and lowercasing come first, so " Return " matches; a missing
                        // key gives an empty string and falls to shipping.
                        val mode = when (payload.optString("operationMode").trim().lowercase()) {
                            "return", "退货" -> "return"
                            else -> "shipping"
                        }
                        // A payload without an orderInfo object writes NULL into orderInfoJson.
                        val orderInfo = payload.optJSONObject("orderInfo")?.toString()
                        // If no recordings row has this id, the UPDATE changes nothing and the
                        // migration goes on.
                        db.execSQL(
                            "UPDATE recordings SET operationMode = ?, orderInfoJson = ? WHERE recordingId = ?",
                            arrayOf(mode, orderInfo, cursor.getString(0)),
                        )
                    }
                }
            }
        }

        val MIGRATION_4_5 = object : Migration(4, 5) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE recordings ADD COLUMN videoCodec TEXT")
                db.query("SELECT recordingId, sourceJson FROM legacy_recording_rows WHERE disposition = 'imported'").use { cursor ->
                    while (cursor.moveToNext()) {
                        val codec = runCatching {
                            val source = JSONObject(cursor.getString(1))
                            val payload = JSONObject(source.getString("payload_json"))
                            // A null result from recordingVideoCodecOrNull also reaches continue,
                            // so the row keeps a NULL videoCodec.
                            recordingVideoCodecOrNull(payload.optString("videoCodec"))
                        }.getOrNull() ?: continue
                        db.execSQL(
                            "UPDATE recordings SET videoCodec = ? WHERE recordingId = ?",
                            arrayOf(codec, cursor.getString(0)),
                        )
                    }
                }
            }
        }

        val MIGRATION_5_6 = object : Migration(5, 6) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE recordings ADD COLUMN remark TEXT NOT NULL DEFAULT ''")
                db.query("SELECT recordingId, sourceJson FROM legacy_recording_rows WHERE disposition = 'imported'").use { cursor ->
                    while (cursor.moveToNext()) {
                        val remark = runCatching {
                            val source = JSONObject(cursor.getString(1))
                            val payload = JSONObject(source.getString("payload_json"))
                            // A value that reads as the text "null" is stored as an empty string,
                            // and so is a missing key; e.g. {"remark":null} yields "".
                            payload.optString("remark").takeUnless { it == "null" }.orEmpty()
                        }.getOrNull() ?: continue
                        db.execSQL(
                            "UPDATE recordings SET remark = ? WHERE recordingId = ?",
                            arrayOf(remark, cursor.getString(0)),
                        )
                    }
                }
            }
        }

        val MIGRATION_6_7 = object : Migration(6, 7) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // IF NOT EXISTS means running this on a database that already has the indexes does
                // not fail.
                db.execSQL(
                    "CREATE INDEX IF NOT EXISTS " +
                        "index_recordings_startedAtMillis_recordingId " +
                        "ON recordings(startedAtMillis, recordingId)",
                )
                db.execSQL(
                    "CREATE INDEX IF NOT EXISTS index_recordings_filePath " +
                        "ON recordings(filePath)",
                )
            }
        }

        /**
         * Each call builds a separate instance; enableMultiInstanceInvalidation lets other
         * instances opened on the same file see changes made through this one. The migrations
         * listed here form the upgrade path from version 1 to 7.
         */
        fun open(context: Context): NativeRecordingDatabase = Room.databaseBuilder(
            context.applicationContext,
            NativeRecordingDatabase::class.java,
            "native_recordings.db",
        )
            .addMigrations(
                MIGRATION_1_2,
                MIGRATION_2_3,
                MIGRATION_3_4,
                MIGRATION_4_5,
                MIGRATION_5_6,
                MIGRATION_6_7,
            )
            .enableMultiInstanceInvalidation()
            .build()

        /**
         * Reference-counts one shared instance per database file: two acquires followed by one
         * close leave the database open, and the second close shuts it.
         */
        fun acquire(context: Context): Lease {
            val appContext = context.applicationContext
            // The canonical path is the map key, so different spellings of the same file path
            // share one entry.
            val key = appContext.getDatabasePath("native_recordings.db").canonicalPath
            return synchronized(sharedDatabases) {
                // Opening inside the synchronized block means concurrent first callers create only
                // one instance for the key.
                val shared = sharedDatabases[key] ?: SharedDatabase(open(appContext)).also {
                    sharedDatabases[key] = it
                }
                shared.owners += 1
                Lease(shared.database) {
                    synchronized(sharedDatabases) {
                        shared.owners -= 1
                        // The finally removes the entry even if close throws, so the next acquire
                        // opens a new instance instead of reusing a closed one.
                        if (shared.owners == 0) {
                            try {
                                shared.database.close()
                            } finally {
                                sharedDatabases.remove(key)
                            }
                        }
                    }
                }
            }
        }

        /**
         * The array's size sets the number of retries in withRecordingTransaction, and its values
         * set the wait before each retry.
         */
        private val SQLITE_LOCK_RETRY_DELAYS_MS = arrayOf(100L, 250L)

        /**
         * Read and changed only while holding its own monitor, both in acquire and in each lease's
         * release.
         */
        private val sharedDatabases = mutableMapOf<String, SharedDatabase>()

        /**
         * owners counts the leases handed out for this database that have not yet been closed.
         */
        private class SharedDatabase(
            val database: NativeRecordingDatabase,
            var owners: Int = 0,
        )
    }
}
