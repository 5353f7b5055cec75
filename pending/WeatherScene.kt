package com.dorvevex.app

/**
 * Equality covers all three fields; dim and night are set independently.
 */
data class WeatherScene(
    val resource: Int,
    val dim: Boolean,
    val night: Boolean,
)
