package com.dorvevex.app

import androidx.compose.ui.graphics.Color

/**
 * Compared by value, so palettes holding the same three colors are equal.
 */
data class WeatherPalette(
    val text: Color,
    val muted: Color,
    val divider: Color,
)
