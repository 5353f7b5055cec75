/*
 * Shows the water trip status above the map by combining two streams, both collected with the
 * lifecycle: the active trip row from the water DAO and the owner that WaterNavigationService
 * reports as recording. With no trip it shows a plain header; with one it shows the trip's name, a
 * state and its distance. In both cases it ends with the caller's content.
 */
package com.dorvevex.app

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.json.JSONObject

/**
 * The water card above the map: the running trip, if any, with a button to the routes screen,
 * and the caller's content (the place and weather line) below.
 */
@Composable
fun WaterNavigationCard(
    app: FishingApplication,
    session: Session,
    repo: JournalRepository,
    onWaterOpen: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Starts as null, so the plain header shows until the first row arrives.
    val trip by repo.db.water().observeActive().collectAsStateWithLifecycle(null)
    // This is compared with this session's owner below, so recording by another account reads as
    // stopped.
    val runningOwner by WaterNavigationService.runningOwner.collectAsStateWithLifecycle()
    VodoCard(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(horizontal = 12.dp, vertical = 4.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    // A local copy lets the compiler smart-cast the delegated trip to non-null.
                    val current = trip
                    if (current == null) {
                        Text("Водоём", style = MaterialTheme.typography.titleSmall)
                        Text("Маршруты, выходы и офлайн-карты", style = MaterialTheme.typography.bodySmall)
                    } else {
                        // The payload is parsed on every recomposition; text that is not a JSON
                        // object throws here.
                        val payload = JSONObject(current.payload)
                        Text(payload.optString("name", "Выход"), style = MaterialTheme.typography.titleSmall)
                        // The trip row outlives the service, e.g. after the app was killed.
                        val state = when {
                            // Paused wins even while the service still runs for this owner.
                            current.status == "paused" -> "На паузе"
                            runningOwner == session.owner -> "Идёт запись"
                            else -> "Запись остановлена"
                        }
                        // A missing distance reads as 0.0 before waterDistanceLabel formats it.
                        Text(
                            "$state · ${waterDistanceLabel(payload.optDouble("distance", 0.0))}",
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
                TextButton(onClick = onWaterOpen) { Text("Открыть") }
            }
            content()
        }
    }
}
