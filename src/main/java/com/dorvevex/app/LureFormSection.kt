/*
 * Renders the lure part of a form inside a column, using state holders owned by the caller: a
 * picker bound to the lure id and fed by lureJson, a name field with tappable suggestions from
 * lureNames, and an inch picker for the size. Each control writes straight into its MutableState,
 * so the caller keeps the values.
 */
package com.dorvevex.app

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.SuggestionChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun ColumnScope.LureFormSection(
    lure: MutableState<Int>,
    lureName: MutableState<String>,
    lureNames: List<String>,
    lureSize: MutableState<String>,
    lureJson: State<String?>,
) {
    ReferencePicker("Тип приманки", lureJson.value, lure.value, "name_ru", true) { lure.value = it }
    Field("Название приманки", lureName.value, { lureName.value = it })
    // Picks up to six names containing the trimmed input, ignoring case, and drops an exact match.
    // For example, "spin" shows "Spinner", and "Spinner" hides itself. Empty input matches every
    // name.
    val suggestions = lureNames
        .filter { it.contains(lureName.value.trim(), ignoreCase = true) && it != lureName.value }
        .take(6)
    // The chip row is left out entirely when nothing matches.
    if (suggestions.isNotEmpty()) {
        Row(
            modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Tapping a chip sets the name, so that chip drops out on the next recomposition.
            suggestions.forEach { name ->
                SuggestionChip(onClick = { lureName.value = name }, label = { Text(name) })
            }
        }
    }
    InchPicker(lureSize.value, { lureSize.value = it })
}
