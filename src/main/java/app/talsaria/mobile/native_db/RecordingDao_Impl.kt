/*
 * Implements RecordingDao over a RoomDatabase that holds a single `recordings` table, turning each
 * DAO call into SQL run on a connection the database lends out. Writes run through
 * performSuspending or performBlocking inside a transaction, one-shot reads run through
 * performSuspending in read-only mode, and the observe methods use createFlow, which runs the
 * query again whenever the `recordings` table changes. Every row becomes a RecordingEntity built
 * from thirteen columns read by name: fixed queries look the columns up strictly, while the two
 * raw-query methods use a lenient lookup that tolerates absent columns. Deletion is soft, because
 * markManuallyDeleted only sets captureState to 'DELETED'. Many reads filter that value out, but
 * find, findByPath and findByTracking still return such rows. storagePaths and finishedPage page
 * by key, taking the last value of the previous page as their starting point.
 */
package app.talsaria.mobile.native_db

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.RoomRawQuery
import androidx.room.RoomSQLiteQuery.Companion.copyFrom
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndex
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performBlocking
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import androidx.sqlite.db.SupportSQLiteQuery
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Every method follows the same pattern: prepare a statement on the lent connection, bind the
 * arguments in placeholder order, step through the result, and close the statement in a finally
 * block, so an exception while binding or reading still releases it. The database passed to the
 * constructor is the only shared state; no method keeps results or statements between calls.
 */
