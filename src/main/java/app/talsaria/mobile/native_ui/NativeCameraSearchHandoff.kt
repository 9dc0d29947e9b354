package app.talsaria.mobile.native_ui

import java.lang.ref.WeakReference
import kotlinx.coroutines.sync.Mutex

/**
 * Serializes camera searches against the registered workbench: while a search
 * holds the lock the workbench releases the camera, and it resumes the camera
 * once the returned handle is closed.
 */
internal object NativeCameraSearchHandoff {
    private val mutex = Mutex()
    private var workbench: WeakReference<NativeMainActivity> = WeakReference(null)
    var busy = false
        private set

    fun register(activity: NativeMainActivity) {
        workbench = WeakReference(activity)
    }

    fun unregister(activity: NativeMainActivity) {
        // Only clears its own registration, so a stale activity cannot drop a newer one.
        if (workbench.get() === activity) workbench.clear()
    }

    suspend fun acquire(): AutoCloseable {
        mutex.lock()
        busy = true
        try {
            workbench.get()?.releaseCameraForSearch()
        } catch (failure: Throwable) {
            // Free the lock and resume the workbench before rethrowing, or later searches would
            // wait forever.
            release()
            throw failure
        }
        // Closing twice does nothing more, since unlocking the Mutex a second time would throw.
        var released = false
        return AutoCloseable {
            if (!released) {
                released = true
                release()
            }
        }
    }

    private fun release() {
        busy = false
        mutex.unlock()
        workbench.get()?.resumeAfterCameraSearch()
    }
}
