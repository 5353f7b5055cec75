/*
 * Carries the sunrise and sunset instants, each null when there is none, and the Moon phase name.
 */
package com.dorvevex.app

import java.time.Instant

data class SkyConditions(val sunrise: Instant?, val sunset: Instant?, val moon: String)
