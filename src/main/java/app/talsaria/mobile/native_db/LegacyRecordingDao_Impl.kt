/*
 * Implements the legacy recording DAO over a RoomDatabase. save binds the row's three fields into
 * an INSERT OR REPLACE statement, using an insert adapter built once at construction. find binds
 * the id, looks up column positions by name and reads at most one row into a LegacyRecordingRow,
 * or returns null. Both methods run their work through performSuspending.
 */
package app.talsaria.mobile.native_db

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL")
public class LegacyRecordingDao_Impl(
  __db: RoomDatabase,
) : LegacyRecordingDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfLegacyRecordingRow: EntityInsertAdapter<LegacyRecordingRow>
  init {
    this.__db = __db
    this.__insertAdapterOfLegacyRecordingRow = object : EntityInsertAdapter<LegacyRecordingRow>() {
      // OR REPLACE means saving a row whose recordingId already exists overwrites all three
      // columns instead of failing.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `legacy_recording_rows` (`recordingId`,`sourceJson`,`disposition`) VALUES (?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: LegacyRecordingRow) {
        statement.bindText(1, entity.recordingId)
        statement.bindText(2, entity.sourceJson)
        statement.bindText(3, entity.disposition)
      }
    }
  }

  /**
   * The flags false, true run this as a write (not read-only) inside a transaction.
   */
  public override suspend fun save(row: LegacyRecordingRow): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfLegacyRecordingRow.insert(_connection, row)
  }

  public override suspend fun find(id: String): LegacyRecordingRow? {
    val _sql: String = "SELECT * FROM legacy_recording_rows WHERE recordingId = ?"
    // The flags true, false run this read-only and outside a transaction.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        // Positions are looked up by column name, so column order in the table doesn't matter; a
        // missing column throws.
        val _columnIndexOfRecordingId: Int = getColumnIndexOrThrow(_stmt, "recordingId")
        val _columnIndexOfSourceJson: Int = getColumnIndexOrThrow(_stmt, "sourceJson")
        val _columnIndexOfDisposition: Int = getColumnIndexOrThrow(_stmt, "disposition")
        val _result: LegacyRecordingRow?
        if (_stmt.step()) {
          val _tmpRecordingId: String
          _tmpRecordingId = _stmt.getText(_columnIndexOfRecordingId)
          val _tmpSourceJson: String
          _tmpSourceJson = _stmt.getText(_columnIndexOfSourceJson)
          val _tmpDisposition: String
          _tmpDisposition = _stmt.getText(_columnIndexOfDisposition)
          _result = LegacyRecordingRow(_tmpRecordingId,_tmpSourceJson,_tmpDisposition)
        } else {
          _result = null
        }
        _result
      } finally {
        // The statement is closed even when binding or reading throws.
        _stmt.close()
      }
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
