/*
 * Draws one lazy-list card listing waypoint conflicts between the device copy and the server copy,
 * and passes the user's choice for each one to the resolve callback. Each pair holds the cache
 * entry with the local waypoint JSON and the server's raw value, which is parsed only for display.
 * While recoveryPending is true, a notice is shown and every choice button is disabled.
 */
package com.dorvevex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import org.json.JSONObject

internal class WaypointConflictsItem(
    private val recoveryPending: Boolean,
    private val waypointConflicts: List<Pair<CacheEntry, String?>>,
    private val resolve: (String, Boolean) -> Unit,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        VodoCard(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(20.dp), Arrangement.spacedBy(8.dp), Alignment.Start) {
                Text("Точки: нужен ваш выбор", style = MaterialTheme.typography.titleMedium)
                Text("Данные устройства сохранены. Можно принять данные сервера или сохранить отдельную приватную копию.")
                if (recoveryPending) {
                    Text("Сверяем данные с сервером. Выбор станет доступен после завершения.")
                }
                for ((entry, serverValue) in waypointConflicts) {
                    // Entry value must be a JSON object with name, latitude and longitude, or
                    // JSONObject and its getters throw during composition.
                    val local = JSONObject(entry.value)
                    // Turns "waypoint:abc" into "abc"; a key without that prefix is passed on
                    // unchanged.
                    val id = entry.key.removePrefix("waypoint:")
                    Text(local.getString("name"), style = MaterialTheme.typography.titleSmall)
                    Text("На устройстве: ${local.getDouble("latitude")}, ${local.getDouble("longitude")}")
                    // The literal "null" marks a waypoint that is missing on the server
                    if (serverValue == "null") {
                        Text("Этой точки нет на сервере.")
                    } else {
                        // A Kotlin null serverValue shows no server line at all, unlike the "null"
                        // string above.
                        if (serverValue != null) {
                            val remote = JSONObject(serverValue)
                            Text("На сервере: ${remote.getString("name")} · ${remote.getDouble("latitude")}, ${remote.getDouble("longitude")}")
                        }
                    }
                    // Both buttons send the stripped id; the Boolean is true for this one and
                    // false for the next.
                    TextButton({ resolve(id, true) }, enabled = !recoveryPending) {
                        Text("Принять данные сервера")
                    }
                    TextButton({ resolve(id, false) }, enabled = !recoveryPending) {
                        Text("Сохранить приватную копию")
                    }
                }
            }
        }
    }
}
