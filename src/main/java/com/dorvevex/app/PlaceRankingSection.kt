/*
 * Shows the places returned by advisorRankedPlaces for the plan of the candidate's species_id,
 * with one card per place in list order. Each card shows its one-based rank, an opportunity label
 * in its colour, and a button that calls openZone. The busy state is shared by all cards, so while
 * it is true, every card's button is disabled.
 */
package com.dorvevex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

@Composable
internal fun ColumnScope.PlaceRankingSection(
    run: JSONObject,
    candidate: JSONObject,
    scope: CoroutineScope,
    paid: Boolean,
    repo: JournalRepository,
    onMap: (Double, Double) -> Unit,
    busy: MutableState<Boolean>,
    notice: MutableState<String>,
) {
    Text("По вашим наблюдениям, в порядке приоритета")
    // Each entry is unpacked as (place, summary). If species_id is missing, optInt passes 0.
    advisorRankedPlaces(advisorSpeciesPlan(run, candidate.optInt("species_id"))).forEachIndexed { position, (place, summary) ->
        Card(Modifier.fillMaxWidth()) {
            PlaceCard(summary, place, scope, paid, repo, run, candidate, onMap, position, busy, notice)
        }
    }
}

/** One ranked place: its level in the level's colour, the candidate's label, and the way to the map. */
@Composable
private fun ColumnScope.PlaceCard(
    summary: JSONObject,
    place: JSONObject,
    scope: CoroutineScope,
    paid: Boolean,
    repo: JournalRepository,
    run: JSONObject,
    candidate: JSONObject,
    onMap: (Double, Double) -> Unit,
    position: Int,
    busy: MutableState<Boolean>,
    notice: MutableState<String>,
) {
    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // The colour string must be in a format that android.graphics.Color.parseColor accepts,
        // for example "#RRGGBB", or the call throws.
        Text("№${position + 1} · ${advisorOpportunityLabel(summary)}", color = Color(android.graphics.Color.parseColor(advisorOpportunityColor(summary))))
        Text(summary.optString("label"))
        // If radius_m is missing, optInt yields 0, so the card shows "радиус 0 м".
        Text("${summary.optString("species_name")} · радиус ${place.optInt("radius_m")} м")
        // Opens the place's own zone, with the plan of the candidate's species on the map.
        OutlinedButton(onClick = { openZone(paid, repo, run, candidate, onMap, scope, busy, notice, place) }, enabled = !busy.value) {
            OpenPlaceOnMapLabel(position)
        }
    }
}
