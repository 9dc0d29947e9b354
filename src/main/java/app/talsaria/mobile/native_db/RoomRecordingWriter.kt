package app.talsaria.mobile.native_db

import app.talsaria.mobile.domain.model.DuplicateScanRule
import app.talsaria.mobile.domain.model.RecordingArtifact
import app.talsaria.mobile.domain.repository.DuplicateTrackingNumberException
import app.talsaria.mobile.domain.repository.FinalizedRecording
import app.talsaria.mobile.domain.repository.RecordingWriteException
import app.talsaria.mobile.domain.repository.RecordingWriteRepository
import app.talsaria.mobile.domain.repository.RotatedRecording
import app.talsaria.mobile.domain.repository.UnavailableRecordingRecordException
import java.time.Instant
import java.time.ZoneId

/**
 * Writes the recording rows: a reserved row is STARTING, then RECORDING, and ends FINISHED or
 * INTERRUPTED. Every write holds the management lock and runs in one transaction.
 */
class RoomRecordingWriter(private val database: NativeRecordingDatabase) : RecordingWriteRepository {
    private val dao get() = database.recordingDao()

    /**
     * Returns true when the tracking number was already recorded on the same local day and the
     * rule lets it record again; BLOCK throws instead.
     */
    override suspend fun reserve(recording: RecordingArtifact, duplicateRule: DuplicateScanRule): Boolean = write {
        val tracking = recording.identity.trackingNumber
        val zone = ZoneId.systemDefault()
        val day = Instant.ofEpochMilli(recording.startedAtMillis).atZone(zone).toLocalDate()
        val repeated = dao.hasTrackingInDay(
            tracking,
            day.atStartOfDay(zone).toInstant().toEpochMilli(),
            day.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli(),
        )
        if (repeated && duplicateRule == DuplicateScanRule.BLOCK) throw DuplicateTrackingNumberException(tracking)
        dao.upsert(
            RecordingEntity(
                recordingId = recording.identity.recordingId,
                trackingNumber = tracking,
                filePath = recording.file.path,
                startedAtMillis = recording.startedAtMillis,
                finishedAtMillis = recording.finishedAtMillis,
                backupState = "UNKNOWN",
                remoteRecordId = null,
                captureState = "STARTING",
                operationMode = recording.operationMode,
                orderInfoJson = recording.orderInfoJson,
            ),
        )
        repeated
    }

    override suspend fun started(recordingId: String, path: String, startedAtMillis: Long) = write {
        markStarted(recordingId, path, startedAtMillis)
    }

    /** Applying the same result again leaves the row as it is, so receipts can be replayed. */
    override suspend fun finish(recordingId: String, result: FinalizedRecording) = write {
        markFinished(recordingId, result)
    }

    override suspend fun rotated(recordingId: String, nextRecordingId: String, result: RotatedRecording) = write {
        markFinished(recordingId, result.completed)
        markStarted(nextRecordingId, result.nextPath, result.boundaryAtMillis)
    }

    override suspend fun interrupted(recordingId: String) = write {
        dao.find(recordingId)?.takeIf { it.captureState in ACTIVE }?.let { dao.upsert(it.copy(captureState = "INTERRUPTED")) }
        Unit
    }

    /** Rows left STARTING or RECORDING by an earlier run are marked INTERRUPTED. */
    suspend fun recoverInterrupted() = write {
        dao.unfinished().forEach { dao.upsert(it.copy(captureState = "INTERRUPTED")) }
    }

    /** Stores the order info on the recording whose tracking number it belongs to. */
    suspend fun updateOrder(recordingId: String, trackingNumber: String, orderInfoJson: String) = write {
        val row = available(recordingId)
        if (row.trackingNumber != trackingNumber) throw RecordingWriteException("订单单号与录像不一致，未保存订单信息")
        dao.upsert(row.copy(orderInfoJson = orderInfoJson))
    }

    private suspend fun markStarted(recordingId: String, path: String, startedAtMillis: Long) {
        val row = available(recordingId)
        // A replayed rotation finds the next recording already further along and leaves it.
        if (row.captureState in ACTIVE) {
            dao.upsert(row.copy(filePath = path, startedAtMillis = startedAtMillis, captureState = "RECORDING"))
        }
    }

    private suspend fun markFinished(recordingId: String, result: FinalizedRecording) {
        val row = available(recordingId)
        dao.upsert(
            row.copy(
                filePath = result.path,
                startedAtMillis = result.startedAtMillis,
                finishedAtMillis = result.finishedAtMillis,
                captureState = "FINISHED",
                watermarkDisposition = result.watermarkDisposition,
                videoCodec = result.videoCodec,
            ),
        )
    }

    private suspend fun available(recordingId: String): RecordingEntity =
        dao.find(recordingId)?.takeIf { it.captureState != "DELETED" }
            ?: throw UnavailableRecordingRecordException(recordingId, "录像记录不存在或已删除")

    private suspend fun <T> write(block: suspend () -> T): T =
        database.withRecordingManagementLock { database.withRecordingTransaction(block) }

    private companion object {
        val ACTIVE = setOf("STARTING", "RECORDING")
    }
}
