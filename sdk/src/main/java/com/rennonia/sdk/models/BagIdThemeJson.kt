/*
 * Converts a BagIdTheme to and from a flat JSON object of strings. Encoding omits null fields, and
 * parsing reads the same six keys, so borderRadius, inputStyle and buttonStyle come back null
 * after a round trip.
 */
package com.rennonia.sdk.models

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

private val themeJson = Json { ignoreUnknownKeys = true }

/**
 * Parse JSON produced by [encodeBagIdThemeJson] or a superset-compatible shape.
 * Returns null for null/blank input or unparseable JSON.
 * "buttonTextColor" is read when "onPrimaryColor" is absent.
 */
fun parseBagIdThemeJson(raw: String?): BagIdTheme? {
    // Blank or whitespace-only input returns null before any parsing.
    val text = raw?.trim()?.takeIf { it.isNotEmpty() } ?: return null
    // Malformed JSON or a non-object root throws inside, and runCatching turns that into null.
    return runCatching {
        val o = themeJson.parseToJsonElement(text).jsonObject
        // onPrimaryColor falls back to buttonTextColor only when onPrimaryColor is absent, null or
        // blank, so {"buttonTextColor":"#001624"} yields "#001624".
        BagIdTheme(
            primaryColor = o.stringOrNull("primaryColor"),
            backgroundColor = o.stringOrNull("backgroundColor"),
            textColor = o.stringOrNull("textColor"),
            errorColor = o.stringOrNull("errorColor"),
            fontFamily = o.stringOrNull("fontFamily"),
            onPrimaryColor = o.stringOrNull("onPrimaryColor")
                ?: o.stringOrNull("buttonTextColor")
        )
    }.getOrNull()
}

/** Non-null string fields only; omits null fields. */
fun encodeBagIdThemeJson(theme: BagIdTheme): String = buildJsonObject {
    theme.primaryColor?.let { put("primaryColor", it) }
    theme.backgroundColor?.let { put("backgroundColor", it) }
    theme.textColor?.let { put("textColor", it) }
    theme.errorColor?.let { put("errorColor", it) }
    theme.fontFamily?.let { put("fontFamily", it) }
    theme.onPrimaryColor?.let { put("onPrimaryColor", it) }
}.toString()

private fun JsonObject.stringOrNull(key: String): String? {
    val v = this[key] ?: return null
    // A nested object or array makes jsonPrimitive throw, which fails the whole parse. Strings
    // that are empty after trimming count as absent.
    val content = v.jsonPrimitive.contentOrNull?.trim() ?: return null
    return content.takeIf { it.isNotEmpty() }
}
