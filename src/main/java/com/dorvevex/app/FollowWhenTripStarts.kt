/*
 * Turns location following on when a water trip exists, and never turns it off.
 */
package com.dorvevex.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

suspend fun followWhenTripStarts(
    waterTrip: State<WaterTrip?>,
    followLocation: MutableState<Boolean>,
) {
    if (waterTrip.value != null) followLocation.value = true
}
