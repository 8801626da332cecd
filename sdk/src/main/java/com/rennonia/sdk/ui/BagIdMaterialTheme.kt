/*
 * Turns an optional BagIdTheme's hex color strings into a Material 3 dark color scheme that wraps
 * the given content, and any unset or unparseable color falls back to a fixed default.
 */
package com.rennonia.sdk.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.rennonia.sdk.models.BagIdTheme

private fun parseHexColor(hex: String?): Color? {
    if (hex == null) return null
    // Trims, then strips a leading "#" and then "0x", so "#0x1A2B3C" still leaves six digits.
    val s = hex.trim().removePrefix("#").removePrefix("0x")
    if (s.length == 6 || s.length == 8) {
        val v = s.toLongOrNull(16) ?: return null
        // Six digits get full alpha ("FF0000" becomes 0xFFFF0000), while eight digits are taken as
        // ARGB unchanged.
        return if (s.length == 6) Color(0xFF000000 or v) else Color(v)
    }
    return null
}

/**
 * Maps [BagIdTheme] colors into a Material 3 dark scheme for the BagID UI subtree.
 */
@Composable
internal fun BagIdMaterialTheme(
    theme: BagIdTheme?,
    content: @Composable () -> Unit
) {
    val t = theme ?: BagIdTheme.Default

    val primary = parseHexColor(t.primaryColor) ?: Color(0xFF58BCAD)
    val background = parseHexColor(t.backgroundColor) ?: Color(0xFF1B312D)
    val onBackground = parseHexColor(t.textColor) ?: Color.White
    val onPrimary = parseHexColor(t.onPrimaryColor) ?: Color(0xFF001624)
    val error = parseHexColor(t.errorColor) ?: Color(0xFFFF0000)

    // Primary also serves as secondary, background fills every surface role, and onSurfaceVariant
    // is a slightly transparent onBackground.
    val scheme = darkColorScheme(
        primary = primary,
        onPrimary = onPrimary,
        secondary = primary,
        onSecondary = onPrimary,
        background = background,
        onBackground = onBackground,
        surface = background,
        onSurface = onBackground,
        surfaceVariant = background,
        onSurfaceVariant = onBackground.copy(alpha = 0.85f),
        error = error,
        onError = onBackground
    )

    MaterialTheme(colorScheme = scheme, content = content)
}
