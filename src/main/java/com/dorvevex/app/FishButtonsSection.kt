/*
 * Renders a species picker: a clear button that empties species, then one button per fish entry
 * that stores that entry's id. Every button is disabled while busy is true.
 */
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
    species: MutableState<String>,
    fish: List<JSONObject>,
    busy: MutableState<Boolean>
) {
    // Remember keyed on the state object keeps the same click lambda across recompositions unless
    // species itself is replaced.
    val setClear = remember(species) { { species.value = "" } }
    TextButton(onClick = setClear, enabled = !busy.value) { ClearSpeciesLabel() }
    for (fishEntry in fish) {
        val label = fishEntry.optString("localized_name_ru")
        // The id is read only when the button is clicked.
        val setActive = remember(species, fishEntry) { { species.value = fishEntry.getInt("id").toString() } }
        TextButton(onClick = setActive, enabled = !busy.value) {
            // optString reads the id as text, so it matches the string stored on click; e.g. id 7
            // matches "7".
            val checkPrefix = if (species.value == fishEntry.optString("id")) "✓ " else ""
            Text(checkPrefix + label)
        }
    }
}

/** Label of the button that clears the chosen species. */
internal val ClearSpeciesLabel: @Composable RowScope.() -> Unit = { Text("Сбросить вид") }
