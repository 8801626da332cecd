/*
 * The host supplies a token on demand through a suspending call, which may return null.
 */
package com.rennonia.sdk.host

interface BagIdTokenProvider {
    suspend fun token(): String?
}
