/*
 * Room access to legacy recording rows: save inserts or overwrites a row by recordingId, and find
 * returns that row or null.
 */
package app.talsaria.mobile.native_db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface LegacyRecordingDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun save(row: LegacyRecordingRow)

    @Query("SELECT * FROM legacy_recording_rows WHERE recordingId = :id")
    suspend fun find(id: String): LegacyRecordingRow?
}
