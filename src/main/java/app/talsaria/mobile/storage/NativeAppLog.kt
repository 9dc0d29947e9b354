/*
 * Keeps a small on-device diagnostic log of named events and exception chains, and builds a text
 * report from it together with app and device details. `installCrashHandler` records uncaught
 * exceptions before passing them on, and `record` moves ordinary events onto the IO dispatcher;
 * both end in `write`. `write` and `report` synchronize on the same lock, so a report never reads
 * a log that is half rotated. Logs live in `native-logs` under the app's files directory, as
 * `current.log` and the single rotated `previous.log`.
 */
package app.talsaria.mobile.storage

import android.content.Context
import android.os.Build
import android.os.Process
import android.os.StatFs
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.system.exitProcess
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The size limits bound both files and each entry. Events are cut by character count, so one
 * entry's UTF-8 bytes can be larger than `MAX_EVENT_CHARS`.
 */
internal object NativeAppLog {
    private const val MAX_FILE_BYTES = 256 * 1024
    private const val MAX_EVENT_CHARS = 16 * 1024
    private const val MAX_EXCEPTION_DEPTH = 8
    private const val MAX_STACK_FRAMES = 20
    private val lock = Any()

    fun installCrashHandler(context: Context) {
        // The handler lives for the whole process, so it holds the application context and not the
        // caller's context.
        val appContext = context.applicationContext
        val previousHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            write(appContext, "uncaught_exception", throwable)
            // With no earlier handler, the process is ended here. Otherwise the earlier handler
            // decides what happens after the log entry is written.
            if (previousHandler == null) {
                Process.killProcess(Process.myPid())
                exitProcess(10)
            } else {
                previousHandler.uncaughtException(thread, throwable)
            }
        }
    }

    suspend fun record(context: Context, event: String, error: Throwable? = null) =
        withContext(Dispatchers.IO) {
            write(context.applicationContext, event, error)
        }

    /**
     * Formats one entry and appends it under the lock. Any failure, including the `check` calls,
     * is swallowed into a warning, so callers never see an exception from logging.
     */
    private fun write(context: Context, event: String, error: Throwable?) {
        try {
            synchronized(lock) {
                val directory = File(context.filesDir, "native-logs")
                // `check` throws if the directory is missing and can't be created; the catch below
                // handles it.
                check(directory.isDirectory || directory.mkdirs())
                val currentLog = File(directory, "current.log")
                val eventBytes = buildString {
                    append(SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z", Locale.ROOT).format(Date()))
                    append(' ').append(event).append('\n')
                    // Follows the cause chain until it reaches null. A null `error` yields only
                    // the timestamp line. `take` also stops a cause cycle after eight levels.
                    generateSequence(error) { it.cause }
                        .take(MAX_EXCEPTION_DEPTH)
                        .forEach { throwable ->
                            append(throwable::class.java.name).append('\n')
                            throwable.stackTrace.take(MAX_STACK_FRAMES).forEach { frame ->
                                append("  at ").append(frame).append('\n')
                            }
                        }
                }.take(MAX_EVENT_CHARS).toByteArray(Charsets.UTF_8)
                // Rotate the current log into previous.log once it would exceed the size limit
                if (currentLog.length() + eventBytes.size > MAX_FILE_BYTES) {
                    val previousLog = File(directory, "previous.log")
                    // The old previous.log is deleted first because `renameTo` is not guaranteed
                    // to replace an existing target.
                    check(!previousLog.exists() || previousLog.delete())
                    check(!currentLog.exists() || currentLog.renameTo(previousLog))
                }
                // `appendBytes` creates current.log when rotation has just moved it away.
                currentLog.appendBytes(eventBytes)
            }
        } catch (_: Exception) {
            Log.w("NativeAppLog", "Unable to persist local diagnostics")
        }
    }

    /**
     * Builds a header with app version, OS, device, free space and the number of entries in
     * `native-recording-receipts` (0 when that directory is missing), then appends both logs. It
     * holds the same lock as `write`.
     */
    suspend fun report(context: Context): String = withContext(Dispatchers.IO) {
        synchronized(lock) {
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            val logDirectory = File(context.filesDir, "native-logs")
            buildString {
                append("PackEye 应用日志").append('\n')
                append("导出时间 ").append(
                    SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.ROOT).format(Date())
                ).append('\n')
                append("版本 ").append(packageInfo.versionName)
                    .append(" (").append(packageInfo.versionCode).append(')').append('\n')
                append("Android ").append(Build.VERSION.RELEASE)
                    .append(" / API ").append(Build.VERSION.SDK_INT).append('\n')
                append("设备 ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL).append('\n')
                append("可用空间 ").append(StatFs(context.filesDir.path).availableBytes).append(" bytes")
                    .append('\n')
                append("待恢复回执文件数 ")
                    .append(File(context.filesDir, "native-recording-receipts").list().orEmpty().size)
                    .append('\n')
                append("日志包含事件、异常类型和调用栈，异常原始消息不写入日志").append('\n')
                // previous.log comes before current.log, so the entries read oldest first. A
                // missing file is skipped.
                listOf("previous.log", "current.log").forEach { fileName ->
                    val file = File(logDirectory, fileName)
                    if (file.isFile) {
                        append("\n--- ").append(fileName).append(" ---").append('\n')
                        append(file.readText())
                    }
                }
            }
        }
    }
}
