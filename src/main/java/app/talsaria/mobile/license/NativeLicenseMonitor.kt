/*
 * Watches the default network and system clock broadcasts and reports them to a
 * NativeLicenseController. Network events are posted to the main-thread handler, where gaining a
 * usable network is reported at once and losing it only after a delay that a reconnect cancels.
 * Clock broadcasts call onTimeChanged or checkLocalState directly. The closed flag is shared by
 * every path, so once close() runs, queued work and late broadcasts do nothing.
 */
package app.talsaria.mobile.license

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper

internal class NativeLicenseMonitor(
    context: Context,
    private val controller: NativeLicenseController,
    private val requireValidatedInternet: Boolean,
) : AutoCloseable {
    private val context = context.applicationContext
    /**
     * The !! makes construction throw if no ConnectivityManager is returned.
     */
    private val connectivity = this.context.getSystemService(ConnectivityManager::class.java)!!
    private val handler = Handler(Looper.getMainLooper())
    private var closed = false
    private var disconnectPending = false
    /**
     * Runs after the delay and rechecks instead of assuming loss, so a network that came back is
     * reported as available.
     */
    private val disconnected = Runnable {
        disconnectPending = false
        if (!closed) controller.setNetworkAvailable(networkAvailable())
    }
    /**
     * Each event only posts a refresh to the handler, so refreshNetwork and the pending flag are
     * handled on the main thread.
     */
    private val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) = scheduleRefresh()
        override fun onLost(network: Network) = scheduleRefresh()
        override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) = scheduleRefresh()
    }
    private val clockReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (closed) return
            // Timezone changes and the per-minute tick both fall through to checkLocalState.
            if (intent.action == Intent.ACTION_TIME_CHANGED) controller.onTimeChanged()
            else controller.checkLocalState()
        }
    }

    init {
        // Reports the current state before registering, so the controller has a value before the
        // first callback.
        controller.setNetworkAvailable(networkAvailable())
        connectivity.registerDefaultNetworkCallback(callback)
        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_TIME_CHANGED)
            addAction(Intent.ACTION_TIMEZONE_CHANGED)
            addAction(Intent.ACTION_TIME_TICK)
        }
        this.context.registerReceiver(clockReceiver, filter)
    }

    private fun scheduleRefresh() {
        handler.post { if (!closed) refreshNetwork() }
    }

    fun refreshNetwork() {
        if (closed) return
        controller.checkLocalState()
        // Example: a drop at 0 ms schedules the report for 1500 ms; a return at 800 ms cancels it,
        // so false is never sent.
        if (networkAvailable()) {
            handler.removeCallbacks(disconnected)
            disconnectPending = false
            controller.setNetworkAvailable(true)
        } else if (!disconnectPending) {
            // A loss is only reported after the delay, so a brief drop does not flip the state.
            disconnectPending = true
            // Because of the flag, repeated loss events keep the first deadline instead of
            // restarting the delay.
            handler.postDelayed(disconnected, DISCONNECT_DELAY_MS)
        }
    }

    private fun networkAvailable(): Boolean {
        // With no active network, capabilities are null and the result is false.
        val capabilities = connectivity.getNetworkCapabilities(connectivity.activeNetwork) ?: return false
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                && (!requireValidatedInternet
                    || capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED))
    }

    override fun close() {
        // A second close is a no-op, so unregistering happens only once.
        if (closed) return
        closed = true
        // Passing null removes every queued refresh and the delayed disconnect.
        handler.removeCallbacksAndMessages(null)
        connectivity.unregisterNetworkCallback(callback)
        context.unregisterReceiver(clockReceiver)
    }

    private companion object {
        const val DISCONNECT_DELAY_MS = 1500L
    }
}
