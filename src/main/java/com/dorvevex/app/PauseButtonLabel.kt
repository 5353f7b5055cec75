/*
 * Sets the pause button text from the trip status: "Продолжить" (continue) while paused, "Пауза"
 * (pause) otherwise.
 */
package com.dorvevex.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun RowScope.PauseButtonLabel(active:WaterTrip){Text(if(active.status=="paused")"Продолжить" else "Пауза")}
