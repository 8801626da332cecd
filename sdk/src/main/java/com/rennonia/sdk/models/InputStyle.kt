/*
 * Defines a fixed choice of three input styles: outlined, filled or underlined.
 */
package com.rennonia.sdk.models

public enum class InputStyle { OUTLINED, FILLED, UNDERLINED }
