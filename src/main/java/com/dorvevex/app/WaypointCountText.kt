/*
 * Shows the waypoint count in a row, and reading waypoints.value during composition makes the
 * label recompose when the list changes.
 */
package com.dorvevex.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

internal class WaypointCountText(private val waypoints: State<List<CacheEntry>>) {
    @Composable
    operator fun RowScope.invoke() = Text("Список точек · ${waypoints.value.size}")
}
