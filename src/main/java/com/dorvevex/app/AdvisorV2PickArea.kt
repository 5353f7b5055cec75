package com.dorvevex.app

import androidx.compose.runtime.MutableState
import org.json.JSONObject

/**
 * Switch area from AdvisorV2Screen: keep the species of the current
 * forecast, drop the cached area, reset the map plan and open the area picker.
 */
suspend fun advisorV2PickArea(
    current: Pair<JSONObject, JSONObject>?,
    repo: JournalRepository,
    onPickArea: () -> Unit,
    species: MutableState<String>
) {
    // A missing "species_id" gives 0, so species becomes "0"; a null forecast leaves species
    // unchanged.
    current?.second?.optInt("species_id")?.let { species.value = it.toString() }
    // Forget the previously chosen area and start with an empty map plan.
    repo.dao.deleteCache("advisor-v2-area")
    repo.dao.put(CacheEntry("advisor-v2-map-plan", "[]"))
    // Runs only after both cache writes have finished.
    onPickArea()
}
