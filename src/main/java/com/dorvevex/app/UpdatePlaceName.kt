/*
 * Sets the place label from the map point: placeholder text while the point or the settlement list
 * is missing, otherwise the nearest settlement name, searched on the Default dispatcher.
 */
package com.dorvevex.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun updatePlaceName(
    mapPoint: MutableState<Pair<Double, Double>?>,
    settlements: MutableState<List<Settlement>>,
    placeName: MutableState<String>,
) {
    val point = mapPoint.value
    placeName.value = when {
        point == null -> "Определяем место…"
        settlements.value.isEmpty() -> "Определяем место…"
        else -> withContext(Dispatchers.Default) {
            nearestSettlementName(point, settlements)
        }
    }
}
