/*
 * Holds optional theme values: hex color strings, a font family, a border radius, and input and
 * button styles. The companion default sets only five colors.
 */
package com.rennonia.sdk.models

/**
 * SDK theme. Hex colors like "#58BCAD". All properties optional.
 */
data class BagIdTheme(
    val primaryColor: String? = null,
    val backgroundColor: String? = null,
    val textColor: String? = null,
    val errorColor: String? = null,
    val fontFamily: String? = null,
    val borderRadius: Int? = null,
    val inputStyle: InputStyle? = null,
    val buttonStyle: ButtonStyle? = null,
    val onPrimaryColor: String? = null,
) {
    companion object {
        /**
         * Default leaves fontFamily, borderRadius, inputStyle and buttonStyle null.
         */
        val Default = BagIdTheme(
            primaryColor = "#58BCAD",
            backgroundColor = "#1B312D",
            textColor = "#FFFFFF",
            errorColor = "#FF0000",
            onPrimaryColor = "#001624"
        )
    }
}
