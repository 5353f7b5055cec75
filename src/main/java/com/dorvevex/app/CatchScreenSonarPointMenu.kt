/*
 * Builds dropdown entries from cached waypoints whose JSON name carries the "Лунка: " prefix.
 * Picking an entry stores its full name in the shared state and closes the menu by clearing
 * holesOpen.
 */
package com.dorvevex.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import org.json.JSONObject

internal class CatchScreenSonarPointMenu(
    private val waypoints: State<List<CacheEntry>>,
    private val sonarPointName: MutableState<String>,
    private val holesOpen: MutableState<Boolean>,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        // Every entry value is parsed as a JSONObject on each recomposition, and one that isn't
        // valid JSON throws here.
        val sonarPoints = waypoints.value.map { JSONObject(it.value) }
        // optString keeps waypoints without a name from throwing; such waypoints just fail the
        // prefix test.
        val holeItems = sonarPoints.filter { it.optString("name").startsWith("Лунка: ") }
        // Only the menu text strips the prefix, and the stored name keeps it, which is what the
        // label's startsWith check matches.
        holeItems.forEach { hole ->
            DropdownMenuItem(
                text = { Text(hole.getString("name").removePrefix("Лунка: ")) },
                onClick = {
                    sonarPointName.value = hole.getString("name")
                    holesOpen.value = false
                },
            )
        }
    }
}
