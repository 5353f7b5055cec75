/*
 * Builds the map-layers sheet as a padded column. Each toggle writes straight into a MutableState
 * owned by the caller, so the host screen picks up the change when it next recomposes. The button
 * switches the shared sheet state to "points". The waypoint count is read from observed state, so
 * the label updates when the list changes.
 */
package com.dorvevex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class LayerSheetContent(
    private val hideRecommendationMap: Boolean,
    private val showCatches: MutableState<Boolean>,
    private val showPoints: MutableState<Boolean>,
    private val showZones: MutableState<Boolean>,
    private val showAdvisor: MutableState<Boolean>,
    private val sheet: MutableState<String?>,
    private val waypoints: State<List<CacheEntry>>
) {
    @Composable
    operator fun ColumnScope.invoke() = Column(
        Modifier.fillMaxWidth().padding(horizontal = 24.dp).padding(bottom = 32.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text("Слои карты", style = MaterialTheme.typography.headlineSmall)
        VodoLayerToggle("Мои уловы", showCatches.value) { showCatches.value = it }
        VodoLayerToggle("Места ловли", showPoints.value) { showPoints.value = it }
        // When hideRecommendationMap is true, the conditions-zone and advisor toggles are not
        // shown, but their states keep whatever value they already held.
        if (!hideRecommendationMap) {
            VodoLayerToggle("Зоны условий", showZones.value) { showZones.value = it }
            VodoLayerToggle("AI-зоны V2: мои наблюдения", showAdvisor.value) { showAdvisor.value = it }
        }
        // This replaces the current sheet key with "points", and whatever reads sheet decides what
        // opens next.
        OutlinedButton(onClick = { sheet.value = "points" }, modifier = Modifier.fillMaxWidth()) {
            Text("Список точек · ${waypoints.value.size}")
        }
        Text("Глубины, спутник, течение и температура воды пока не подключены.", style = MaterialTheme.typography.bodySmall)
    }
}
