package com.dorvevex.app

import kotlin.math.absoluteValue
import kotlin.math.cos
import kotlin.math.log2

// Zoom from the Earth's circumference scaled by the latitude's cosine; non-finite latitudes fall back to 53.2.
internal fun defaultMapZoom(latitude: Double): Double =
    log2(cos(Math.toRadians(latitude.takeIf(Double::isFinite)?.absoluteValue?.coerceAtMost(85.0) ?: 53.2)) * 40_075_016.6856 / 2133.3333333333335)