@Suppress("UNCHECKED_CAST", "LocalVariableName")
public class RecordingDao_Impl(
  __db: RoomDatabase,
) : RecordingDao {
  /**
   * Database every query runs against; it supplies the connection handed to each
   * performSuspending, performBlocking and createFlow block and is what marks `recordings` as
   * changed after writes.
   */
  private val __db: RoomDatabase

  /**
   * Built once in init and reused by every upsert; it holds the insert SQL and the mapping from
   * entity properties to parameter positions.
   */
  private val __insertAdapterOfRecordingEntity: EntityInsertAdapter<RecordingEntity>
  init {
    this.__db = __db
    // The adapter pairs createQuery with bind, and insert(connection, entity) prepares that query,
    // calls bind, and steps it once per entity.
    this.__insertAdapterOfRecordingEntity = object : EntityInsertAdapter<RecordingEntity>() {
      // OR REPLACE makes this an upsert: when a row conflicts with an existing one on a uniqueness
      // constraint of the table, SQLite deletes the old row and inserts the new one. All thirteen
      // columns are written, so an upsert overwrites every field, including ones the caller did
      // not mean to change, such as backupState or remoteRecordId.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `recordings` (`recordingId`,`trackingNumber`,`filePath`,`startedAtMillis`,`finishedAtMillis`,`backupState`,`remoteRecordId`,`captureState`,`watermarkDisposition`,`operationMode`,`orderInfoJson`,`videoCodec`,`remark`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Parameter positions 1 to 13 must follow the column list in createQuery exactly. Reordering
      // either one without the other silently stores values in the wrong columns, because most of
      // the columns are text and SQLite will not reject the swap.
      protected override fun bind(statement: SQLiteStatement, entity: RecordingEntity) {
        statement.bindText(1, entity.recordingId)
        statement.bindText(2, entity.trackingNumber)
        statement.bindText(3, entity.filePath)
        statement.bindLong(4, entity.startedAtMillis)
        // Nullable properties are copied into a local first so the null check and the bind see the
        // same value; a null becomes SQL NULL rather than an empty string or zero.
        val _tmpFinishedAtMillis: Long? = entity.finishedAtMillis
        if (_tmpFinishedAtMillis == null) {
          statement.bindNull(5)
        } else {
          statement.bindLong(5, _tmpFinishedAtMillis)
        }
        // backupState, captureState, watermarkDisposition, operationMode and remark are non-null
        // in the entity and are always bound as text, so the stored state strings are exactly what
        // the caller set.
        statement.bindText(6, entity.backupState)
        val _tmpRemoteRecordId: String? = entity.remoteRecordId
        if (_tmpRemoteRecordId == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpRemoteRecordId)
        }
        statement.bindText(8, entity.captureState)
        statement.bindText(9, entity.watermarkDisposition)
        statement.bindText(10, entity.operationMode)
        val _tmpOrderInfoJson: String? = entity.orderInfoJson
        if (_tmpOrderInfoJson == null) {
          statement.bindNull(11)
        } else {
          statement.bindText(11, _tmpOrderInfoJson)
        }
        val _tmpVideoCodec: String? = entity.videoCodec
        if (_tmpVideoCodec == null) {
          statement.bindNull(12)
        } else {
          statement.bindText(12, _tmpVideoCodec)
        }
        statement.bindText(13, entity.remark)
      }
    }
  }

  /**
   * The flags ask for a writable connection (not read-only) inside a transaction, so the single
   * insert either completes fully or leaves the table unchanged, and observers of `recordings` are
   * notified once it commits.
   */
  public override suspend fun upsert(recording: RecordingEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfRecordingEntity.insert(_connection, recording)
  }

  /**
   * Returns the non-deleted rows whose recordingId is in ids. The rows come back in whatever order
   * SQLite produces, not in the order of ids, and ids that match nothing or only deleted rows are
   * simply missing from the result.
   */
  public override suspend fun findSelected(ids: List<String>): List<RecordingEntity> {
    val _stringBuilder = StringBuilder()
    // The SQL has to be assembled at call time because the number of placeholders depends on the
    // size of ids.
    _stringBuilder.append("SELECT * FROM recordings WHERE captureState != 'DELETED' AND recordingId IN (")
    val _inputSize = ids.size
    // Appends one placeholder per id, separated by commas; for three ids the clause becomes `IN
    // (?,?,?)`. An empty list yields `IN ()`, which SQLite treats as matching nothing. A very long
    // list can exceed SQLite's limit on host parameters and make prepare fail.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql = _stringBuilder.toString()
    // The arguments mean read-only and no transaction: a single SELECT needs neither.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt = _connection.prepare(_sql)
      try {
        // Parameters are numbered from 1, and the ids are bound in list order to the placeholders
        // created above, so the loop count has to equal _inputSize.
        var _argIndex = 1
        for (_item: String in ids) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        // Column positions are resolved by name once, before the loop, and reused for every row.
        // The OrThrow variant fails immediately if the table lacks a column, rather than reading
        // the wrong data later.
        val _columnIndexOfRecordingId: Int = getColumnIndexOrThrow(_stmt, "recordingId")
        val _columnIndexOfTrackingNumber: Int = getColumnIndexOrThrow(_stmt, "trackingNumber")
        val _columnIndexOfFilePath: Int = getColumnIndexOrThrow(_stmt, "filePath")
        val _columnIndexOfStartedAtMillis: Int = getColumnIndexOrThrow(_stmt, "startedAtMillis")
        val _columnIndexOfFinishedAtMillis: Int = getColumnIndexOrThrow(_stmt, "finishedAtMillis")
        val _columnIndexOfBackupState: Int = getColumnIndexOrThrow(_stmt, "backupState")
        val _columnIndexOfRemoteRecordId: Int = getColumnIndexOrThrow(_stmt, "remoteRecordId")
        val _columnIndexOfCaptureState: Int = getColumnIndexOrThrow(_stmt, "captureState")
        val _columnIndexOfWatermarkDisposition: Int = getColumnIndexOrThrow(_stmt, "watermarkDisposition")
        val _columnIndexOfOperationMode: Int = getColumnIndexOrThrow(_stmt, "operationMode")
        val _columnIndexOfOrderInfoJson: Int = getColumnIndexOrThrow(_stmt, "orderInfoJson")
        val _columnIndexOfVideoCodec: Int = getColumnIndexOrThrow(_stmt, "videoCodec")
        val _columnIndexOfRemark: Int = getColumnIndexOrThrow(_stmt, "remark")
        val _result: MutableList<RecordingEntity> = mutableListOf()
        // step advances to the next row and returns false once the rows run out, so an empty match
        // gives an empty list, never null.
        while (_stmt.step()) {
          val _item_1: RecordingEntity
          val _tmpRecordingId: String
          _tmpRecordingId = _stmt.getText(_columnIndexOfRecordingId)
          val _tmpTrackingNumber: String
          _tmpTrackingNumber = _stmt.getText(_columnIndexOfTrackingNumber)
          val _tmpFilePath: String
          _tmpFilePath = _stmt.getText(_columnIndexOfFilePath)
          val _tmpStartedAtMillis: Long
          _tmpStartedAtMillis = _stmt.getLong(_columnIndexOfStartedAtMillis)
          val _tmpFinishedAtMillis: Long?
          if (_stmt.isNull(_columnIndexOfFinishedAtMillis)) {
            _tmpFinishedAtMillis = null
          } else {
            _tmpFinishedAtMillis = _stmt.getLong(_columnIndexOfFinishedAtMillis)
          }
          val _tmpBackupState: String
          _tmpBackupState = _stmt.getText(_columnIndexOfBackupState)
          val _tmpRemoteRecordId: String?
          if (_stmt.isNull(_columnIndexOfRemoteRecordId)) {
            _tmpRemoteRecordId = null
          } else {
            _tmpRemoteRecordId = _stmt.getText(_columnIndexOfRemoteRecordId)
          }
          val _tmpCaptureState: String
          _tmpCaptureState = _stmt.getText(_columnIndexOfCaptureState)
          val _tmpWatermarkDisposition: String
          _tmpWatermarkDisposition = _stmt.getText(_columnIndexOfWatermarkDisposition)
          val _tmpOperationMode: String
          _tmpOperationMode = _stmt.getText(_columnIndexOfOperationMode)
          val _tmpOrderInfoJson: String?
          if (_stmt.isNull(_columnIndexOfOrderInfoJson)) {
            _tmpOrderInfoJson = null
          } else {
            _tmpOrderInfoJson = _stmt.getText(_columnIndexOfOrderInfoJson)
          }
          val _tmpVideoCodec: String?
          if (_stmt.isNull(_columnIndexOfVideoCodec)) {
            _tmpVideoCodec = null
          } else {
            _tmpVideoCodec = _stmt.getText(_columnIndexOfVideoCodec)
          }
          val _tmpRemark: String
          _tmpRemark = _stmt.getText(_columnIndexOfRemark)
          // The constructor arguments are positional and must follow the order of
          // RecordingEntity's parameters; the same thirteen-value order is repeated in every
          // reader in this class.
          _item_1 = RecordingEntity(_tmpRecordingId,_tmpTrackingNumber,_tmpFilePath,_tmpStartedAtMillis,_tmpFinishedAtMillis,_tmpBackupState,_tmpRemoteRecordId,_tmpCaptureState,_tmpWatermarkDisposition,_tmpOperationMode,_tmpOrderInfoJson,_tmpVideoCodec,_tmpRemark)
          _result.add(_item_1)
        }
        _result
      } finally {
        // Closing in finally releases the prepared statement whether the loop completes, a column
        // lookup throws, or the coroutine is cancelled during the read.
        _stmt.close()
      }
    }
  }

  /**
   * Returns up to 50 distinct file paths of non-deleted recordings that sort strictly after
   * `after`, in ascending order. To walk every path, start with a value that sorts before all
   * paths, then pass the last path of each page as the next `after` until a page has fewer than 50
   * entries. For example, if a page ends with "b/2.mp4", the next call returns only paths greater
   * than "b/2.mp4".
   */
  public override suspend fun storagePaths(after: String): List<String> {
    // DISTINCT collapses several recordings that share one file into a single path, so a page
    // holds 50 unique paths, not 50 rows. Comparison and order follow the column's text ordering.
    val _sql: String = "SELECT DISTINCT filePath FROM recordings WHERE captureState != 'DELETED' AND filePath > ? ORDER BY filePath LIMIT 50"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt = _connection.prepare(_sql)
      try {
        var _argIndex = 1
        _stmt.bindText(_argIndex, after)
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item: String
          // The query selects a single column, so its value is at index 0 and no name lookup is
          // needed.
          _item = _stmt.getText(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Unlike findUndeletedByTracking, this lookup also matches rows marked 'DELETED'. With LIMIT 1
   * and no ORDER BY, the query does not decide which row is returned when several share a tracking
   * number. Returns null when none match.
   */
  public override suspend fun findByTracking(tracking: String): RecordingEntity? {
    val _sql: String = "SELECT * FROM recordings WHERE trackingNumber = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt = _connection.prepare(_sql)
      try {
        var _argIndex = 1
        _stmt.bindText(_argIndex, tracking)
        val _columnIndexOfRecordingId: Int = getColumnIndexOrThrow(_stmt, "recordingId")
        val _columnIndexOfTrackingNumber: Int = getColumnIndexOrThrow(_stmt, "trackingNumber")
        val _columnIndexOfFilePath: Int = getColumnIndexOrThrow(_stmt, "filePath")
        val _columnIndexOfStartedAtMillis: Int = getColumnIndexOrThrow(_stmt, "startedAtMillis")
        val _columnIndexOfFinishedAtMillis: Int = getColumnIndexOrThrow(_stmt, "finishedAtMillis")
        val _columnIndexOfBackupState: Int = getColumnIndexOrThrow(_stmt, "backupState")
        val _columnIndexOfRemoteRecordId: Int = getColumnIndexOrThrow(_stmt, "remoteRecordId")
        val _columnIndexOfCaptureState: Int = getColumnIndexOrThrow(_stmt, "captureState")
        val _columnIndexOfWatermarkDisposition: Int = getColumnIndexOrThrow(_stmt, "watermarkDisposition")
        val _columnIndexOfOperationMode: Int = getColumnIndexOrThrow(_stmt, "operationMode")
        val _columnIndexOfOrderInfoJson: Int = getColumnIndexOrThrow(_stmt, "orderInfoJson")
        val _columnIndexOfVideoCodec: Int = getColumnIndexOrThrow(_stmt, "videoCodec")
        val _columnIndexOfRemark: Int = getColumnIndexOrThrow(_stmt, "remark")
        // _result is declared without a value so that each branch below assigns it exactly once:
        // the entity when a row exists, null otherwise.
        val _result: RecordingEntity?
        if (_stmt.step()) {
          val _tmpRecordingId: String
          _tmpRecordingId = _stmt.getText(_columnIndexOfRecordingId)
          val _tmpTrackingNumber: String
          _tmpTrackingNumber = _stmt.getText(_columnIndexOfTrackingNumber)
          val _tmpFilePath: String
          _tmpFilePath = _stmt.getText(_columnIndexOfFilePath)
          val _tmpStartedAtMillis: Long
          _tmpStartedAtMillis = _stmt.getLong(_columnIndexOfStartedAtMillis)
          val _tmpFinishedAtMillis: Long?
          if (_stmt.isNull(_columnIndexOfFinishedAtMillis)) {
            _tmpFinishedAtMillis = null
          } else {
            _tmpFinishedAtMillis = _stmt.getLong(_columnIndexOfFinishedAtMillis)
          }
          val _tmpBackupState: String
          _tmpBackupState = _stmt.getText(_columnIndexOfBackupState)
          val _tmpRemoteRecordId: String?
          if (_stmt.isNull(_columnIndexOfRemoteRecordId)) {
            _tmpRemoteRecordId = null
          } else {
            _tmpRemoteRecordId = _stmt.getText(_columnIndexOfRemoteRecordId)
          }
          val _tmpCaptureState: String
          _tmpCaptureState = _stmt.getText(_columnIndexOfCaptureState)
          val _tmpWatermarkDisposition: String
          _tmpWatermarkDisposition = _stmt.getText(_columnIndexOfWatermarkDisposition)
          val _tmpOperationMode: String
          _tmpOperationMode = _stmt.getText(_columnIndexOfOperationMode)
          val _tmpOrderInfoJson: String?
          if (_stmt.isNull(_columnIndexOfOrderInfoJson)) {
            _tmpOrderInfoJson = null
          } else {
            _tmpOrderInfoJson = _stmt.getText(_columnIndexOfOrderInfoJson)
          }
          val _tmpVideoCodec: String?
          if (_stmt.isNull(_columnIndexOfVideoCodec)) {
            _tmpVideoCodec = null
          } else {
            _tmpVideoCodec = _stmt.getText(_columnIndexOfVideoCodec)
          }
          val _tmpRemark: String
          _tmpRemark = _stmt.getText(_columnIndexOfRemark)
          _result = RecordingEntity(_tmpRecordingId,_tmpTrackingNumber,_tmpFilePath,_tmpStartedAtMillis,_tmpFinishedAtMillis,_tmpBackupState,_tmpRemoteRecordId,_tmpCaptureState,_tmpWatermarkDisposition,_tmpOperationMode,_tmpOrderInfoJson,_tmpVideoCodec,_tmpRemark)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Answers whether a non-deleted recording with this tracking number started in the half-open
   * range from dayStart (included) to dayEnd (excluded). With dayStart = 1000 and dayEnd = 2000, a
   * start of 1000 or 1999 counts and a start of 2000 does not, so consecutive days that share a
   * boundary never both claim the same recording.
   */
  public override suspend fun hasTrackingInDay(
    tracking: String,
    dayStart: Long,
    dayEnd: Long,
  ): Boolean {
    // EXISTS stops at the first matching row and yields one integer, 1 or 0, so no rows are copied
    // out.
    val _sql: String = "SELECT EXISTS(SELECT 1 FROM recordings WHERE trackingNumber = ? AND captureState != 'DELETED' AND startedAtMillis >= ? AND startedAtMillis < ?)"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt = _connection.prepare(_sql)
      try {
        var _argIndex = 1
        _stmt.bindText(_argIndex, tracking)
        // The three parameters are bound in the order they appear in the SQL: tracking number
        // first, then the lower and upper bound on startedAtMillis.
        _argIndex = 2
        _stmt.bindLong(_argIndex, dayStart)
        _argIndex = 3
        _stmt.bindLong(_argIndex, dayEnd)
        val _result: Boolean
        if (_stmt.step()) {
          val _tmp: Int
          // The EXISTS value is read as a long, narrowed to Int and compared with zero, so 1
          // becomes true and 0 becomes false.
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp != 0
        } else {
          // A SELECT EXISTS always returns one row; this branch only gives a defined answer if
          // step reports no row.
          _result = false
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Same lookup as findByTracking but skips rows marked 'DELETED'. Any other state, including
   * 'FINISHED', 'STARTING' or 'RECORDING', can be returned, and which one is not fixed when
   * several rows share the tracking number.
   */
  public override suspend fun findUndeletedByTracking(tracking: String): RecordingEntity? {
    val _sql: String = "SELECT * FROM recordings WHERE trackingNumber = ? AND captureState != 'DELETED' LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt = _connection.prepare(_sql)
      try {
        var _argIndex = 1
        _stmt.bindText(_argIndex, tracking)
        val _columnIndexOfRecordingId: Int = getColumnIndexOrThrow(_stmt, "recordingId")
        val _columnIndexOfTrackingNumber: Int = getColumnIndexOrThrow(_stmt, "trackingNumber")
        val _columnIndexOfFilePath: Int = getColumnIndexOrThrow(_stmt, "filePath")
        val _columnIndexOfStartedAtMillis: Int = getColumnIndexOrThrow(_stmt, "startedAtMillis")
        val _columnIndexOfFinishedAtMillis: Int = getColumnIndexOrThrow(_stmt, "finishedAtMillis")
        val _columnIndexOfBackupState: Int = getColumnIndexOrThrow(_stmt, "backupState")
        val _columnIndexOfRemoteRecordId: Int = getColumnIndexOrThrow(_stmt, "remoteRecordId")
        val _columnIndexOfCaptureState: Int = getColumnIndexOrThrow(_stmt, "captureState")
        val _columnIndexOfWatermarkDisposition: Int = getColumnIndexOrThrow(_stmt, "watermarkDisposition")
        val _columnIndexOfOperationMode: Int = getColumnIndexOrThrow(_stmt, "operationMode")
        val _columnIndexOfOrderInfoJson: Int = getColumnIndexOrThrow(_stmt, "orderInfoJson")
        val _columnIndexOfVideoCodec: Int = getColumnIndexOrThrow(_stmt, "videoCodec")
        val _columnIndexOfRemark: Int = getColumnIndexOrThrow(_stmt, "remark")
        val _result: RecordingEntity?
        if (_stmt.step()) {
          val _tmpRecordingId: String
          _tmpRecordingId = _stmt.getText(_columnIndexOfRecordingId)
          val _tmpTrackingNumber: String
          _tmpTrackingNumber = _stmt.getText(_columnIndexOfTrackingNumber)
          val _tmpFilePath: String
          _tmpFilePath = _stmt.getText(_columnIndexOfFilePath)
          val _tmpStartedAtMillis: Long
          _tmpStartedAtMillis = _stmt.getLong(_columnIndexOfStartedAtMillis)
          val _tmpFinishedAtMillis: Long?
          if (_stmt.isNull(_columnIndexOfFinishedAtMillis)) {
            _tmpFinishedAtMillis = null
          } else {
            _tmpFinishedAtMillis = _stmt.getLong(_columnIndexOfFinishedAtMillis)
          }
          val _tmpBackupState: String
          _tmpBackupState = _stmt.getText(_columnIndexOfBackupState)
          val _tmpRemoteRecordId: String?
          if (_stmt.isNull(_columnIndexOfRemoteRecordId)) {
            _tmpRemoteRecordId = null
          } else {
            _tmpRemoteRecordId = _stmt.getText(_columnIndexOfRemoteRecordId)
          }
          val _tmpCaptureState: String
          _tmpCaptureState = _stmt.getText(_columnIndexOfCaptureState)
          val _tmpWatermarkDisposition: String
          _tmpWatermarkDisposition = _stmt.getText(_columnIndexOfWatermarkDisposition)
          val _tmpOperationMode: String
          _tmpOperationMode = _stmt.getText(_columnIndexOfOperationMode)
          val _tmpOrderInfoJson: String?
          if (_stmt.isNull(_columnIndexOfOrderInfoJson)) {
            _tmpOrderInfoJson = null
          } else {
            _tmpOrderInfoJson = _stmt.getText(_columnIndexOfOrderInfoJson)
          }
          val _tmpVideoCodec: String?
          if (_stmt.isNull(_columnIndexOfVideoCodec)) {
            _tmpVideoCodec = null
          } else {
            _tmpVideoCodec = _stmt.getText(_columnIndexOfVideoCodec)
          }
          val _tmpRemark: String
          _tmpRemark = _stmt.getText(_columnIndexOfRemark)
          _result = RecordingEntity(_tmpRecordingId,_tmpTrackingNumber,_tmpFilePath,_tmpStartedAtMillis,_tmpFinishedAtMillis,_tmpBackupState,_tmpRemoteRecordId,_tmpCaptureState,_tmpWatermarkDisposition,_tmpOperationMode,_tmpOrderInfoJson,_tmpVideoCodec,_tmpRemark)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Lists the recordings whose captureState is 'STARTING' or 'RECORDING'. No other state passes
   * this filter, so deleted or finished rows never appear. The query has no ORDER BY, so callers
   * must not rely on the order.
   */
  public override suspend fun unfinished(): List<RecordingEntity> {
    // The IN list names the two in-progress states literally; a new in-progress state stored in
    // captureState would not be picked up unless it is added here.
    val _sql: String = "SELECT * FROM recordings WHERE captureState IN ('STARTING', 'RECORDING')"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt = _connection.prepare(_sql)
      try {
        val _columnIndexOfRecordingId: Int = getColumnIndexOrThrow(_stmt, "recordingId")
        val _columnIndexOfTrackingNumber: Int = getColumnIndexOrThrow(_stmt, "trackingNumber")
        val _columnIndexOfFilePath: Int = getColumnIndexOrThrow(_stmt, "filePath")
        val _columnIndexOfStartedAtMillis: Int = getColumnIndexOrThrow(_stmt, "startedAtMillis")
        val _columnIndexOfFinishedAtMillis: Int = getColumnIndexOrThrow(_stmt, "finishedAtMillis")
        val _columnIndexOfBackupState: Int = getColumnIndexOrThrow(_stmt, "backupState")
        val _columnIndexOfRemoteRecordId: Int = getColumnIndexOrThrow(_stmt, "remoteRecordId")
        val _columnIndexOfCaptureState: Int = getColumnIndexOrThrow(_stmt, "captureState")
        val _columnIndexOfWatermarkDisposition: Int = getColumnIndexOrThrow(_stmt, "watermarkDisposition")
        val _columnIndexOfOperationMode: Int = getColumnIndexOrThrow(_stmt, "operationMode")
        val _columnIndexOfOrderInfoJson: Int = getColumnIndexOrThrow(_stmt, "orderInfoJson")
        val _columnIndexOfVideoCodec: Int = getColumnIndexOrThrow(_stmt, "videoCodec")
        val _columnIndexOfRemark: Int = getColumnIndexOrThrow(_stmt, "remark")
        val _result: MutableList<RecordingEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: RecordingEntity
          val _tmpRecordingId: String
          _tmpRecordingId = _stmt.getText(_columnIndexOfRecordingId)
          val _tmpTrackingNumber: String
          _tmpTrackingNumber = _stmt.getText(_columnIndexOfTrackingNumber)
          val _tmpFilePath: String
          _tmpFilePath = _stmt.getText(_columnIndexOfFilePath)
          val _tmpStartedAtMillis: Long
          _tmpStartedAtMillis = _stmt.getLong(_columnIndexOfStartedAtMillis)
          val _tmpFinishedAtMillis: Long?
          if (_stmt.isNull(_columnIndexOfFinishedAtMillis)) {
            _tmpFinishedAtMillis = null
          } else {
            _tmpFinishedAtMillis = _stmt.getLong(_columnIndexOfFinishedAtMillis)
          }
          val _tmpBackupState: String
          _tmpBackupState = _stmt.getText(_columnIndexOfBackupState)
          val _tmpRemoteRecordId: String?
          if (_stmt.isNull(_columnIndexOfRemoteRecordId)) {
            _tmpRemoteRecordId = null
          } else {
            _tmpRemoteRecordId = _stmt.getText(_columnIndexOfRemoteRecordId)
          }
          val _tmpCaptureState: String
          _tmpCaptureState = _stmt.getText(_columnIndexOfCaptureState)
          val _tmpWatermarkDisposition: String
          _tmpWatermarkDisposition = _stmt.getText(_columnIndexOfWatermarkDisposition)
          val _tmpOperationMode: String
          _tmpOperationMode = _stmt.getText(_columnIndexOfOperationMode)
          val _tmpOrderInfoJson: String?
          if (_stmt.isNull(_columnIndexOfOrderInfoJson)) {
            _tmpOrderInfoJson = null
          } else {
            _tmpOrderInfoJson = _stmt.getText(_columnIndexOfOrderInfoJson)
          }
          val _tmpVideoCodec: String?
          if (_stmt.isNull(_columnIndexOfVideoCodec)) {
            _tmpVideoCodec = null
          } else {
            _tmpVideoCodec = _stmt.getText(_columnIndexOfVideoCodec)
          }
          val _tmpRemark: String
          _tmpRemark = _stmt.getText(_columnIndexOfRemark)
          _item = RecordingEntity(_tmpRecordingId,_tmpTrackingNumber,_tmpFilePath,_tmpStartedAtMillis,_tmpFinishedAtMillis,_tmpBackupState,_tmpRemoteRecordId,_tmpCaptureState,_tmpWatermarkDisposition,_tmpOperationMode,_tmpOrderInfoJson,_tmpVideoCodec,_tmpRemark)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Looks up one recording by recordingId and does not filter on captureState, so a soft-deleted
   * recording is still returned. The SQL has no LIMIT; only the first row stepped is read, and any
   * further matches are ignored.
   */
  public override suspend fun find(id: String): RecordingEntity? {
    val _sql: String = "SELECT * FROM recordings WHERE recordingId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt = _connection.prepare(_sql)
      try {
        var _argIndex = 1
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfRecordingId: Int = getColumnIndexOrThrow(_stmt, "recordingId")
        val _columnIndexOfTrackingNumber: Int = getColumnIndexOrThrow(_stmt, "trackingNumber")
        val _columnIndexOfFilePath: Int = getColumnIndexOrThrow(_stmt, "filePath")
        val _columnIndexOfStartedAtMillis: Int = getColumnIndexOrThrow(_stmt, "startedAtMillis")
        val _columnIndexOfFinishedAtMillis: Int = getColumnIndexOrThrow(_stmt, "finishedAtMillis")
        val _columnIndexOfBackupState: Int = getColumnIndexOrThrow(_stmt, "backupState")
        val _columnIndexOfRemoteRecordId: Int = getColumnIndexOrThrow(_stmt, "remoteRecordId")
        val _columnIndexOfCaptureState: Int = getColumnIndexOrThrow(_stmt, "captureState")
        val _columnIndexOfWatermarkDisposition: Int = getColumnIndexOrThrow(_stmt, "watermarkDisposition")
        val _columnIndexOfOperationMode: Int = getColumnIndexOrThrow(_stmt, "operationMode")
        val _columnIndexOfOrderInfoJson: Int = getColumnIndexOrThrow(_stmt, "orderInfoJson")
        val _columnIndexOfVideoCodec: Int = getColumnIndexOrThrow(_stmt, "videoCodec")
        val _columnIndexOfRemark: Int = getColumnIndexOrThrow(_stmt, "remark")
        val _result: RecordingEntity?
        if (_stmt.step()) {
          val _tmpRecordingId: String
          _tmpRecordingId = _stmt.getText(_columnIndexOfRecordingId)
          val _tmpTrackingNumber: String
          _tmpTrackingNumber = _stmt.getText(_columnIndexOfTrackingNumber)
          val _tmpFilePath: String
          _tmpFilePath = _stmt.getText(_columnIndexOfFilePath)
          val _tmpStartedAtMillis: Long
          _tmpStartedAtMillis = _stmt.getLong(_columnIndexOfStartedAtMillis)
          val _tmpFinishedAtMillis: Long?
          if (_stmt.isNull(_columnIndexOfFinishedAtMillis)) {
            _tmpFinishedAtMillis = null
          } else {
            _tmpFinishedAtMillis = _stmt.getLong(_columnIndexOfFinishedAtMillis)
          }
          val _tmpBackupState: String
          _tmpBackupState = _stmt.getText(_columnIndexOfBackupState)
          val _tmpRemoteRecordId: String?
          if (_stmt.isNull(_columnIndexOfRemoteRecordId)) {
            _tmpRemoteRecordId = null
          } else {
            _tmpRemoteRecordId = _stmt.getText(_columnIndexOfRemoteRecordId)
          }
          val _tmpCaptureState: String
          _tmpCaptureState = _stmt.getText(_columnIndexOfCaptureState)
          val _tmpWatermarkDisposition: String
          _tmpWatermarkDisposition = _stmt.getText(_columnIndexOfWatermarkDisposition)
          val _tmpOperationMode: String
          _tmpOperationMode = _stmt.getText(_columnIndexOfOperationMode)
          val _tmpOrderInfoJson: String?
          if (_stmt.isNull(_columnIndexOfOrderInfoJson)) {
            _tmpOrderInfoJson = null
          } else {
            _tmpOrderInfoJson = _stmt.getText(_columnIndexOfOrderInfoJson)
          }
          val _tmpVideoCodec: String?
          if (_stmt.isNull(_columnIndexOfVideoCodec)) {
            _tmpVideoCodec = null
          } else {
            _tmpVideoCodec = _stmt.getText(_columnIndexOfVideoCodec)
          }
          val _tmpRemark: String
          _tmpRemark = _stmt.getText(_columnIndexOfRemark)
          _result = RecordingEntity(_tmpRecordingId,_tmpTrackingNumber,_tmpFilePath,_tmpStartedAtMillis,_tmpFinishedAtMillis,_tmpBackupState,_tmpRemoteRecordId,_tmpCaptureState,_tmpWatermarkDisposition,_tmpOperationMode,_tmpOrderInfoJson,_tmpVideoCodec,_tmpRemark)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns a recording that references this file path, deleted or not. It pairs with
   * otherFileOwners when deciding whether a file is still in use; which row comes back is not
   * fixed if several share the path.
   */
  public override suspend fun findByPath(path: String): RecordingEntity? {
    val _sql: String = "SELECT * FROM recordings WHERE filePath = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt = _connection.prepare(_sql)
      try {
        var _argIndex = 1
        _stmt.bindText(_argIndex, path)
        val _columnIndexOfRecordingId: Int = getColumnIndexOrThrow(_stmt, "recordingId")
        val _columnIndexOfTrackingNumber: Int = getColumnIndexOrThrow(_stmt, "trackingNumber")
        val _columnIndexOfFilePath: Int = getColumnIndexOrThrow(_stmt, "filePath")
        val _columnIndexOfStartedAtMillis: Int = getColumnIndexOrThrow(_stmt, "startedAtMillis")
        val _columnIndexOfFinishedAtMillis: Int = getColumnIndexOrThrow(_stmt, "finishedAtMillis")
        val _columnIndexOfBackupState: Int = getColumnIndexOrThrow(_stmt, "backupState")
        val _columnIndexOfRemoteRecordId: Int = getColumnIndexOrThrow(_stmt, "remoteRecordId")
        val _columnIndexOfCaptureState: Int = getColumnIndexOrThrow(_stmt, "captureState")
        val _columnIndexOfWatermarkDisposition: Int = getColumnIndexOrThrow(_stmt, "watermarkDisposition")
        val _columnIndexOfOperationMode: Int = getColumnIndexOrThrow(_stmt, "operationMode")
        val _columnIndexOfOrderInfoJson: Int = getColumnIndexOrThrow(_stmt, "orderInfoJson")
        val _columnIndexOfVideoCodec: Int = getColumnIndexOrThrow(_stmt, "videoCodec")
        val _columnIndexOfRemark: Int = getColumnIndexOrThrow(_stmt, "remark")
        val _result: RecordingEntity?
        if (_stmt.step()) {
          val _tmpRecordingId: String
          _tmpRecordingId = _stmt.getText(_columnIndexOfRecordingId)
          val _tmpTrackingNumber: String
          _tmpTrackingNumber = _stmt.getText(_columnIndexOfTrackingNumber)
          val _tmpFilePath: String
          _tmpFilePath = _stmt.getText(_columnIndexOfFilePath)
          val _tmpStartedAtMillis: Long
          _tmpStartedAtMillis = _stmt.getLong(_columnIndexOfStartedAtMillis)
          val _tmpFinishedAtMillis: Long?
          if (_stmt.isNull(_columnIndexOfFinishedAtMillis)) {
            _tmpFinishedAtMillis = null
          } else {
            _tmpFinishedAtMillis = _stmt.getLong(_columnIndexOfFinishedAtMillis)
          }
          val _tmpBackupState: String
          _tmpBackupState = _stmt.getText(_columnIndexOfBackupState)
          val _tmpRemoteRecordId: String?
          if (_stmt.isNull(_columnIndexOfRemoteRecordId)) {
            _tmpRemoteRecordId = null
          } else {
            _tmpRemoteRecordId = _stmt.getText(_columnIndexOfRemoteRecordId)
          }
          val _tmpCaptureState: String
          _tmpCaptureState = _stmt.getText(_columnIndexOfCaptureState)
          val _tmpWatermarkDisposition: String
          _tmpWatermarkDisposition = _stmt.getText(_columnIndexOfWatermarkDisposition)
          val _tmpOperationMode: String
          _tmpOperationMode = _stmt.getText(_columnIndexOfOperationMode)
          val _tmpOrderInfoJson: String?
          if (_stmt.isNull(_columnIndexOfOrderInfoJson)) {
            _tmpOrderInfoJson = null
          } else {
            _tmpOrderInfoJson = _stmt.getText(_columnIndexOfOrderInfoJson)
          }
          val _tmpVideoCodec: String?
          if (_stmt.isNull(_columnIndexOfVideoCodec)) {
            _tmpVideoCodec = null
          } else {
            _tmpVideoCodec = _stmt.getText(_columnIndexOfVideoCodec)
          }
          val _tmpRemark: String
          _tmpRemark = _stmt.getText(_columnIndexOfRemark)
          _result = RecordingEntity(_tmpRecordingId,_tmpTrackingNumber,_tmpFilePath,_tmpStartedAtMillis,_tmpFinishedAtMillis,_tmpBackupState,_tmpRemoteRecordId,_tmpCaptureState,_tmpWatermarkDisposition,_tmpOperationMode,_tmpOrderInfoJson,_tmpVideoCodec,_tmpRemark)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits all non-deleted recordings, newest start time first. createFlow runs the query once per
   * collection, then again each time the `recordings` table is marked changed, for example after
   * upsert, updateBackup or markManuallyDeleted, and emits the full list each time.
   */
  public override fun observeAll(): Flow<List<RecordingEntity>> {
    val _sql: String = "SELECT * FROM recordings WHERE captureState != 'DELETED' ORDER BY startedAtMillis DESC"
    // The false argument runs each evaluation outside a transaction. The table name array is what
    // ties re-evaluation to writes; a query that also read another table would need that table
    // listed too.
    return createFlow(__db, false, arrayOf("recordings")) { _connection ->
      val _stmt = _connection.prepare(_sql)
      try {
        val _columnIndexOfRecordingId: Int = getColumnIndexOrThrow(_stmt, "recordingId")
        val _columnIndexOfTrackingNumber: Int = getColumnIndexOrThrow(_stmt, "trackingNumber")
        val _columnIndexOfFilePath: Int = getColumnIndexOrThrow(_stmt, "filePath")
        val _columnIndexOfStartedAtMillis: Int = getColumnIndexOrThrow(_stmt, "startedAtMillis")
        val _columnIndexOfFinishedAtMillis: Int = getColumnIndexOrThrow(_stmt, "finishedAtMillis")
        val _columnIndexOfBackupState: Int = getColumnIndexOrThrow(_stmt, "backupState")
        val _columnIndexOfRemoteRecordId: Int = getColumnIndexOrThrow(_stmt, "remoteRecordId")
        val _columnIndexOfCaptureState: Int = getColumnIndexOrThrow(_stmt, "captureState")
        val _columnIndexOfWatermarkDisposition: Int = getColumnIndexOrThrow(_stmt, "watermarkDisposition")
        val _columnIndexOfOperationMode: Int = getColumnIndexOrThrow(_stmt, "operationMode")
        val _columnIndexOfOrderInfoJson: Int = getColumnIndexOrThrow(_stmt, "orderInfoJson")
        val _columnIndexOfVideoCodec: Int = getColumnIndexOrThrow(_stmt, "videoCodec")
        val _columnIndexOfRemark: Int = getColumnIndexOrThrow(_stmt, "remark")
        val _result: MutableList<RecordingEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: RecordingEntity
          val _tmpRecordingId: String
          _tmpRecordingId = _stmt.getText(_columnIndexOfRecordingId)
          val _tmpTrackingNumber: String
          _tmpTrackingNumber = _stmt.getText(_columnIndexOfTrackingNumber)
          val _tmpFilePath: String
          _tmpFilePath = _stmt.getText(_columnIndexOfFilePath)
          val _tmpStartedAtMillis: Long
          _tmpStartedAtMillis = _stmt.getLong(_columnIndexOfStartedAtMillis)
          val _tmpFinishedAtMillis: Long?
          if (_stmt.isNull(_columnIndexOfFinishedAtMillis)) {
            _tmpFinishedAtMillis = null
          } else {
            _tmpFinishedAtMillis = _stmt.getLong(_columnIndexOfFinishedAtMillis)
          }
          val _tmpBackupState: String
          _tmpBackupState = _stmt.getText(_columnIndexOfBackupState)
          val _tmpRemoteRecordId: String?
          if (_stmt.isNull(_columnIndexOfRemoteRecordId)) {
            _tmpRemoteRecordId = null
          } else {
            _tmpRemoteRecordId = _stmt.getText(_columnIndexOfRemoteRecordId)
          }
          val _tmpCaptureState: String
          _tmpCaptureState = _stmt.getText(_columnIndexOfCaptureState)
          val _tmpWatermarkDisposition: String
          _tmpWatermarkDisposition = _stmt.getText(_columnIndexOfWatermarkDisposition)
          val _tmpOperationMode: String
          _tmpOperationMode = _stmt.getText(_columnIndexOfOperationMode)
          val _tmpOrderInfoJson: String?
          if (_stmt.isNull(_columnIndexOfOrderInfoJson)) {
            _tmpOrderInfoJson = null
          } else {
            _tmpOrderInfoJson = _stmt.getText(_columnIndexOfOrderInfoJson)
          }
          val _tmpVideoCodec: String?
          if (_stmt.isNull(_columnIndexOfVideoCodec)) {
            _tmpVideoCodec = null
          } else {
            _tmpVideoCodec = _stmt.getText(_columnIndexOfVideoCodec)
          }
          val _tmpRemark: String
          _tmpRemark = _stmt.getText(_columnIndexOfRemark)
          _item = RecordingEntity(_tmpRecordingId,_tmpTrackingNumber,_tmpFilePath,_tmpStartedAtMillis,_tmpFinishedAtMillis,_tmpBackupState,_tmpRemoteRecordId,_tmpCaptureState,_tmpWatermarkDisposition,_tmpOperationMode,_tmpOrderInfoJson,_tmpVideoCodec,_tmpRemark)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits one page of non-deleted recordings matching optional filters and re-emits whenever
   * `recordings` changes. Each filter is turned off by a neutral value: an empty mode or query, a
   * null fromMillis or untilMillis, or verifiedOnly false. For example, query "12", mode "", limit
   * 20, offset 40 returns rows 41 to 60, newest first, among all recordings whose tracking number
   * contains "12".
   */
  public override fun observePage(
    query: String,
    mode: String,
    limit: Int,
    offset: Int,
    fromMillis: Long?,
    untilMillis: Long?,
    verifiedOnly: Boolean,
  ): Flow<List<RecordingEntity>> {
    // Each optional filter is written as `(neutral test OR real test)`, so one fixed statement
    // serves every combination of filters. instr(trackingNumber, ?) > 0 is a case-sensitive
    // substring match and needs no escaping of characters such as % or _. Sorting on recordingId
    // after startedAtMillis breaks ties, so rows with equal start times keep a fixed order and
    // OFFSET paging does not skip or repeat them.
    val _sql: String = "SELECT * FROM recordings WHERE captureState != 'DELETED' AND (? = '' OR operationMode = ?) AND (? = '' OR instr(trackingNumber, ?) > 0) AND (? IS NULL OR startedAtMillis >= ?) AND (? IS NULL OR startedAtMillis < ?) AND (? = 0 OR backupState = 'VERIFIED') ORDER BY startedAtMillis DESC, recordingId DESC LIMIT ? OFFSET ?"
    return createFlow(__db, false, arrayOf("recordings")) { _connection ->
      val _stmt = _connection.prepare(_sql)
      try {
        // Each filter value has two placeholders of its own, one for the neutral test and one for
        // the real test, so every value is bound twice, in SQL order. Eleven parameters in all; a
        // change to the SQL must keep this numbering aligned.
        var _argIndex = 1
        _stmt.bindText(_argIndex, mode)
        _argIndex = 2
        _stmt.bindText(_argIndex, mode)
        _argIndex = 3
        _stmt.bindText(_argIndex, query)
        _argIndex = 4
        _stmt.bindText(_argIndex, query)
        _argIndex = 5
        // A null bound here makes `? IS NULL` true, which turns the lower bound off. The same
        // value is bound again at position 6, where it is compared with startedAtMillis.
        if (fromMillis == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, fromMillis)
        }
        _argIndex = 6
        if (fromMillis == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, fromMillis)
        }
        _argIndex = 7
        // The upper bound is exclusive: untilMillis = 2000 keeps starts up to 1999. A null value
        // turns the bound off in the same way as fromMillis.
        if (untilMillis == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, untilMillis)
        }
        _argIndex = 8
        if (untilMillis == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, untilMillis)
        }
        _argIndex = 9
        // SQLite has no boolean type, so the flag is bound as 1 or 0. Only 0 turns the filter off;
        // 1 keeps only rows whose backupState is exactly 'VERIFIED'.
        val _tmp: Int = if (verifiedOnly) 1 else 0
        _stmt.bindLong(_argIndex, _tmp.toLong())
        _argIndex = 10
        // In SQLite, a negative LIMIT means no upper bound, so passing -1 returns every remaining
        // row after the offset.
        _stmt.bindLong(_argIndex, limit.toLong())
        _argIndex = 11
        _stmt.bindLong(_argIndex, offset.toLong())
        val _columnIndexOfRecordingId: Int = getColumnIndexOrThrow(_stmt, "recordingId")
        val _columnIndexOfTrackingNumber: Int = getColumnIndexOrThrow(_stmt, "trackingNumber")
        val _columnIndexOfFilePath: Int = getColumnIndexOrThrow(_stmt, "filePath")
        val _columnIndexOfStartedAtMillis: Int = getColumnIndexOrThrow(_stmt, "startedAtMillis")
        val _columnIndexOfFinishedAtMillis: Int = getColumnIndexOrThrow(_stmt, "finishedAtMillis")
        val _columnIndexOfBackupState: Int = getColumnIndexOrThrow(_stmt, "backupState")
        val _columnIndexOfRemoteRecordId: Int = getColumnIndexOrThrow(_stmt, "remoteRecordId")
        val _columnIndexOfCaptureState: Int = getColumnIndexOrThrow(_stmt, "captureState")
        val _columnIndexOfWatermarkDisposition: Int = getColumnIndexOrThrow(_stmt, "watermarkDisposition")
        val _columnIndexOfOperationMode: Int = getColumnIndexOrThrow(_stmt, "operationMode")
        val _columnIndexOfOrderInfoJson: Int = getColumnIndexOrThrow(_stmt, "orderInfoJson")
        val _columnIndexOfVideoCodec: Int = getColumnIndexOrThrow(_stmt, "videoCodec")
        val _columnIndexOfRemark: Int = getColumnIndexOrThrow(_stmt, "remark")
        val _result: MutableList<RecordingEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: RecordingEntity
          val _tmpRecordingId: String
          _tmpRecordingId = _stmt.getText(_columnIndexOfRecordingId)
          val _tmpTrackingNumber: String
          _tmpTrackingNumber = _stmt.getText(_columnIndexOfTrackingNumber)
          val _tmpFilePath: String
          _tmpFilePath = _stmt.getText(_columnIndexOfFilePath)
          val _tmpStartedAtMillis: Long
          _tmpStartedAtMillis = _stmt.getLong(_columnIndexOfStartedAtMillis)
          val _tmpFinishedAtMillis: Long?
          if (_stmt.isNull(_columnIndexOfFinishedAtMillis)) {
            _tmpFinishedAtMillis = null
          } else {
            _tmpFinishedAtMillis = _stmt.getLong(_columnIndexOfFinishedAtMillis)
          }
          val _tmpBackupState: String
          _tmpBackupState = _stmt.getText(_columnIndexOfBackupState)
          val _tmpRemoteRecordId: String?
          if (_stmt.isNull(_columnIndexOfRemoteRecordId)) {
            _tmpRemoteRecordId = null
          } else {
            _tmpRemoteRecordId = _stmt.getText(_columnIndexOfRemoteRecordId)
          }
          val _tmpCaptureState: String
          _tmpCaptureState = _stmt.getText(_columnIndexOfCaptureState)
          val _tmpWatermarkDisposition: String
          _tmpWatermarkDisposition = _stmt.getText(_columnIndexOfWatermarkDisposition)
          val _tmpOperationMode: String
          _tmpOperationMode = _stmt.getText(_columnIndexOfOperationMode)
          val _tmpOrderInfoJson: String?
          if (_stmt.isNull(_columnIndexOfOrderInfoJson)) {
            _tmpOrderInfoJson = null
          } else {
            _tmpOrderInfoJson = _stmt.getText(_columnIndexOfOrderInfoJson)
          }
          val _tmpVideoCodec: String?
          if (_stmt.isNull(_columnIndexOfVideoCodec)) {
            _tmpVideoCodec = null
          } else {
            _tmpVideoCodec = _stmt.getText(_columnIndexOfVideoCodec)
          }
          val _tmpRemark: String
          _tmpRemark = _stmt.getText(_columnIndexOfRemark)
          _item = RecordingEntity(_tmpRecordingId,_tmpTrackingNumber,_tmpFilePath,_tmpStartedAtMillis,_tmpFinishedAtMillis,_tmpBackupState,_tmpRemoteRecordId,_tmpCaptureState,_tmpWatermarkDisposition,_tmpOperationMode,_tmpOrderInfoJson,_tmpVideoCodec,_tmpRemark)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts the rows observePage would return with the same filters but without LIMIT and OFFSET,
   * so callers can work out how many pages exist. Its WHERE clause and parameter order mirror
   * observePage; changing a filter in one without the other makes the count disagree with the
   * pages.
   */
  public override fun observeCount(
    query: String,
    mode: String,
    fromMillis: Long?,
    untilMillis: Long?,
    verifiedOnly: Boolean,
  ): Flow<Int> {
    // The same WHERE clause as observePage, with the same nine filter parameters in the same
    // order; COUNT(*) always yields exactly one row, zero when nothing matches.
    val _sql: String = "SELECT COUNT(*) FROM recordings WHERE captureState != 'DELETED' AND (? = '' OR operationMode = ?) AND (? = '' OR instr(trackingNumber, ?) > 0) AND (? IS NULL OR startedAtMillis >= ?) AND (? IS NULL OR startedAtMillis < ?) AND (? = 0 OR backupState = 'VERIFIED')"
    return createFlow(__db, false, arrayOf("recordings")) { _connection ->
      val _stmt = _connection.prepare(_sql)
      try {
        var _argIndex = 1
        _stmt.bindText(_argIndex, mode)
        _argIndex = 2
        _stmt.bindText(_argIndex, mode)
        _argIndex = 3
        _stmt.bindText(_argIndex, query)
        _argIndex = 4
        _stmt.bindText(_argIndex, query)
        _argIndex = 5
        if (fromMillis == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, fromMillis)
        }
        _argIndex = 6
        if (fromMillis == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, fromMillis)
        }
        _argIndex = 7
        if (untilMillis == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, untilMillis)
        }
        _argIndex = 8
        if (untilMillis == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, untilMillis)
        }
        _argIndex = 9
        val _tmp: Int = if (verifiedOnly) 1 else 0
        _stmt.bindLong(_argIndex, _tmp.toLong())
        // COUNT(*) is read as a long and narrowed to Int; the else branch only supplies 0 if step
        // ever reports no row.
        val _result: Int
        if (_stmt.step()) {
          _result = _stmt.getLong(0).toInt()
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits the number of rows whose captureState is 'FINISHED', recomputed after every change to
   * `recordings`. Marking a finished recording deleted lowers this count, because its state stops
   * being 'FINISHED'.
   */
  public override fun observeFinishedCount(): Flow<Int> {
    val _sql: String = "SELECT COUNT(*) FROM recordings WHERE captureState = 'FINISHED'"
    return createFlow(__db, false, arrayOf("recordings")) { _connection ->
      val _stmt = _connection.prepare(_sql)
      try {
        val _result: Int
        if (_stmt.step()) {
          _result = _stmt.getLong(0).toInt()
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns up to `limit` finished recordings whose recordingId sorts after afterId, in ascending
   * recordingId order. To visit every finished recording, start with a value that sorts before all
   * ids, then pass the last id of each page until a page comes back shorter than limit. Unlike
   * OFFSET paging, rows inserted or deleted between calls cannot shift the following pages.
   */
  public override suspend fun finishedPage(afterId: String, limit: Int): List<RecordingEntity> {
    val _sql: String = "SELECT * FROM recordings WHERE captureState = 'FINISHED' AND recordingId > ? ORDER BY recordingId LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt = _connection.prepare(_sql)
      try {
        var _argIndex = 1
        // afterId is compared as text with recordingId, so the order is the column's text
        // ordering; with that ordering "10" sorts before "9".
        _stmt.bindText(_argIndex, afterId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfRecordingId: Int = getColumnIndexOrThrow(_stmt, "recordingId")
        val _columnIndexOfTrackingNumber: Int = getColumnIndexOrThrow(_stmt, "trackingNumber")
        val _columnIndexOfFilePath: Int = getColumnIndexOrThrow(_stmt, "filePath")
        val _columnIndexOfStartedAtMillis: Int = getColumnIndexOrThrow(_stmt, "startedAtMillis")
        val _columnIndexOfFinishedAtMillis: Int = getColumnIndexOrThrow(_stmt, "finishedAtMillis")
        val _columnIndexOfBackupState: Int = getColumnIndexOrThrow(_stmt, "backupState")
        val _columnIndexOfRemoteRecordId: Int = getColumnIndexOrThrow(_stmt, "remoteRecordId")
        val _columnIndexOfCaptureState: Int = getColumnIndexOrThrow(_stmt, "captureState")
        val _columnIndexOfWatermarkDisposition: Int = getColumnIndexOrThrow(_stmt, "watermarkDisposition")
        val _columnIndexOfOperationMode: Int = getColumnIndexOrThrow(_stmt, "operationMode")
        val _columnIndexOfOrderInfoJson: Int = getColumnIndexOrThrow(_stmt, "orderInfoJson")
        val _columnIndexOfVideoCodec: Int = getColumnIndexOrThrow(_stmt, "videoCodec")
        val _columnIndexOfRemark: Int = getColumnIndexOrThrow(_stmt, "remark")
        val _result: MutableList<RecordingEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: RecordingEntity
          val _tmpRecordingId: String
          _tmpRecordingId = _stmt.getText(_columnIndexOfRecordingId)
          val _tmpTrackingNumber: String
          _tmpTrackingNumber = _stmt.getText(_columnIndexOfTrackingNumber)
          val _tmpFilePath: String
          _tmpFilePath = _stmt.getText(_columnIndexOfFilePath)
          val _tmpStartedAtMillis: Long
          _tmpStartedAtMillis = _stmt.getLong(_columnIndexOfStartedAtMillis)
          val _tmpFinishedAtMillis: Long?
          if (_stmt.isNull(_columnIndexOfFinishedAtMillis)) {
            _tmpFinishedAtMillis = null
          } else {
            _tmpFinishedAtMillis = _stmt.getLong(_columnIndexOfFinishedAtMillis)
          }
          val _tmpBackupState: String
          _tmpBackupState = _stmt.getText(_columnIndexOfBackupState)
          val _tmpRemoteRecordId: String?
          if (_stmt.isNull(_columnIndexOfRemoteRecordId)) {
            _tmpRemoteRecordId = null
          } else {
            _tmpRemoteRecordId = _stmt.getText(_columnIndexOfRemoteRecordId)
          }
          val _tmpCaptureState: String
          _tmpCaptureState = _stmt.getText(_columnIndexOfCaptureState)
          val _tmpWatermarkDisposition: String
          _tmpWatermarkDisposition = _stmt.getText(_columnIndexOfWatermarkDisposition)
          val _tmpOperationMode: String
          _tmpOperationMode = _stmt.getText(_columnIndexOfOperationMode)
          val _tmpOrderInfoJson: String?
          if (_stmt.isNull(_columnIndexOfOrderInfoJson)) {
            _tmpOrderInfoJson = null
          } else {
            _tmpOrderInfoJson = _stmt.getText(_columnIndexOfOrderInfoJson)
          }
          val _tmpVideoCodec: String?
          if (_stmt.isNull(_columnIndexOfVideoCodec)) {
            _tmpVideoCodec = null
          } else {
            _tmpVideoCodec = _stmt.getText(_columnIndexOfVideoCodec)
          }
          val _tmpRemark: String
          _tmpRemark = _stmt.getText(_columnIndexOfRemark)
          _item = RecordingEntity(_tmpRecordingId,_tmpTrackingNumber,_tmpFilePath,_tmpStartedAtMillis,_tmpFinishedAtMillis,_tmpBackupState,_tmpRemoteRecordId,_tmpCaptureState,_tmpWatermarkDisposition,_tmpOperationMode,_tmpOrderInfoJson,_tmpVideoCodec,_tmpRemark)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts the other non-deleted recordings that point at the same file path, leaving out the
   * recording named by recordingId. A result of 0 means no other live recording uses the file.
   * Soft-deleted rows are not counted, so a path held only by deleted rows also gives 0.
   */
  public override suspend fun otherFileOwners(path: String, recordingId: String): Int {
    val _sql: String = "SELECT COUNT(*) FROM recordings WHERE filePath = ? AND recordingId != ? AND captureState != 'DELETED'"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt = _connection.prepare(_sql)
      try {
        var _argIndex = 1
        _stmt.bindText(_argIndex, path)
        _argIndex = 2
        _stmt.bindText(_argIndex, recordingId)
        val _result: Int
        if (_stmt.step()) {
          _result = _stmt.getLong(0).toInt()
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sets backupState and remoteRecordId together on one recording, inside a write transaction. A
   * null remoteRecordId stores NULL and so clears any earlier id. An unknown recordingId updates
   * nothing and raises no error.
   */
  public override suspend fun updateBackup(
    recordingId: String,
    state: String,
    remoteRecordId: String?,
  ) {
    val _sql: String = "UPDATE recordings SET backupState = ?, remoteRecordId = ? WHERE recordingId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt = _connection.prepare(_sql)
      try {
        var _argIndex = 1
        _stmt.bindText(_argIndex, state)
        _argIndex = 2
        // The nullable id is bound as SQL NULL, never as an empty string, so readers see null for
        // it.
        if (remoteRecordId == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, remoteRecordId)
        }
        _argIndex = 3
        _stmt.bindText(_argIndex, recordingId)
        // step runs the UPDATE; its return value is not needed, since an UPDATE yields no rows to
        // read.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Unlike the other writers, this method is not suspending: performBlocking holds the calling
   * thread until the transaction commits. It rewrites trackingNumber, operationMode and remark for
   * one recording; an unknown id changes nothing.
   */
  public override fun updateDetails(
    id: String,
    tracking: String,
    mode: String,
    remark: String,
  ) {
    val _sql: String = "UPDATE recordings SET trackingNumber = ?, operationMode = ?, remark = ? WHERE recordingId = ?"
    return performBlocking(__db, false, true) { _connection ->
      val _stmt = _connection.prepare(_sql)
      try {
        var _argIndex = 1
        // Bound in SQL order: the three new values first, then the id used in the WHERE clause as
        // parameter 4.
        _stmt.bindText(_argIndex, tracking)
        _argIndex = 2
        _stmt.bindText(_argIndex, mode)
        _argIndex = 3
        _stmt.bindText(_argIndex, remark)
        _argIndex = 4
        _stmt.bindText(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Soft delete: the row and its file path remain, and only captureState becomes 'DELETED'.
   * Queries that exclude that state stop returning the row, and observeFinishedCount drops it.
   * find, findByPath and findByTracking still return it, and a later upsert with the same key can
   * overwrite the state again.
   */
  public override suspend fun markManuallyDeleted(recordingId: String) {
    val _sql: String = "UPDATE recordings SET captureState = 'DELETED' WHERE recordingId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt = _connection.prepare(_sql)
      try {
        var _argIndex = 1
        _stmt.bindText(_argIndex, recordingId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Runs a query built elsewhere and maps every result row to a RecordingEntity. The SQL and its
   * arguments come from the caller; whether deleted rows are excluded is up to that SQL.
   */
  public override suspend fun historyPage(query: SupportSQLiteQuery): List<RecordingEntity> {
    // copyFrom copies the caller's SQL and argument count into Room's own query object, and
    // toRoomRawQuery turns it into a form that carries the SQL text together with a function that
    // binds the arguments.
    val _internalQuery: RoomRawQuery = copyFrom(query).toRoomRawQuery()
    val _sql: String = _internalQuery.sql
    return performSuspending(__db, true, false) { _connection ->
      val _stmt = _connection.prepare(_sql)
      try {
        // The caller's arguments have to be bound before the first step; a placeholder left
        // unbound reads as NULL in SQLite.
        _internalQuery.getBindingFunction().invoke(_stmt)
        val _result: MutableList<RecordingEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: RecordingEntity
          // The converter looks up all thirteen column positions again for every row, because a
          // raw query's column set is only known once it runs. A missing required column fails the
          // whole call, not just that row.
          _item = __entityStatementConverter_appTalsariaMobileNativeDbRecordingEntity(_stmt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Runs a caller-built aggregate query and reads columns named `total`, `shipping` and `returns`
   * from its first row. A column missing from the SELECT is read as 0 rather than failing, but a
   * result with no rows throws. Rows after the first are ignored.
   */
  public override suspend fun historyCounts(query: SupportSQLiteQuery): RecordingCounts {
    val _internalQuery: RoomRawQuery = copyFrom(query).toRoomRawQuery()
    val _sql: String = _internalQuery.sql
    return performSuspending(__db, true, false) { _connection ->
      val _stmt = _connection.prepare(_sql)
      try {
        _internalQuery.getBindingFunction().invoke(_stmt)
        // getColumnIndex returns -1 for a name that is absent from the result instead of throwing;
        // the -1 checks below rely on that.
        val _columnIndexOfTotal: Int = getColumnIndex(_stmt, "total")
        val _columnIndexOfShipping: Int = getColumnIndex(_stmt, "shipping")
        val _columnIndexOfReturns: Int = getColumnIndex(_stmt, "returns")
        val _result: RecordingCounts
        if (_stmt.step()) {
          val _tmpTotal: Int
          // A query that selects only total, for example `SELECT COUNT(*) AS total ...`, yields
          // RecordingCounts(total, 0, 0).
          if (_columnIndexOfTotal == -1) {
            _tmpTotal = 0
          } else {
            _tmpTotal = _stmt.getLong(_columnIndexOfTotal).toInt()
          }
          val _tmpShipping: Int
          if (_columnIndexOfShipping == -1) {
            _tmpShipping = 0
          } else {
            _tmpShipping = _stmt.getLong(_columnIndexOfShipping).toInt()
          }
          val _tmpReturns: Int
          if (_columnIndexOfReturns == -1) {
            _tmpReturns = 0
          } else {
            _tmpReturns = _stmt.getLong(_columnIndexOfReturns).toInt()
          }
          _result = RecordingCounts(_tmpTotal,_tmpShipping,_tmpReturns)
        } else {
          // error throws IllegalStateException, so an empty result reaches the caller as an
          // exception rather than as zero counts.
          error("The query result was empty, but expected a single row to return a NON-NULL object of type <app.talsaria.mobile.native_db.RecordingCounts>.")
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Builds an entity from whatever columns a raw query returned, with a rule for each kind of
   * field when the column is absent. The required text columns (recordingId, trackingNumber,
   * filePath, backupState, captureState, watermarkDisposition, operationMode and remark) throw.
   * startedAtMillis falls back to 0L, and the four nullable fields fall back to null. Only whether
   * each column is present is checked; a present required column that holds NULL is read as
   * stored.
   */
  private fun __entityStatementConverter_appTalsariaMobileNativeDbRecordingEntity(statement: SQLiteStatement): RecordingEntity {
    // All positions are resolved by name, so the raw query may select columns in any order or add
    // extra columns such as aliases; only the names must match.
    val _columnIndexOfRecordingId: Int = getColumnIndex(statement, "recordingId")
    val _columnIndexOfTrackingNumber: Int = getColumnIndex(statement, "trackingNumber")
    val _columnIndexOfFilePath: Int = getColumnIndex(statement, "filePath")
    val _columnIndexOfStartedAtMillis: Int = getColumnIndex(statement, "startedAtMillis")
    val _columnIndexOfFinishedAtMillis: Int = getColumnIndex(statement, "finishedAtMillis")
    val _columnIndexOfBackupState: Int = getColumnIndex(statement, "backupState")
    val _columnIndexOfRemoteRecordId: Int = getColumnIndex(statement, "remoteRecordId")
    val _columnIndexOfCaptureState: Int = getColumnIndex(statement, "captureState")
    val _columnIndexOfWatermarkDisposition: Int = getColumnIndex(statement, "watermarkDisposition")
    val _columnIndexOfOperationMode: Int = getColumnIndex(statement, "operationMode")
    val _columnIndexOfOrderInfoJson: Int = getColumnIndex(statement, "orderInfoJson")
    val _columnIndexOfVideoCodec: Int = getColumnIndex(statement, "videoCodec")
    val _columnIndexOfRemark: Int = getColumnIndex(statement, "remark")
    val _result: RecordingEntity
    val _tmpRecordingId: String
    // A missing required column stops the conversion at once with an IllegalStateException that
    // names the column, so a wrong raw SELECT cannot produce a partly filled entity.
    if (_columnIndexOfRecordingId == -1) {
      error("Missing value for a NON-NULL column 'recordingId', found NULL value instead.")
    } else {
      _tmpRecordingId = statement.getText(_columnIndexOfRecordingId)
    }
    val _tmpTrackingNumber: String
    if (_columnIndexOfTrackingNumber == -1) {
      error("Missing value for a NON-NULL column 'trackingNumber', found NULL value instead.")
    } else {
      _tmpTrackingNumber = statement.getText(_columnIndexOfTrackingNumber)
    }
    val _tmpFilePath: String
    if (_columnIndexOfFilePath == -1) {
      error("Missing value for a NON-NULL column 'filePath', found NULL value instead.")
    } else {
      _tmpFilePath = statement.getText(_columnIndexOfFilePath)
    }
    val _tmpStartedAtMillis: Long
    if (_columnIndexOfStartedAtMillis == -1) {
      // startedAtMillis is a non-null Long, so a missing column falls back to 0L rather than
      // throwing; an entity read that way carries a start time of zero.
      _tmpStartedAtMillis = 0L
    } else {
      _tmpStartedAtMillis = statement.getLong(_columnIndexOfStartedAtMillis)
    }
    val _tmpFinishedAtMillis: Long?
    if (_columnIndexOfFinishedAtMillis == -1 || statement.isNull(_columnIndexOfFinishedAtMillis)) {
      _tmpFinishedAtMillis = null
    } else {
      _tmpFinishedAtMillis = statement.getLong(_columnIndexOfFinishedAtMillis)
    }
    val _tmpBackupState: String
    if (_columnIndexOfBackupState == -1) {
      error("Missing value for a NON-NULL column 'backupState', found NULL value instead.")
    } else {
      _tmpBackupState = statement.getText(_columnIndexOfBackupState)
    }
    val _tmpRemoteRecordId: String?
    if (_columnIndexOfRemoteRecordId == -1 || statement.isNull(_columnIndexOfRemoteRecordId)) {
      _tmpRemoteRecordId = null
    } else {
      _tmpRemoteRecordId = statement.getText(_columnIndexOfRemoteRecordId)
    }
    val _tmpCaptureState: String
    if (_columnIndexOfCaptureState == -1) {
      error("Missing value for a NON-NULL column 'captureState', found NULL value instead.")
    } else {
      _tmpCaptureState = statement.getText(_columnIndexOfCaptureState)
    }
    val _tmpWatermarkDisposition: String
    if (_columnIndexOfWatermarkDisposition == -1) {
      error("Missing value for a NON-NULL column 'watermarkDisposition', found NULL value instead.")
    } else {
      _tmpWatermarkDisposition = statement.getText(_columnIndexOfWatermarkDisposition)
    }
    val _tmpOperationMode: String
    if (_columnIndexOfOperationMode == -1) {
      error("Missing value for a NON-NULL column 'operationMode', found NULL value instead.")
    } else {
      _tmpOperationMode = statement.getText(_columnIndexOfOperationMode)
    }
    val _tmpOrderInfoJson: String?
    if (_columnIndexOfOrderInfoJson == -1 || statement.isNull(_columnIndexOfOrderInfoJson)) {
      _tmpOrderInfoJson = null
    } else {
      _tmpOrderInfoJson = statement.getText(_columnIndexOfOrderInfoJson)
    }
    val _tmpVideoCodec: String?
    if (_columnIndexOfVideoCodec == -1 || statement.isNull(_columnIndexOfVideoCodec)) {
      _tmpVideoCodec = null
    } else {
      _tmpVideoCodec = statement.getText(_columnIndexOfVideoCodec)
    }
    val _tmpRemark: String
    if (_columnIndexOfRemark == -1) {
      error("Missing value for a NON-NULL column 'remark', found NULL value instead.")
    } else {
      _tmpRemark = statement.getText(_columnIndexOfRemark)
    }
    _result = RecordingEntity(_tmpRecordingId,_tmpTrackingNumber,_tmpFilePath,_tmpStartedAtMillis,_tmpFinishedAtMillis,_tmpBackupState,_tmpRemoteRecordId,_tmpCaptureState,_tmpWatermarkDisposition,_tmpOperationMode,_tmpOrderInfoJson,_tmpVideoCodec,_tmpRemark)
    return _result
  }

  /**
   * Every column maps to a String or Long directly, so this DAO needs no type converter classes
   * and the list is empty.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
