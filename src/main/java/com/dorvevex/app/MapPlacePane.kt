/*
 * A Compose pane lets the user pick a point kind from a card grid, optionally narrowed by group
 * chips, enter a hole name, and save the current map point. All of its state comes from the caller
 * as MutableState values. The chips write kindGroup, the cards write kind, and the text field
 * writes holeName. The save button reads mapPoint, sets saving and launches saveHolePoint in the
 * given scope, and notice shows any message text.
 */
package com.dorvevex.app

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The pane keeps no state of its own, so every choice the user makes lasts exactly as long as the
 * caller holds these MutableState objects.
 */
@Composable
internal fun ColumnScope.MapPlacePane(
    scope: CoroutineScope, repository: JournalRepository, session: Session, application: FishingApplication,
    feedback: HapticFeedback, kindGroup: MutableState<String>, kind: MutableState<Int>,
    holeName: MutableState<String>, notice: MutableState<String>, saving: MutableState<Boolean>,
    mapPoint: MutableState<Pair<Double, Double>?>, showPoints: MutableState<Boolean>,
    showHole: MutableState<Boolean>
) {
    // The scroll lets the grid, field and button stay reachable on short screens, and imePadding
    // keeps them reachable while the keyboard is open.
    Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).imePadding().padding(24.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        Text("Поставить точку", style = MaterialTheme.typography.headlineSmall)
        // The chips are "Все" followed by each distinct group in pointTypes order, so groups [A,
        // A, B] give the chips Все, A, B. "Все" is also the show-all value checked in the filter
        // below, so both places must use the same text.
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp)) { (listOf("Все") + pointTypes.map { it.group }.distinct()).forEach { group -> FilterChip(selected = kindGroup.value == group, onClick = { kindGroup.value = group }, label = { Text(group) }) } }
        // Filtering keeps the original indices, so kind always holds a position in the full
        // pointTypes list. For example, seven matching types are chunked into rows of 3, 3 and 1.
        pointTypes.indices.filter { kindGroup.value == "Все" || pointTypes[it].group == kindGroup.value }.chunked(3).forEach { row ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The selection stays set even when a group filter hides its card.
                row.forEach { index -> val type = pointTypes[index]; Card(onClick = { kind.value = index }, colors = CardDefaults.cardColors(containerColor = if (kind.value == index) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceVariant), modifier = Modifier.weight(1f)) { PointCardContent(index, type)(this) } }
                // Pad the last row so the cards keep equal widths.
                repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
            }
        }
        // An edit that would push the name past 120 characters is dropped whole, so an over-long
        // paste leaves the old text unchanged instead of truncating it.
        OutlinedTextField(holeName.value, { if (it.length <= 120) holeName.value = it }, label = { Text("Название лунки") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        Text("Координаты центра карты сохраняются приватно.", style = MaterialTheme.typography.bodySmall)
        // An empty notice hides the line entirely.
        if (notice.value.isNotEmpty()) Text(notice.value, style = MaterialTheme.typography.bodySmall)
        // Saving requires a map point and a non-blank name, and the saving flag disables the
        // button so one tap saves once. saveHolePoint trims the name, prefixes the kind, queues
        // the sync and closes the pane; a failed save keeps it open with the reason.
        Button(onClick = { val point = mapPoint.value ?: return@Button; saving.value = true; scope.launch { saveHolePoint(repository, session, point, application, feedback, kind, holeName, showPoints, showHole, notice, saving) } }, enabled = !saving.value && holeName.value.isNotBlank() && mapPoint.value != null, modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp)) { if (saving.value) CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp) else Text("Сохранить точку") }
    }
}
