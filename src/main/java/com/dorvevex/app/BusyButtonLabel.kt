/*
 * Renders the forecast button's label: one text while busy is true, another otherwise, re-read on
 * each recomposition.
 */
package com.dorvevex.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun RowScope.BusyButtonLabel(busy: MutableState<Boolean>) {
    val label = if (busy.value) "Строим прогноз…" else "Получить прогноз"
    Text(label)
}
