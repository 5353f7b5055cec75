/*
 * Renders one water trip as a card, built from the trip's JSON payload, showing its name, local
 * creation time, distance and status. Each button's work runs through perform with the shared busy
 * and notice state. The map button runs the preview, and the GPX button starts the export.
 * Deleting a trip only records a ("trip", id) pair in the deletion state.
 */
package com.dorvevex.app

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

@Composable
fun ColumnScope.WaterTripCard(
    trip: WaterTrip,
    scope: CoroutineScope,
    repository: JournalRepository,
    onMap: () -> Unit,
    export: ManagedActivityResultLauncher<String, Uri?>,
    busy: MutableState<Boolean>,
    notice: MutableState<String?>,
    deletion: MutableState<Pair<String, String>?>
) {
    Column(Modifier.padding(16.dp)) {
        // The payload is parsed again on every recomposition, and org.json throws if it is not a
        // valid JSON object.
        val payload = JSONObject(trip.payload)
        Text(payload.optString("name"), style = MaterialTheme.typography.titleMedium)
        Text(localTime(payload.optString("client_created_at")), style = MaterialTheme.typography.bodySmall)
        // A missing distance shows as 0.0, and any status other than "finished" is labelled
        // active.
        Text("${waterDistanceLabel(payload.optDouble("distance", 0.0))} · ${if (trip.status == "finished") "Завершён" else "Активен"}")
        Row {
            TextButton(onClick = { perform(scope, busy, notice) { saveWaterPreview(repository, trip, onMap) } }) { Text("На карте") }
            // The trip id is cached before the document picker opens so the result handler knows what to export.
            TextButton(onClick = { perform(scope, busy, notice) { repository.db.journal().put(CacheEntry("water-export-id", trip.id)); export.launch("vodocode-${trip.id}.gpx") } }) { Text("GPX") }
        }
        // Only finished trips offer deletion.
        if (trip.status == "finished") TextButton(onClick = { deletion.value = "trip" to trip.id }) { Text("Удалить") }
    }
}
