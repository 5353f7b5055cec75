package com.dorvevex.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Card
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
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
    // The species plan is keyed by the candidate's species_id, which is 0 when absent. position is
    // the zero-based rank passed on to the card.
    advisorRankedPlaces(advisorSpeciesPlan(run, candidate.optInt("species_id"))).forEachIndexed { position, (place, summary) ->
        Card(Modifier.fillMaxWidth()) {
            // Every card shares the same busy and notice states.
            PlaceCard(summary, place, scope, paid, repo, run, candidate, onMap, position, busy, notice)
        }
    }
}
