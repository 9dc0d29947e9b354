/*
 * Serializes work sessions, scanner tests and input-mode changes on one lock: work sessions may
 * overlap, a test excludes work, and mode changes run only while neither is open.
 */
package app.talsaria.mobile.storage

import java.util.concurrent.atomic.AtomicBoolean

object WorkInputSessionGate {
    /**
     * Counts open work leases; closing a lease subtracts one.
     */
    private var workCount = 0
    private var testing = false

    val editable: Boolean
        @Synchronized get() = workCount == 0 && !testing

    @Synchronized
    fun beginWork(): AutoCloseable {
        if (testing) throw IllegalStateException("请先退出扫码枪测试")
        workCount++
        return lease { workCount-- }
    }

    @Synchronized
    fun beginTest(): AutoCloseable {
        if (!editable) {
            throw IllegalStateException("请退出工作台并等待保存结束，再重新进入测试")
        }
        testing = true
        return lease { testing = false }
    }

    /**
     * action runs while holding the lock, so nothing can begin meanwhile.
     */
    @Synchronized
    fun <T> changeMode(action: () -> T): T {
        if (!editable) {
            throw IllegalStateException("切换输入方式前，请退出工作台并等待保存结束")
        }
        return action()
    }

    /**
     * Release runs at most once, under the gate's own lock, so a double close cannot undercount.
     */
    private fun lease(release: () -> Unit): AutoCloseable {
        val released = AtomicBoolean(false)
        return AutoCloseable {
            synchronized(this) {
                if (released.compareAndSet(false, true)) release()
            }
        }
    }
}
