package com.rennonia.sdk.network

import kotlin.io.encoding.Base64
import kotlinx.datetime.Clock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull

private val jwtJson = Json { ignoreUnknownKeys = true }

/**
 * True when the JWT has an `exp` claim that has passed. Null, blank or unparseable tokens and tokens
 * without an `exp` claim are treated as not expired.
 *
 * @param skewSeconds Positive values treat the token as expired slightly early.
 */
public fun jwtExpired(token: String?, skewSeconds: Long = 60L): Boolean {
    if (token.isNullOrBlank()) return false
    val exp = jwtExpEpochSeconds(token) ?: return false
    // A token counts as expired once now plus skew reaches exp, ties included: now 1000, skew 60,
    // exp 1060 gives true.
    return Clock.System.now().epochSeconds + skewSeconds >= exp
}

public fun jwtExpEpochSeconds(token: String): Long? {
    val parts = token.split('.')
    if (parts.size < 2) return null
    val payload = decodeJwtPayload(parts[1]) ?: return null
    val raw = payload["exp"] as? JsonPrimitive ?: return null
    // A fractional exp is truncated toward zero, so 1700.9 becomes 1700.
    return raw.longOrNull ?: raw.doubleOrNull?.toLong()
}

private fun decodeJwtPayload(segment: String): JsonObject? {
    // JWT segments use the URL-safe alphabet without padding: map to standard Base64, then pad to
    // a multiple of 4 (22 chars gets "==").
    var base64 = segment.replace('-', '+').replace('_', '/')
    while (base64.length % 4 != 0) {
        base64 += "="
    }
    // Invalid Base64 or JSON yields null, never an exception.
    val decoded = runCatching { Base64.decode(base64) }.getOrNull() ?: return null
    val text = decoded.decodeToString()
    return runCatching {
        jwtJson.parseToJsonElement(text).jsonObject
    }.getOrNull()
}
