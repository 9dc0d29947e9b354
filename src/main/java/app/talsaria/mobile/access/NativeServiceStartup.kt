package app.talsaria.mobile.access

/**
 * Retries a failed startup instead of caching it.
 */
class NativeServiceStartup(private val initialize: () -> Unit) {
    var isReady: Boolean = false
        private set
    var failure: Throwable? = null
        private set

    fun start(): Boolean {
        // Once ready, initialize never runs again.
        if (isReady) return true
        return try {
            initialize()
            // Clears the error left by an earlier failed attempt.
            failure = null
            isReady = true
            true
        } catch (error: Exception) {
            // Linkage errors are recorded as failures too, not only exceptions.
            failure = error
            false
        } catch (error: LinkageError) {
            failure = error
            false
        }
    }
}
