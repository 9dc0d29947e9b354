/*
 * Gates access on a license code that the server must confirm. The code is stored locally, and the
 * results are published as a NativeLicenseState flow and a derived authorized flow. Host events
 * such as foreground, connectivity, clock changes, activation, retry and code change feed
 * verifySession. verifySession loads the stored code once and runs at most one tracked server
 * request through startRequest. A successful response anchors a trusted clock (server time plus
 * elapsed realtime) and schedules a re-check at the next 04:00 in GMT+08:00. For codes with an
 * expiry it also schedules a check shortly before expiry and a block at expiry. A generation
 * counter, bumped by invalidate and by each new request, causes results from superseded requests
 * to be discarded.
 */
package app.talsaria.mobile.license

import android.os.SystemClock
import app.talsaria.mobile.access.NativeAccessController
import java.util.Calendar
import java.util.TimeZone
import java.util.concurrent.CancellationException
import kotlin.ranges.coerceAtLeast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

/**
 * wallTimeMillis is only compared against the trusted server-derived time. elapsedRealtimeMillis
 * measures intervals and deadlines. Both default to system clocks and can be replaced to drive
 * time explicitly.
 */
class NativeLicenseController(
    private val api: NativeLicenseApi,
    private val store: LicenseCodeStore,
    private val deviceId: suspend () -> String,
    private val scope: CoroutineScope,
    private val onRevoked: () -> Unit,
    private val wallTimeMillis: () -> Long = System::currentTimeMillis,
    private val elapsedRealtimeMillis: () -> Long = SystemClock::elapsedRealtime,
) : NativeAccessController, AutoCloseable {
    private val mutableState = MutableStateFlow(NativeLicenseState())
    val state: StateFlow<NativeLicenseState> = mutableState.asStateFlow()
    /**
     * Emits only when access flips between AUTHORIZED and any other phase, so busy or message
     * updates do not re-emit.
     */
    override val authorized: Flow<Boolean> = state
        .map { it.phase == LicensePhase.AUTHORIZED }
        .distinctUntilChanged()
    /**
     * Null means either the store has not been read yet or no code exists; loaded tells the two
     * apart.
     */
    private var code: String? = null
    private var loaded = false
    /**
     * Shared by concurrent loadCode callers so the store is read by only one coroutine at a time.
     */
    private var loading: Deferred<Unit>? = null
    private var foreground = false
    private var online = false
    /**
     * Starts true. When false while AUTHORIZED, verifySession answers from local state without
     * contacting the server.
     */
    private var needsVerification = true
    private var timer: Job? = null
    private var expiryTimer: Job? = null
    /**
     * Code/expiry pair for which the pre-expiry re-verification was already started, so each pair
     * triggers it once.
     */
    private var nearExpiryCheckFor: Pair<String, Long>? = null
    private var request: Deferred<Boolean>? = null
    /**
     * A request applies its result only if this still equals the value it captured at start.
     */
    private var generation = 0L
    private var closed = false
    /**
     * Server time and the elapsed-realtime moment it was received; together they are the baseline
     * for trustedTimeMillis.
     */
    private var serverTime: Long? = null
    private var requestRoundTripMillis = 0L
    private var serverElapsedTime = 0L
    /**
     * Zero until the first success, so dailyCheckDue is true before any verification.
     */
    private var nextCheckElapsedTime = 0L

    override val authorizationDescription: String?
        get() = mutableState.value.validityDescription

    /**
     * Runs checkLocalState first, which may expire or demote the state. While a daily re-check is
     * overdue, access stays granted only while that request is still running.
     */
    override fun isAuthorized(): Boolean {
        checkLocalState()
        return !closed &&
            online &&
            mutableState.value.phase == LicensePhase.AUTHORIZED &&
            clockMatchesServer() &&
            (!dailyCheckDue() || request?.isActive == true)
    }

    /**
     * Leaving the foreground only records the flag; activate and verifyBeforeEntry refuse to act
     * while it is false.
     */
    fun setForeground(value: Boolean) {
        if (closed || foreground == value) return
        foreground = value
        if (value) scope.launch { verifyBeforeEntry() }
    }

    fun setNetworkAvailable(value: Boolean) {
        if (closed || online == value) return
        online = value
        // Going offline cancels pending work and forces a fresh server check on reconnect. The
        // phase shown depends on whether a stored code exists; before the store is read, state is
        // left unchanged.
        if (!value) {
            invalidate()
            needsVerification = true
            if (loaded && code != null) {
                deny("网络已断开，请联网后重新验证授权", activation = false)
            } else if (loaded) {
                mutableState.value = NativeLicenseState(
                    phase = LicensePhase.ACTIVATION_REQUIRED,
                    message = "网络已断开，请联网后激活",
                )
            }
            return
        }
        if (foreground) scope.launch { verifyBeforeEntry() }
    }

    fun onTimeChanged() {
        if (closed) return
        if (expireIfNeeded()) return
        // Before any successful response there is no baseline, so a clock change alone denies
        // nothing.
        if (serverTime != null && !clockMatchesServer()) {
            invalidate()
            needsVerification = true
            if (loaded && code != null) deny(TIME_ERROR, activation = false)
        }
        // A blocked state is marked for re-verification so that a corrected clock can recover
        // access.
        if (mutableState.value.phase == LicensePhase.BLOCKED) needsVerification = true
        if (foreground && needsVerification) scope.launch { verifyBeforeEntry() }
    }

    /**
     * Acts only while AUTHORIZED. Clock drift is handed to onTimeChanged, and an overdue daily
     * check starts a background verification without revoking access first.
     */
    fun checkLocalState() {
        if (closed) return
        if (mutableState.value.phase != LicensePhase.AUTHORIZED) return
        if (expireIfNeeded()) return
        if (!clockMatchesServer()) {
            onTimeChanged()
            return
        }
        if (dailyCheckDue()) {
            if (request?.isActive == true) return
            needsVerification = true
            scope.launch { verifySession() }
        }
    }

    fun retry() {
        if (closed || !foreground) return
        needsVerification = true
        scope.launch { verifyBeforeEntry() }
    }

    /**
     * If several callers arrive at once, they await the same deferred. A failed read leaves loaded
     * false and the state BLOCKED, and the next call reads again.
     */
    private suspend fun loadCode() {
        if (loaded || closed) return
        val existing = loading ?: scope.async(start = CoroutineStart.LAZY) {
            try {
                val savedCode = store.load()
                // A store read that finishes after close is discarded.
                if (closed) return@async
                code = savedCode
                loaded = true
                if (savedCode == null) {
                    mutableState.value = NativeLicenseState(
                        phase = LicensePhase.ACTIVATION_REQUIRED,
                    )
                }
            } catch (error: Exception) {
                // Rethrown so cancellation from changeCode or close is not shown as a read
                // failure.
                if (error is CancellationException) throw error
                mutableState.value = NativeLicenseState(
                    phase = LicensePhase.BLOCKED,
                    message = "无法读取本机激活信息，请重试",
                )
            }
        }.also {
            loading = it
            it.start()
        }
        try {
            existing.await()
        } finally {
            // The identity check keeps this caller from clearing a different deferred installed in
            // the meantime.
            if (loading === existing && existing.isCompleted) loading = null
        }
    }

    /**
     * Ignored while a request is running. The code is persisted only after the server approves it.
     */
    fun activate(value: String) {
        if (!foreground || closed) return
        if (request?.isActive == true) return
        val normalized = try {
            normalizeLicenseCode(value)
        } catch (error: IllegalArgumentException) {
            mutableState.value = NativeLicenseState(
                phase = LicensePhase.ACTIVATION_REQUIRED,
                message = error.message,
            )
            return
        }
        if (!online) {
            mutableState.value = NativeLicenseState(
                phase = LicensePhase.ACTIVATION_REQUIRED,
                message = "网络已断开，请联网后激活",
            )
            return
        }
        startRequest(normalized, activate = true)
    }

    override suspend fun verifyBeforeEntry(): Boolean {
        if (!foreground || closed) return false
        return verifySession()
    }

    private suspend fun verifySession(): Boolean {
        if (closed) return false
        if (expireIfNeeded()) return false
        loadCode()
        if (closed || !loaded || code == null) return false
        if (!online) {
            deny("网络已断开，请联网后重新验证授权", activation = false)
            return false
        }
        // Joins the running request instead of starting a new one, because startRequest would bump
        // the generation and make the running request stale.
        request?.takeIf(Deferred<Boolean>::isActive)?.let { current ->
            return try {
                current.await() && isAuthorized()
            } catch (_: CancellationException) {
                // Rethrows if this caller was cancelled; if only the joined request was cancelled
                // (for example by invalidate), the result is false.
                kotlin.coroutines.coroutineContext.ensureActive()
                false
            }
        }
        if (mutableState.value.phase == LicensePhase.AUTHORIZED) {
            if (!clockMatchesServer()) {
                invalidate()
                needsVerification = true
                deny(TIME_ERROR, activation = false)
            } else if (dailyCheckDue()) {
                needsVerification = true
            } else if (!needsVerification) return true
        }
        // After a denial this stays false, so no automatic retry happens until retry, a network
        // change, a clock change or a timer sets the flag again.
        if (!needsVerification) return false
        return try {
            startRequest(code!!, activate = false).await() && isAuthorized()
        } catch (_: CancellationException) {
            kotlin.coroutines.coroutineContext.ensureActive()
            false
        }
    }

    /**
     * Marks the code as loaded-but-absent so loadCode does not re-read the stored one; the store
     * itself is not touched here.
     */
    fun changeCode() {
        invalidate()
        loading?.cancel()
        loading = null
        code = null
        loaded = true
        needsVerification = true
        onRevoked()
        mutableState.value = NativeLicenseState(
            phase = LicensePhase.ACTIVATION_REQUIRED,
        )
    }

    private fun startRequest(activationCode: String, activate: Boolean): Deferred<Boolean> {
        timer?.cancel()
        timer = null
        needsVerification = false
        val current = ++generation
        val checkedCode = code
        // An AUTHORIZED state is kept while busy, so re-verification does not interrupt access or
        // clear the shown validity.
        val hadAuthorizedState = mutableState.value.phase == LicensePhase.AUTHORIZED
        mutableState.value = if (hadAuthorizedState) {
            mutableState.value.copy(busy = true)
        } else {
            NativeLicenseState(
                phase = LicensePhase.VERIFYING,
                busy = true,
            )
        }
        // Started lazily so that request is assigned before the body can run.
        val job = scope.async(start = CoroutineStart.LAZY) {
            try {
                // The 10-second limit covers obtaining the device id and the API call. A blank or
                // over-long id fails the require and is handled as a failure below.
                val result = withTimeout(10000L) {
                    val id = deviceId().trim()
                    require(id.isNotEmpty() && id.length <= 128)
                    ensureActive()
                    api.request(activationCode, id, activate)
                }
                // The result is dropped if another request or invalidate ran meanwhile, or if
                // changeCode replaced the code.
                if (!current(current) || code != checkedCode) return@async false
                if (expireIfNeeded()) return@async false
                if (!result.authorized) {
                    // A rejected activation whose reason is expiry keeps the code in memory
                    // without saving it.
                    if (
                        activate &&
                        result.reason == "LICENSE_EXPIRED"
                    ) {
                        code = activationCode
                        loaded = true
                    }
                    // The phase is BLOCKED for expiry and for verifications the server does not
                    // send back to activation; otherwise it is ACTIVATION_REQUIRED. For example, a
                    // rejected new code with any other reason asks for activation again.
                    deny(
                        result.message,
                        !(result.reason == "LICENSE_EXPIRED" ||
                            (!activate && !result.requiresActivation)),
                        result,
                    )
                    return@async false
                }
                if (activate) store.save(activationCode)
                // The check is repeated because store.save suspends.
                if (!current(current) || code != checkedCode) return@async false
                if (expireIfNeeded()) return@async false
                code = activationCode
                loaded = true
                val serverNow = result.serverTimeMillis
                val receivedAt = result.receivedElapsedRealtimeMillis
                val requestStartedAt = result.requestStartedElapsedRealtimeMillis
                // The round trip must lie between 0 and 10000 ms and must not end in the future.
                // For example, a request started at 5000 and received at 5300 gives a round trip
                // of 300.
                if (serverNow == null ||
                    !validLicenseTimestamp(serverNow) ||
                    receivedAt == null ||
                    requestStartedAt == null ||
                    requestStartedAt < 0 ||
                    receivedAt < requestStartedAt ||
                    receivedAt - requestStartedAt > 10000L ||
                    receivedAt > elapsedRealtimeMillis()
                ) {
                    deny("授权服务未提供有效时间，请联系管理员后重试", false)
                    return@async false
                }
                serverTime = serverNow
                serverElapsedTime = receivedAt
                requestRoundTripMillis = receivedAt - requestStartedAt
                val validityType = result.validityType
                val validUntil = result.expiresAtMillis
                // Only protocol 2 with VALID status is accepted. A PERMANENT validity type must
                // carry no expiry, and a THREE_DAYS type needs a valid one.
                if (result.protocolVersion != 2 ||
                    result.validityStatus != LicenseValidityStatus.VALID ||
                    validityType == null ||
                    validityType == LicenseValidityType.PERMANENT && validUntil != null ||
                    validityType == LicenseValidityType.THREE_DAYS &&
                    (validUntil == null || !validLicenseTimestamp(validUntil))
                ) {
                    deny("", activation = false)
                    return@async false
                }
                // Uses the later expiry clock; an unknown time counts as already past validUntil.
                if (validUntil != null && ((expiryTimeMillis() ?: Long.MAX_VALUE) >= validUntil)) {
                    deny(
                        "",
                        activation = false,
                        decision = result.copy(
                            reason = "LICENSE_EXPIRED",
                            validityStatus = LicenseValidityStatus.EXPIRED,
                        ),
                    )
                    return@async false
                }
                if (!clockMatchesServer()) {
                    deny(TIME_ERROR, false)
                    return@async false
                }
                // Non-null here because clockMatchesServer just succeeded, which requires a
                // baseline.
                val nowAfterRequest = trustedTimeMillis()!!
                // Converts the wall-time gap to the next 04:00 into an elapsed-realtime deadline.
                // For example, a trusted time of 03:30 gives a deadline of now plus 1,800,000.
                // addExact overflow falls into the failure path.
                nextCheckElapsedTime = Math.addExact(
                    elapsedRealtimeMillis(),
                    nextDailyCheck(nowAfterRequest) - nowAfterRequest,
                )
                needsVerification = false
                mutableState.value = NativeLicenseState(
                    phase = LicensePhase.AUTHORIZED,
                    protocolVersion = result.protocolVersion,
                    validityType = validityType,
                    validityStatus = result.validityStatus,
                    expiresAtMillis = validUntil,
                )
                expiryTimer?.cancel()
                expiryTimer = validUntil?.let {
                    val monitoredCode = activationCode to validUntil
                    // Re-verify once shortly before expiry, then wait for the expiry itself.
                    scope.launch {
                        while (!closed &&
                            mutableState.value.phase == LicensePhase.AUTHORIZED
                        ) {
                            val remaining = validUntil -
                                (expiryTimeMillis() ?: Long.MAX_VALUE)
                            if (remaining <= 0) {
                                expireIfNeeded()
                                break
                            }
                            val near = nearExpiryCheckFor == monitoredCode
                            // For example, with 60,000 ms remaining it sleeps 50,000 and then
                            // re-verifies. A later pass sees near and sleeps the final stretch. A
                            // successful re-verify replaces this loop, and the new loop skips
                            // straight to the final wait for the same pair.
                            delay(if (near) remaining else (remaining - 10000).coerceAtLeast(1L))
                            if (expireIfNeeded()) break
                            if (nearExpiryCheckFor != monitoredCode) {
                                nearExpiryCheckFor = monitoredCode
                                if (request?.isActive != true) {
                                    needsVerification = true
                                    scope.launch { verifySession() }
                                }
                            }
                        }
                    }
                }
                timer = scope.launch {
                    delay((nextCheckElapsedTime - elapsedRealtimeMillis()).coerceAtLeast(1L))
                    // Cleared before verifySession, so the timer?.cancel() in startRequest does
                    // not cancel this running coroutine.
                    timer = null
                    needsVerification = true
                    if (!closed && !expireIfNeeded()) verifySession()
                }
                true
            } catch (error: Exception) {
                // A timeout is handled as a failure. Any other cancellation, such as from
                // invalidate, propagates without changing state.
                if (error is CancellationException && error !is TimeoutCancellationException) throw error
                // A stale failure changes nothing. A current failure sends an activation attempt
                // back to ACTIVATION_REQUIRED and blocks a verification.
                if (current(current)) {
                    deny(
                        "无法完成授权校验，请检查网络和手机时间后重试",
                        activate,
                    )
                }
                false
            }
        }
        request = job
        job.start()
        return job
    }

    /**
     * A request also becomes stale once offline or closed, not only when the generation changes.
     */
    private fun current(value: Long) = !closed && online && generation == value

    /**
     * Adds the elapsed realtime since receipt to the server time. For example, server 1,000,000
     * received at 500, now 2,500, gives 1,002,000. The result is null without a baseline, when the
     * elapsed difference is negative, or on overflow.
     */
    private fun trustedTimeMillis(): Long? {
        val baseline = serverTime ?: return null
        val baselineElapsed = serverElapsedTime
        val elapsed = elapsedRealtimeMillis() - baselineElapsed
        return if (elapsed < 0 || baseline > Long.MAX_VALUE - elapsed) null else baseline + elapsed
    }

    /**
     * Adds the round trip to the trusted time. This gives the latest moment the server clock could
     * have reached; for example, 1,002,000 plus 300 gives 1,002,300. The result is null on
     * overflow.
     */
    private fun expiryTimeMillis(): Long? {
        val completedAt = trustedTimeMillis() ?: return null
        return try {
            Math.addExact(completedAt, requestRoundTripMillis)
        } catch (_: ArithmeticException) {
            null
        }
    }

    /**
     * Applies only to an AUTHORIZED THREE_DAYS state that has an expiry; an unknown time counts as
     * expired. needsVerification is cleared so entry does not immediately re-request.
     */
    private fun expireIfNeeded(): Boolean {
        val state = mutableState.value
        if (state.phase != LicensePhase.AUTHORIZED ||
            state.validityType != LicenseValidityType.THREE_DAYS
        ) {
            return false
        }
        val validUntil = state.expiresAtMillis ?: return false
        val serverNow = expiryTimeMillis() ?: Long.MAX_VALUE
        if (serverNow < validUntil) return false
        invalidate()
        needsVerification = false
        mutableState.value = state.copy(
            phase = LicensePhase.BLOCKED,
            message = "",
            busy = false,
            validityStatus = LicenseValidityStatus.EXPIRED,
            reason = "LICENSE_EXPIRED",
        )
        onRevoked()
        return true
    }

    /**
     * Accepts a wall clock within two minutes of the trusted time. For example, a baseline of
     * 1,002,000 allows 882,000..1,122,000. Without a baseline it always fails.
     */
    private fun clockMatchesServer(): Boolean {
        val baseline = trustedTimeMillis() ?: return false
        val now = wallTimeMillis()
        return now in (baseline - CLOCK_TOLERANCE_MILLIS)..(baseline + CLOCK_TOLERANCE_MILLIS)
    }

    private fun dailyCheckDue() = elapsedRealtimeMillis() >= nextCheckElapsedTime

    /**
     * Stops all pending work, revokes access, and replaces the state wholesale. Decision fields
     * are carried over only when a decision is given.
     */
    private fun deny(
        message: String,
        activation: Boolean,
        decision: LicenseDecision? = null,
    ) {
        invalidate()
        onRevoked()
        mutableState.value = NativeLicenseState(
            phase = if (activation) LicensePhase.ACTIVATION_REQUIRED else LicensePhase.BLOCKED,
            message = message.trimEnd(*charArrayOf()),
            protocolVersion = decision?.protocolVersion,
            validityType = decision?.validityType,
            validityStatus = decision?.validityStatus,
            expiresAtMillis = decision?.expiresAtMillis,
            reason = decision?.reason,
        )
    }

    private fun invalidate() {
        // Bumped so that a request already past its await discards its result even if cancellation
        // arrives late.
        generation++
        timer?.cancel()
        timer = null
        expiryTimer?.cancel()
        expiryTimer = null
        request?.cancel()
        request = null
    }

    /**
     * Repeated calls do nothing. The state flow keeps its last value, but every later entry point
     * returns early.
     */
    override fun close() {
        if (closed) return
        closed = true
        invalidate()
        loading?.cancel()
        onRevoked()
    }

    companion object {
        private const val TIME_ERROR = "手机时间与服务器不一致，请开启自动设置时间后重试"
        private const val CLOCK_TOLERANCE_MILLIS = 2 * 60 * 1000L

        /**
         * Returns the next 04:00 in fixed UTC+8 strictly after now; exactly 04:00 rolls over to
         * the following day.
         */
        private fun nextDailyCheck(now: Long): Long {
            val calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+08:00"))
            calendar.timeInMillis = now
            calendar.set(Calendar.HOUR_OF_DAY, 4)
            calendar.set(Calendar.MINUTE, 0)
            calendar.set(Calendar.SECOND, 0)
            calendar.set(Calendar.MILLISECOND, 0)
            if (calendar.timeInMillis <= now) calendar.add(Calendar.DAY_OF_YEAR, 1)
            return calendar.timeInMillis
        }
    }
}
