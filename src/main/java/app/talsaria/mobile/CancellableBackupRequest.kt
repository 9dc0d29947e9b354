package app.talsaria.mobile

import java.net.HttpURLConnection
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Runs one backup HTTP request on the IO dispatcher. The block registers the
 * connection it opens; when the surrounding coroutine is cancelled, that
 * connection is disconnected. The cancellation guard is always cancelled and
 * joined before returning, on success and on failure alike.
 */
suspend fun <T> withCancellableBackupRequest(
    block: (registerConnection: (HttpURLConnection) -> Unit) -> T,
): T = coroutineScope {
    val connection = AtomicReference<HttpURLConnection?>(null)
    val requestCancelled = AtomicBoolean(false)
    // UNDISPATCHED: runs synchronously until awaitCancellation() suspends so
    // the guard below is reliably installed from the first instruction, with
    // no thread-pool scheduling gap.
    val cancelGuard = launch(Dispatchers.IO, start = CoroutineStart.UNDISPATCHED) {
        try {
            awaitCancellation()
        } finally {
            // Set the flag before taking the connection. Registration stores the connection first
            // and then reads the flag, so one side always disconnects it.
            requestCancelled.set(true)
            connection.getAndSet(null)?.disconnect()
        }
    }
    try {
        // registerConnection disconnects inline when cancellation already fired.
        withContext(Dispatchers.IO) {
            try {
                block { opened ->
                    connection.set(opened)
                    if (requestCancelled.get()) {
                        opened.disconnect()
                        throw CancellationException("备份请求已取消")
                    }
                }
            } catch (e: Exception) {
                // Report cancellation instead of the IO error caused by the disconnect.
                currentCoroutineContext().ensureActive()
                throw e
            }
        }
    } finally {
        // NonCancellable lets the join complete even when this scope is already cancelled.
        withContext(NonCancellable) {
            // Without this cancel, the guard never finishes and coroutineScope waits forever. The
            // cancel also runs the guard's finally, which disconnects a connection still
            // registered after success.
            cancelGuard.cancelAndJoin()
        }
    }
}
