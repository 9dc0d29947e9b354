/*
 * Declares Room queries on the recordings table: keyed lookups, Flow queries that re-emit when the
 * table changes, offset paging (observePage) and keyset paging (finishedPage), caller-built
 * history queries, and state updates. Both paging queries and the filtered count see only rows
 * with a finishedAtMillis, ordered newest start first with recordingId breaking ties.
 */
package app.talsaria.mobile.native_db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.RawQuery
import androidx.sqlite.db.SupportSQLiteQuery
import kotlinx.coroutines.flow.Flow

@Dao
interface RecordingDao {
    /**
     * REPLACE swaps the whole row that has the same recordingId, so the entity must carry every
     * column, not only the changed ones.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(recording: RecordingEntity)

    /**
     * The tracking lookups return the newest start when rows share a tracking number. observeAll
     * sorts finished rows first, because `finishedAtMillis IS NULL` is 0 for them and 1 for
     * unfinished ones.
     */
    @Query("SELECT * FROM recordings WHERE recordingId = :id LIMIT 1")
    suspend fun find(id: String): RecordingEntity?

    @Query("SELECT * FROM recordings WHERE filePath = :path LIMIT 1")
    suspend fun findByPath(path: String): RecordingEntity?

    @Query("SELECT * FROM recordings WHERE trackingNumber = :tracking ORDER BY startedAtMillis DESC LIMIT 1")
    suspend fun findByTracking(tracking: String): RecordingEntity?

    @Query("SELECT * FROM recordings WHERE trackingNumber = :tracking AND backupState != 'deleted' ORDER BY startedAtMillis DESC LIMIT 1")
    suspend fun findUndeletedByTracking(tracking: String): RecordingEntity?

    @Query("SELECT * FROM recordings ORDER BY finishedAtMillis IS NULL, startedAtMillis DESC, recordingId DESC")
    fun observeAll(): Flow<List<RecordingEntity>>

    // A mode other than 'shipping' or 'return' matches every recording.
    @Query(
        """
        SELECT * FROM recordings
        WHERE finishedAtMillis IS NOT NULL
          AND (:query = '' OR trackingNumber LIKE '%' || :query || '%')
          AND (:mode NOT IN ('shipping', 'return') OR operationMode = :mode)
          AND (:fromMillis IS NULL OR startedAtMillis >= :fromMillis)
          AND (:untilMillis IS NULL OR startedAtMillis < :untilMillis)
          AND (:verifiedOnly = 0 OR backupState = 'verified')
        ORDER BY startedAtMillis DESC, recordingId DESC
        LIMIT :limit OFFSET :offset
        """,
    )
    /**
     * Offset paging over finished rows: limit 20 with offset 40 yields the third page. A null
     * bound drops its filter; fromMillis is inclusive and untilMillis is exclusive.
     */
    fun observePage(
        query: String,
        mode: String,
        limit: Int,
        offset: Int,
        fromMillis: Long? = null,
        untilMillis: Long? = null,
        verifiedOnly: Boolean = false,
    ): Flow<List<RecordingEntity>>

    @Query(
        """
        SELECT COUNT(*) FROM recordings
        WHERE finishedAtMillis IS NOT NULL
          AND (:query = '' OR trackingNumber LIKE '%' || :query || '%')
          AND (:mode NOT IN ('shipping', 'return') OR operationMode = :mode)
          AND (:fromMillis IS NULL OR startedAtMillis >= :fromMillis)
          AND (:untilMillis IS NULL OR startedAtMillis < :untilMillis)
          AND (:verifiedOnly = 0 OR backupState = 'verified')
        """,
    )
    /**
     * Its filters repeat observePage's so that the total matches the pages; change both together.
     */
    fun observeCount(
        query: String,
        mode: String,
        fromMillis: Long? = null,
        untilMillis: Long? = null,
        verifiedOnly: Boolean = false,
    ): Flow<Int>

    @Query("SELECT COUNT(*) FROM recordings WHERE finishedAtMillis IS NOT NULL")
    fun observeFinishedCount(): Flow<Int>

    /**
     * The day range is half-open and ignores backupState, so deleted rows still count.
     */
    @Query("SELECT EXISTS(SELECT 1 FROM recordings WHERE trackingNumber = :tracking AND startedAtMillis >= :dayStart AND startedAtMillis < :dayEnd)")
    suspend fun hasTrackingInDay(tracking: String, dayStart: Long, dayEnd: Long): Boolean

    // Keyset paging: continues after the recording with id afterId, or from the start when it is empty.
    @Query(
        """
        SELECT * FROM recordings
        WHERE finishedAtMillis IS NOT NULL
          AND (:afterId = ''
              OR startedAtMillis < (SELECT startedAtMillis FROM recordings WHERE recordingId = :afterId)
              OR (startedAtMillis = (SELECT startedAtMillis FROM recordings WHERE recordingId = :afterId)
                  AND recordingId < :afterId))
        ORDER BY startedAtMillis DESC, recordingId DESC
        LIMIT :limit
        """,
    )
    /**
     * Example: rows (500,"b"), (500,"a") and (400,"c") with afterId "b" give "a" and then "c";
     * ties on start time fall back to the smaller id.
     */
    suspend fun finishedPage(
        afterId: String,
        limit: Int,
    ): List<RecordingEntity>

    /**
     * Room maps result columns by name onto RecordingEntity fields, so the caller's SQL must
     * select them.
     */
    @RawQuery
    suspend fun historyPage(query: SupportSQLiteQuery): List<RecordingEntity>

    /**
     * The SQL must return columns named total, shipping and returns.
     */
    @RawQuery
    suspend fun historyCounts(query: SupportSQLiteQuery): RecordingCounts

    @Query("SELECT * FROM recordings WHERE recordingId IN (:ids)")
    suspend fun findSelected(ids: List<String>): List<RecordingEntity>

    /**
     * Zero means no other recording shares the file.
     */
    @Query("SELECT COUNT(*) FROM recordings WHERE filePath = :path AND recordingId != :recordingId")
    suspend fun otherFileOwners(path: String, recordingId: String): Int

    /**
     * Returns batches of up to 300 sorted paths after the given one; pass the last path of a batch
     * to get the next batch. Empty paths and DELETING rows are left out.
     */
    @Query("SELECT filePath FROM recordings WHERE filePath != '' AND captureState != 'DELETING' AND filePath > :after ORDER BY filePath LIMIT 300")
    suspend fun storagePaths(after: String): List<String>

    /**
     * This is not suspending, so it runs on the calling thread.
     */
    @Query("UPDATE recordings SET trackingNumber = :tracking, operationMode = :mode, remark = :remark WHERE recordingId = :id")
    fun updateDetails(id: String, tracking: String, mode: String, remark: String)

    /**
     * After this call, updateBackup leaves the row alone, since it skips deleted rows.
     */
    @Query("UPDATE recordings SET backupState = 'deleted', captureState = 'DELETED', remoteRecordId = null WHERE recordingId = :recordingId")
    suspend fun markManuallyDeleted(recordingId: String)

    @Query("UPDATE recordings SET backupState = :state, remoteRecordId = :remoteRecordId WHERE recordingId = :recordingId AND backupState != 'deleted'")
    suspend fun updateBackup(recordingId: String, state: String, remoteRecordId: String?)

    /**
     * Returns rows still in an in-progress or failed capture state.
     */
    @Query("SELECT * FROM recordings WHERE captureState IN ('RECORDING','STOPPING','STORAGE_FAILED')")
    suspend fun unfinished(): List<RecordingEntity>
}
