package app.talsaria.mobile.storage

import android.util.AtomicFile
import app.talsaria.mobile.domain.model.DuplicateScanRule
import app.talsaria.mobile.domain.model.RecordingArtifact
import app.talsaria.mobile.domain.repository.FinalizedRecording
import app.talsaria.mobile.domain.repository.RecordingWriteRepository
import app.talsaria.mobile.domain.repository.RotatedRecording
import app.talsaria.mobile.domain.repository.UnavailableRecordingRecordException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.File
import java.security.MessageDigest

/**
 * Wraps another RecordingWriteRepository so that finish and rotation results are first written as
 * a JSON receipt under directory, then passed to the delegate, then deleted. A receipt left behind
 * when the delegate call fails can be applied again later by replay. Reserve, start and
 * interruption calls go straight to the delegate.
 */
class JournaledRecordingWriter(
    private val delegate: RecordingWriteRepository,
    private val directory: File,
) : RecordingWriteRepository {
    /**
     * Serializes persist and replay, so two coroutines never write, apply and delete receipts at
     * the same time.
     */
    private val mutex = Mutex()

    override suspend fun reserve(
        recording: RecordingArtifact,
        duplicateRule: DuplicateScanRule,
    ): Boolean = delegate.reserve(recording, duplicateRule)

    override suspend fun started(recordingId: String, path: String, startedAtMillis: Long) {
        delegate.started(recordingId, path, startedAtMillis)
    }

    /**
     * Goes through the receipt path instead of calling the delegate directly, so the result
     * survives a failure in the delegate.
     */
    override suspend fun finish(recordingId: String, result: FinalizedRecording) {
        persist(Receipt(recordingId, result))
    }

    override suspend fun rotated(recordingId: String, nextRecordingId: String, result: RotatedRecording) {
        // A rotation is accepted only when its boundary equals the finishing time of the completed
        // part. apply later rebuilds the boundary from finishedAtMillis, so only this case can be
        // stored without loss.
        if (result.boundaryAtMillis != result.completed.finishedAtMillis) {
            throw RecordingReceiptException("换单时间边界不一致")
        }
        persist(Receipt(recordingId, result.completed, nextRecordingId, result.nextPath))
    }

    override suspend fun interrupted(recordingId: String) {
        delegate.interrupted(recordingId)
    }

    /**
     * Returns how many receipts were applied and deleted. When a callback is given, a receipt
     * whose delegate call throws UnavailableRecordingRecordException is kept on disk and skipped;
     * without a callback, that error ends the replay.
     */
    suspend fun replay(
        onUnavailable: ((UnavailableRecordingRecordException) -> Unit)? = null,
    ): Int = withContext(Dispatchers.IO) {
        mutex.withLock {
            if (!directory.exists()) return@withLock 0
            // Removing ".bak" folds an AtomicFile backup and its base file into one name, so a
            // receipt whose write was cut short is still found. Only names of 64 hex digits plus
            // ".json" are kept, and sorting gives a fixed order.
            directory.listFiles()?.map { it.name.removeSuffix(".bak") }
                ?.filter { it.matches(Regex("[a-f0-9]{64}\\.json")) }
                ?.distinct()
                ?.sorted()
                ?.count { name ->
                    val file = AtomicFile(File(directory, name))
                    // A receipt that cannot be read or validated throws and stops the whole
                    // replay, leaving it and every later receipt on disk.
                    val receipt = read(file)
                    // The file name must be the hash of the recording id stored inside it.
                    if (receiptFile(receipt.recordingId).name != name) throw RecordingReceiptException("录像回执身份不匹配")
                    try {
                        apply(receipt)
                    } catch (error: UnavailableRecordingRecordException) {
                        // invoke returns Unit, which is not null, so the error is rethrown only
                        // when no callback was passed.
                        onUnavailable?.invoke(error) ?: throw error
                        return@count false
                    }
                    // Deletion follows a successful apply only, so a crash before this line leaves
                    // the receipt for the next replay.
                    file.delete()
                    true
                } ?: throw RecordingReceiptException("无法读取录像回执目录")
        }
    }

    /**
     * If apply throws, the receipt just written stays on disk for replay.
     */
    private suspend fun persist(receipt: Receipt): Unit = withContext(Dispatchers.IO) {
        mutex.withLock {
            validate(receipt)
            if (!directory.isDirectory && !directory.mkdirs()) throw RecordingReceiptException("无法创建录像回执目录")
            val file = AtomicFile(receiptFile(receipt.recordingId))
            // A pending receipt (or its AtomicFile backup) is never overwritten.
            if (!file.baseFile.exists() && !File("${file.baseFile.path}.bak").exists()) {
                val stream = file.startWrite()
                try {
                    stream.write(encode(receipt).toString().toByteArray(Charsets.UTF_8))
                    file.finishWrite(stream)
                } catch (error: Exception) {
                    // failWrite discards the unfinished write, so no partial receipt is left to
                    // block a later attempt.
                    file.failWrite(stream)
                    throw RecordingReceiptException("录像回执保存失败", error)
                }
            } else if (read(file) != receipt) {
                // An existing receipt equal in every field counts as a retry of the same call and
                // is applied again; a different one throws and is left untouched.
                throw RecordingReceiptException("录像完成回执冲突，已保留原始回执")
            }
            apply(receipt)
            file.delete()
        }
    }

    private suspend fun apply(receipt: Receipt) {
        // A receipt with nextId is forwarded as a rotation. validate guarantees that nextPath is
        // set whenever nextId is, which the !! relies on.
        receipt.nextId?.let { nextId ->
            delegate.rotated(
                receipt.recordingId,
                nextId,
                RotatedRecording(receipt.result, receipt.nextPath!!, receipt.result.finishedAtMillis),
            )
        } ?: delegate.finish(receipt.recordingId, receipt.result)
    }

    private fun validate(receipt: Receipt) {
        val result = receipt.result
        // For example, startedAtMillis 1000 with finishedAtMillis 999 is rejected.
        if (receipt.recordingId.isBlank() || !File(result.path).isAbsolute ||
            result.startedAtMillis < 0 || result.finishedAtMillis < result.startedAtMillis ||
            result.watermarkDisposition !in setOf("completed", "failedPartial")
        ) throw RecordingReceiptException("录像完成回执字段无效")
        if (result.videoCodec != null && result.videoCodec !in setOf("h264", "hevc")) {
            throw RecordingReceiptException("录像编码回执字段无效")
        }
        // A rotation needs a non-blank next id different from the current one, and an absolute
        // next path different from the finished file's path.
        if (receipt.nextId != null && (receipt.nextId.isBlank() || receipt.nextId == receipt.recordingId ||
                receipt.nextPath == null || !File(receipt.nextPath).isAbsolute || receipt.nextPath == result.path)
        ) throw RecordingReceiptException("换单回执字段无效")
    }

    private fun receiptFile(id: String): File {
        // The name is the lowercase hex SHA-256 of the id, 64 characters, matching replay's
        // pattern and giving one receipt file per recording id.
        val digest = MessageDigest.getInstance("SHA-256").digest(id.toByteArray(Charsets.UTF_8))
        return File(directory, "${digest.joinToString("") { "%02x".format(it) }}.json")
    }

    /**
     * JSONObject.put with a null value removes the key, so null videoCodec, nextId and nextPath
     * are left out; read maps a missing key back to null through isNull.
     */
    private fun encode(receipt: Receipt) = JSONObject()
        .put("version", 1)
        .put("recordingId", receipt.recordingId)
        .put("path", receipt.result.path)
        .put("startedAtMillis", receipt.result.startedAtMillis)
        .put("finishedAtMillis", receipt.result.finishedAtMillis)
        .put("watermarkDisposition", receipt.result.watermarkDisposition)
        .put("videoCodec", receipt.result.videoCodec)
        .put("nextId", receipt.nextId)
        .put("nextPath", receipt.nextPath)

    private fun read(file: AtomicFile): Receipt = try {
        val bytes = file.openRead().use { it.readBytes() }
        // The 65,536-byte limit is checked after the whole file has been read.
        if (bytes.size > 65_536) throw RecordingReceiptException("录像回执超出长度限制")
        val json = JSONObject(bytes.toString(Charsets.UTF_8))
        if (json.getInt("version") != 1) throw RecordingReceiptException("录像回执版本不支持")
        Receipt(
            json.getString("recordingId"),
            FinalizedRecording(
                json.getString("path"),
                json.getLong("startedAtMillis"),
                json.getLong("finishedAtMillis"),
                json.getString("watermarkDisposition"),
                if (json.isNull("videoCodec")) null else json.getString("videoCodec"),
            ),
            if (json.isNull("nextId")) null else json.getString("nextId"),
            if (json.isNull("nextPath")) null else json.getString("nextPath"),
        ).also(::validate)
    } catch (error: Exception) {
        // Every failure, including validation and the checks above, is wrapped into one exception
        // type; the file is not deleted here.
        throw RecordingReceiptException("录像回执需要检查，原文件已保留", error)
    }

    /**
     * A data class, so persist can compare a stored receipt with a new one field by field.
     */
    private data class Receipt(
        val recordingId: String,
        val result: FinalizedRecording,
        val nextId: String? = null,
        val nextPath: String? = null,
    )
}
