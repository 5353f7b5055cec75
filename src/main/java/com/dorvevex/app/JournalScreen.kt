/*
 * Builds the catch journal list: each catch payload is parsed as JSON and kept only if its fishing
 * method matches the ice-fishing mode and it passes the species, last-30-days and text filters.
 * The kept catches are then sorted heaviest or newest first. Search text and filter choices live
 * in saveable state here and reach FilterPanel as values plus setter lambdas, so the panel never
 * holds them itself. The species JSON feeds both the name lookup used by search and the panel's
 * picker, while per-entry callbacks pass through to each entry unchanged.
 */
package com.dorvevex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONArray
import org.json.JSONObject
import java.time.Instant

@Composable fun JournalScreen(
    catches: List<LocalCatch>,
    speciesJson: String?,
    isIceFishing: Boolean,
    pendingState: (String) -> String?,
    canEdit: (LocalCatch) -> Boolean,
    canDelete: (LocalCatch) -> Boolean,
    edit: (String) -> Unit,
    delete: (String) -> Unit,
    resolve: (String, Boolean) -> Unit,
    waypointConflicts: List<Pair<CacheEntry, String?>> = emptyList(),
    recoveryPending: Boolean = false,
    pendingCode: (String) -> String? = NoPendingCode
) {
    // The whole state object goes to JournalSearchItem so it can write to it, while query reads it
    // here for filtering and for choosing the empty message.
    val search = rememberSaveable { mutableStateOf("") }
    val query by search
    val filtersOpenState = rememberSaveable { mutableStateOf(false) }
    var filtersOpen by filtersOpenState
    // 0 means no species filter, and the payload check treats it as a wildcard.
    var speciesId by rememberSaveable { mutableIntStateOf(0) }
    var lastMonth by rememberSaveable { mutableStateOf(false) }
    var byWeight by rememberSaveable { mutableStateOf(false) }

    val speciesArray = if (speciesJson != null) JSONArray(speciesJson) else JSONArray()
    // Maps species id to localized name, so search can match a catch by its species name rather
    // than its numeric id.
    val names = (0 until speciesArray.length()).associate { index -> val item = speciesArray.getJSONObject(index); item.optInt("id") to item.optString("localized_name_ru") }

    // Each catch is paired with its parsed payload, so filtering, sorting and rendering share one
    // parse per recomposition. The method check keeps a catch only when its equality with the
    // fixed method string matches isIceFishing. The month check drops any catch whose caught_at
    // fails Instant.parse, using a cutoff of now minus 2,592,000 seconds (30 × 24 × 60 × 60).
    // Search joins species name, point name and note with spaces, so a query can span two fields.
    // Date order compares caught_at as strings.
    val filtered = catches
        .map { it to JSONObject(it.payload) }
        .filter { (_, payload) ->
            (payload.optString("fishing_method") == "\u041f\u043e\u0434\u043b\u0451\u0434\u043d\u0430\u044f \u043b\u043e\u0432\u043b\u044f") == isIceFishing &&
                (speciesId == 0 || payload.optInt("fish_species_id") == speciesId) &&
                (!lastMonth || runCatching { Instant.parse(payload.optString("caught_at")).isAfter(Instant.now().minusSeconds(30 * 24 * 60 * 60)) }.getOrDefault(false)) &&
                "${names[payload.optInt("fish_species_id")]} ${payload.optString("sonar_point_name")} ${payload.optString("note")}".contains(query, ignoreCase = true)
        }
        .sortedWith(if (byWeight) compareByDescending { it.second.optInt("weight_g") } else compareByDescending { it.second.optString("caught_at") })

    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
        LazyColumn(Modifier.widthIn(max = 900.dp).fillMaxSize(), contentPadding = PaddingValues(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // Added only when conflicts exist, so it appears above the header.
            if (waypointConflicts.isNotEmpty()) item { WaypointConflictsItem(recoveryPending, waypointConflicts, resolve)(this) }
            item { JournalHeaderItem(isIceFishing, catches)(this) }
            item { JournalSearchItem(search)(this) }
            item { FilterPanel(filtersOpenState, speciesJson, speciesId, lastMonth, byWeight, { filtersOpen = it }, { speciesId = it }, { lastMonth = it }, { byWeight = it }) }
            // The message separates having no catches from filters hiding them, and byWeight is
            // not checked because it only reorders.
            if (filtered.isEmpty()) item {
                if (query.isBlank() && speciesId == 0 && !lastMonth) ExperienceEmpty("Уловов пока нет", "Сохранённый улов сразу появится здесь.")
                else ExperienceEmpty("Ничего не найдено", "Измените поиск или сбросьте фильтры.")
            }
            // Keying by catch id keeps each row's saved state with its catch when sorting or
            // filtering moves it.
            items(filtered, key = { it.first.id }) { (entry, payload) ->
                // The expanded state lives here, so it survives the card leaving the screen.
                val expanded = rememberSaveable(entry.id) { mutableStateOf(false) }
                VodoCard(Modifier.fillMaxWidth()) {
                    // The species id is read from the payload again and passed with the names map,
                    // and pending state is looked up by entry id.
                    JournalEntryContent(payload, pendingState(entry.id), pendingCode, entry, recoveryPending, resolve, names, payload.optInt("fish_species_id"), expanded, canEdit, edit, canDelete, delete)
                }
            }
        }
    }
}

/** The filter toggle and, while it is open, the species, period and order choices. */
@Composable
private fun FilterPanel(
    open: MutableState<Boolean>,
    speciesJson: String?,
    speciesId: Int,
    lastMonth: Boolean,
    byWeight: Boolean,
    setOpen: (Boolean) -> Unit,
    setSpecies: (Int) -> Unit,
    setLastMonth: (Boolean) -> Unit,
    setByWeight: (Boolean) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Flips the open state that JournalScreen reads, writing it through setOpen.
        TextButton(onClick = { setOpen(!open.value) }) { JournalFilterButtonContent(open)(this) }
        if (open.value) {
            // "Не выбрано" gives 0, which shows every species.
            ReferencePicker("Вид", speciesJson, speciesId, "localized_name_ru", optional = true, choose = setSpecies)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                FilterChip(lastMonth, { setLastMonth(!lastMonth) }, { Text("За 30 дней") })
                // Each order chip sets byWeight to a fixed value, so the two stay exclusive and
                // tapping the selected one changes nothing.
                FilterChip(!byWeight, { setByWeight(false) }, { Text("По дате") })
                FilterChip(byWeight, { setByWeight(true) }, { Text("По весу") })
            }
        }
    }
}
