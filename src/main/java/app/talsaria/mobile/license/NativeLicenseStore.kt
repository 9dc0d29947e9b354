/*
 * Keeps one license code in a small JSON object. Reads prefer an AtomicFile under filesDir and
 * fall back to a legacy file under app_flutter when neither the native file nor its backup exists.
 * Writes go only to the native file. Both load and save run on the IO dispatcher and hold the
 * companion's Mutex, which every instance shares, so reads and writes never overlap. Codes pass
 * through normalizeLicenseCode on both paths.
 */
package app.talsaria.mobile.license

import android.content.Context
import android.util.AtomicFile
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

class NativeLicenseStore(
    private val nativeFile: File,
    private val legacyFile: File,
) : LicenseCodeStore {
    /**
     * Both paths use the same hash of environment and baseUrl, so each pair maps to its own files.
     */
    constructor(context: Context, environment: String, baseUrl: String) : this(
        File(context.filesDir, "native-${fileName(environment, baseUrl)}"),
        File(context.applicationInfo.dataDir, "app_flutter/${fileName(environment, baseUrl)}"),
    )

    override suspend fun load(): String? = withContext(Dispatchers.IO) {
        lock.withLock {
            // The .bak check covers a write that was interrupted when only AtomicFile's backup
            // survives, because openRead recovers from that backup.
            val json = if (nativeFile.exists() || File("${nativeFile.path}.bak").exists()) {
                val atomic = AtomicFile(nativeFile)
                atomic.openRead().bufferedReader().use { reader ->
                    JSONObject(reader.readText())
                }
            } else {
                // Fall back to the file kept in the app_flutter directory.
                val legacy = if (legacyFile.exists()) legacyFile else File("${legacyFile.path}.bak")
                if (!legacy.exists()) {
                    return@withLock null
                }
                // A missing or non-string licenseCode, or one longer than 64 characters after
                // trimming, yields null. Malformed JSON throws out of load.
                JSONObject(legacy.readText(Charsets.UTF_8))
            }
            (json.opt("licenseCode") as? String)?.trim().orEmpty()
                .takeIf { it.isNotEmpty() && it.length <= 64 }
                ?.let(::normalizeLicenseCode)
        }
    }

    override suspend fun save(code: String) {
        withContext(Dispatchers.IO) {
            lock.withLock {
                // Invalid input throws here, before any file is touched.
                val normalized = normalizeLicenseCode(code)
                val parent = nativeFile.parentFile
                check(parent == null || parent.isDirectory || parent.mkdirs()) { "无法保存激活信息" }
                val atomic = AtomicFile(nativeFile)
                val output = atomic.startWrite()
                try {
                    output.write(
                        JSONObject()
                            .put("licenseCode", normalized)
                            .toString()
                            .toByteArray(Charsets.UTF_8),
                    )
                    atomic.finishWrite(output)
                } catch (error: Exception) {
                    // Discards the partial temp output so the previous file stays intact, then
                    // rethrows.
                    atomic.failWrite(output)
                    throw error
                }
            }
        }
    }

    companion object {
        private val lock = Mutex()

        /**
         * SHA-256 gives 32 bytes, which become 64 hex characters. The result is "license-<64
         * hex>.json", and the same inputs always give the same name.
         */
        fun fileName(environment: String, baseUrl: String): String {
            val digest = MessageDigest.getInstance("SHA-256")
                .digest("$environment|$baseUrl".toByteArray(Charsets.UTF_8))
                .joinToString(separator = "") { "%02x".format(it) }
            return "license-$digest.json"
        }
    }
}
