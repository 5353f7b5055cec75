/*
 * Returns the nearest settlement's name for a coordinate pair, or fixed fallback text when
 * nearestSettlement returns null.
 */
package com.dorvevex.app

import androidx.compose.runtime.MutableState

internal suspend fun nearestSettlementName(
    point: Pair<Double, Double>,
    settlements: MutableState<List<Settlement>>,
): String {
    return nearestSettlement(
        settlements.value,
        point.first,
        point.second,
    ) ?: "Название недоступно"
}
