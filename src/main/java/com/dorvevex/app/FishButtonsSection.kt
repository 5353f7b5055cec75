package com.dorvevex.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import org.json.JSONObject

@Composable
fun ColumnScope.FishButtonsSection(
    species: MutableState<Int>,
    fish: List<JSONObject>,
    busy: MutableState<Boolean>
) {
    val clearLabel = ClearSpeciesLabel
    // 0 means no species is chosen, as in the form's other pickers. Keyed on the state, so the same
    // handler is reused across recompositions.
    val setClear = remember(species) { { species.value = 0 } }
    TextButton(onClick = setClear, enabled = !busy.value) { clearLabel() }
    for (f in fish) {
        val label = f.optString("localized_name_ru")
        // The id is read only when the button is clicked.
        val setActive = remember(species, f) { { species.value = f.getInt("id") } }
        TextButton(onClick = setActive, enabled = !busy.value) {
            // The tick marks the entry whose id is the chosen species.
            val checkPrefix = if (species.value == f.optInt("id")) "✓ " else ""
            Text(checkPrefix + label)
        }
    }
}

/** Label of the button that clears the chosen species. */
internal val ClearSpeciesLabel: @Composable RowScope.() -> Unit = { Text("Сбросить вид") }
