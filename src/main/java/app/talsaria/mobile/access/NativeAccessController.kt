/*
 * Exposes authorization as a current snapshot and as a flow, plus a suspending pre-entry check.
 */
package app.talsaria.mobile.access

import kotlinx.coroutines.flow.Flow

interface NativeAccessController {
    fun isAuthorized(): Boolean
    val authorized: Flow<Boolean>

    val authorizationDescription: String? get() = null

    suspend fun verifyBeforeEntry(): Boolean
}
