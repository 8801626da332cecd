/*
 * Picks map-flow colors from the explicit theme, else the composition-local theme, else the SDK's
 * configured theme, and parses its hex string. A fixed default is used when that string is absent
 * or fails to parse, and other surface colors are constants.
 */
package com.rennonia.sdk.ui.map

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import com.rennonia.sdk.BagIdSdk
import com.rennonia.sdk.models.BagIdTheme

public val LocalBagIdTheme: ProvidableCompositionLocal<BagIdTheme?> = staticCompositionLocalOf<BagIdTheme?> { null }

public object MapFlowTheme {
    /**
     * Trims the string, then drops a leading "#" and then a leading "0x". Six digits get full
     * alpha, so "58BCAD" becomes 0xFF58BCAD, while eight digits are read as ARGB.
     */
    private fun parseHexColor(hex: String?): Color? {
        val sanitized = hex
            ?.trim()
            ?.removePrefix("#")
            ?.removePrefix("0x")
            ?: return null
        // Any other length, including an empty string, gives null, so the caller uses its default.
        if (sanitized.length != 6 && sanitized.length != 8) return null
        val value = sanitized.toLongOrNull(16) ?: return null
        return if (sanitized.length == 6) {
            Color(0xFF000000L or value)
        } else {
            Color(value)
        }
    }

    @Composable
    private fun resolved(theme: BagIdTheme?): BagIdTheme? =
        theme ?: LocalBagIdTheme.current ?: BagIdSdk.configuredTheme

    @Composable
    public fun primary(theme: BagIdTheme? = null): Color =
        parseHexColor(resolved(theme)?.primaryColor) ?: Color(0xFF58BCAD)

    @Composable
    public fun onPrimary(theme: BagIdTheme? = null): Color =
        parseHexColor(resolved(theme)?.onPrimaryColor) ?: Color(0xFF001624)

    @Composable
    public fun background(theme: BagIdTheme? = null): Color =
        parseHexColor(resolved(theme)?.backgroundColor) ?: Color(0xFF1B312D)

    /**
     * These colors ignore every theme.
     */
    public val onLight: Color = Color(0xFF1B312D)
    public val cardBackground: Color = Color(0xFFFAF7F3)
    public val settingsBackground: Color = Color(0xFFF4F4F6)
    public val mapUnavailableBackground: Color = Color(0xFFDCE4E2)
}
