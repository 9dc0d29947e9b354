/*
 * Lets one caller at a time run native recording work by holding a process-wide mutex together
 * with a work session from WorkInputSessionGate. acquire suspends until the lock is free, while
 * tryAcquire returns null when it is held. Closing the returned handle ends the session, then
 * unlocks.
 */
package app.talsaria.mobile.native_ui

import app.talsaria.mobile.storage.WorkInputSessionGate
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.sync.Mutex

object NativeRecordingRuntimeGate {
    private val mutex = Mutex()

    suspend fun acquire(): AutoCloseable {
        // A fresh owner token ties each unlock to the lease that took the lock.
        val owner = Any()
        mutex.lock(owner)
        return lease(owner)
    }

    fun tryAcquire(): AutoCloseable? {
        val owner = Any()
        if (!mutex.tryLock(owner)) return null
        return lease(owner)
    }

    private fun lease(owner: Any): AutoCloseable {
        val workLease = try {
            WorkInputSessionGate.beginWork()
        } catch (error: Exception) {
            // Unlocking on failure keeps the mutex from staying held when there is no handle to
            // close.
            mutex.unlock(owner)
            throw error
        }
        val closed = AtomicBoolean()
        // Closing more than once releases the work session and the lock only the first time.
        return AutoCloseable {
            if (closed.compareAndSet(false, true)) {
                workLease.close()
                mutex.unlock(owner)
            }
        }
    }
}
