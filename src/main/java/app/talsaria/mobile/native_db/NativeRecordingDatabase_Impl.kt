/*
 * Implements the Room database behind NativeRecordingDatabase for the recordings and
 * legacy_recording_rows tables. An open delegate at schema version 7 creates both tables, their
 * indices and the room_master_table identity row. When a database is opened, it checks the stored
 * schema against column and index descriptions built in onValidateSchema. Writes to either table
 * are reported by the invalidation tracker, which is what makes the DAOs' Flow queries re-emit.
 * Each DAO is built lazily on first request, and the same instance is returned afterward.
 */
package app.talsaria.mobile.native_db

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "DEPRECATION")
public class NativeRecordingDatabase_Impl : NativeRecordingDatabase() {
  /**
   * Built on the first recordingDao() call and then reused; Kotlin's default lazy is synchronized,
   * so concurrent first calls still share one instance.
   */
  private val _recordingDao: Lazy<RecordingDao> = lazy {
    RecordingDao_Impl(this)
  }

  /**
   * Follows the same single-instance rule as the recording DAO.
   */
  private val _legacyRecordingDao: Lazy<LegacyRecordingDao> = lazy {
    LegacyRecordingDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // The first hash must equal the value that createAllTables stores in room_master_table,
    // because Room compares the stored hash with it when it opens an existing database; 7 is the
    // schema version the database must be at.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(7,
        "246a477d1ceac473ad36e2f5320580a5", "a2933a761b273ff87ea1b8fb977a0d76") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // Each DEFAULT here must match the default text expected in onValidateSchema, quotes
        // included, or validation fails; for example, DEFAULT 'FINISHED' is expected as
        // "'FINISHED'".
        connection.execSQL("CREATE TABLE IF NOT EXISTS `recordings` (`recordingId` TEXT NOT NULL, `trackingNumber` TEXT NOT NULL, `filePath` TEXT NOT NULL, `startedAtMillis` INTEGER NOT NULL, `finishedAtMillis` INTEGER, `backupState` TEXT NOT NULL, `remoteRecordId` TEXT, `captureState` TEXT NOT NULL DEFAULT 'FINISHED', `watermarkDisposition` TEXT NOT NULL DEFAULT 'unknown', `operationMode` TEXT NOT NULL DEFAULT 'shipping', `orderInfoJson` TEXT, `videoCodec` TEXT, `remark` TEXT NOT NULL DEFAULT '', PRIMARY KEY(`recordingId`))")
        // The composite index follows the newest-first paging order on startedAtMillis and then
        // recordingId; the filePath index below serves the path lookups.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_recordings_startedAtMillis_recordingId` ON `recordings` (`startedAtMillis`, `recordingId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_recordings_filePath` ON `recordings` (`filePath`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `legacy_recording_rows` (`recordingId` TEXT NOT NULL, `sourceJson` TEXT NOT NULL, `disposition` TEXT NOT NULL, PRIMARY KEY(`recordingId`))")
        // A fixed id with INSERT OR REPLACE keeps a single identity row, which is overwritten each
        // time the tables are created.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '246a477d1ceac473ad36e2f5320580a5')")
      }

      // Only the two entity tables are dropped; room_master_table stays.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `recordings`")
        connection.execSQL("DROP TABLE IF EXISTS `legacy_recording_rows`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      // Sets up invalidation tracking on each opened connection; the tracker must be initialized
      // before writes can be reported to Flow observers.
      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Builds the expected TableInfo for each table, reads the actual one with read(), and
      // compares the two. The first mismatch returns a failure holding both descriptions, so
      // legacy_recording_rows is only checked once recordings matches.
      public override fun onValidateSchema(connection: SQLiteConnection):
          RoomOpenDelegate.ValidationResult {
        val _columnsRecordings: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // The arguments are name, type affinity, not-null, primary-key position (1 for the single
        // key column, 0 elsewhere), default SQL and origin.
        _columnsRecordings.put("recordingId", TableInfo.Column("recordingId", "TEXT", true, 1,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordings.put("trackingNumber", TableInfo.Column("trackingNumber", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordings.put("filePath", TableInfo.Column("filePath", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordings.put("startedAtMillis", TableInfo.Column("startedAtMillis", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordings.put("finishedAtMillis", TableInfo.Column("finishedAtMillis", "INTEGER",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordings.put("backupState", TableInfo.Column("backupState", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordings.put("remoteRecordId", TableInfo.Column("remoteRecordId", "TEXT", false,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        // Default values are compared as SQL text, so the quotes are part of the value.
        _columnsRecordings.put("captureState", TableInfo.Column("captureState", "TEXT", true, 0,
            "'FINISHED'", TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordings.put("watermarkDisposition", TableInfo.Column("watermarkDisposition",
            "TEXT", true, 0, "'unknown'", TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordings.put("operationMode", TableInfo.Column("operationMode", "TEXT", true, 0,
            "'shipping'", TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordings.put("orderInfoJson", TableInfo.Column("orderInfoJson", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordings.put("videoCodec", TableInfo.Column("videoCodec", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordings.put("remark", TableInfo.Column("remark", "TEXT", true, 0, "''",
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysRecordings: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesRecordings: MutableSet<TableInfo.Index> = mutableSetOf()
        // The index name, uniqueness, column list and per-column order must all match the index
        // created in createAllTables.
        _indicesRecordings.add(TableInfo.Index("index_recordings_startedAtMillis_recordingId",
            false, listOf("startedAtMillis", "recordingId"), listOf("ASC", "ASC")))
        _indicesRecordings.add(TableInfo.Index("index_recordings_filePath", false,
            listOf("filePath"), listOf("ASC")))
        val _infoRecordings: TableInfo = TableInfo("recordings", _columnsRecordings,
            _foreignKeysRecordings, _indicesRecordings)
        val _existingRecordings: TableInfo = read(connection, "recordings")
        if (!_infoRecordings.equals(_existingRecordings)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |recordings(app.talsaria.mobile.native_db.RecordingEntity).
              | Expected:
              |""".trimMargin() + _infoRecordings + """
              |
              | Found:
              |""".trimMargin() + _existingRecordings)
        }
        val _columnsLegacyRecordingRows: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsLegacyRecordingRows.put("recordingId", TableInfo.Column("recordingId", "TEXT", true,
            1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLegacyRecordingRows.put("sourceJson", TableInfo.Column("sourceJson", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLegacyRecordingRows.put("disposition", TableInfo.Column("disposition", "TEXT", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysLegacyRecordingRows: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesLegacyRecordingRows: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoLegacyRecordingRows: TableInfo = TableInfo("legacy_recording_rows",
            _columnsLegacyRecordingRows, _foreignKeysLegacyRecordingRows,
            _indicesLegacyRecordingRows)
        val _existingLegacyRecordingRows: TableInfo = read(connection, "legacy_recording_rows")
        if (!_infoLegacyRecordingRows.equals(_existingLegacyRecordingRows)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |legacy_recording_rows(app.talsaria.mobile.native_db.LegacyRecordingRow).
              | Expected:
              |""".trimMargin() + _infoLegacyRecordingRows + """
              |
              | Found:
              |""".trimMargin() + _existingLegacyRecordingRows)
        }
        // This is reached only when both tables match.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  /**
   * There are no shadow or view tables; only writes to the two named tables trigger observer
   * refreshes.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "recordings", "legacy_recording_rows")
  }

  /**
   * Deletes all rows from both tables; the flag is false, which matches the empty foreign-key sets
   * used in validation.
   */
  public override fun clearAllTables() {
    super.performClear(false, "recordings", "legacy_recording_rows")
  }

  /**
   * Each DAO implementation reports the converter classes it needs, keyed by its interface.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(RecordingDao::class, RecordingDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(LegacyRecordingDao::class, LegacyRecordingDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * The set is empty, so no auto-migration specs are required.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * Returns an empty list, so no automatic migrations are added.
   */
  public override
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  public override fun recordingDao(): RecordingDao = _recordingDao.value

  public override fun legacyRecordingDao(): LegacyRecordingDao = _legacyRecordingDao.value
}
