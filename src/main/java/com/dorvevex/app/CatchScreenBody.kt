/*
 * Builds the catch form from a fixed series of titled sections, each reading and writing
 * MutableStates that the caller owns, so edits survive recomposition of this body. Fish data, lure
 * data and the waypoint list are wrapped once with rememberUpdatedState, so the section helpers
 * and the hole menu always read the newest values passed in. The GPS button and the save button
 * are the only places that start work in the given scope. Save sets the busy flag and clears the
 * message before the coroutine starts.
 */
package com.dorvevex.app

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * The catch form: every section edits CatchScreen's own states, and the save button hands them to
 * saveCatch in the screen's scope.
 */
@Composable
internal fun ColumnScope.CatchScreenBody(
    editing: LocalCatch?,
    previousLures: List<String>,
    waypoints: List<CacheEntry>,
    fishData: String?,
    lureData: String?,
    waypointPicker: MutableState<Boolean>,
    saving: MutableState<Boolean>,
    message: MutableState<String>,
    latitude: MutableState<String>,
    longitude: MutableState<String>,
    weight: MutableState<String>,
    note: MutableState<String>,
    caughtAt: MutableState<String>,
    timezone: MutableState<String>,
    fish: MutableState<Int>,
    lure: MutableState<Int>,
    lureName: MutableState<String>,
    length: MutableState<String>,
    lureSize: MutableState<String>,
    depth: MutableState<String>,
    temperature: MutableState<String>,
    sonarPoint: MutableState<String>,
    accuracy: MutableState<Double?>,
    readOnly: Boolean,
    version: Int,
    feedback: HapticFeedback,
    onSaved: () -> Unit,
    session: Session,
    repository: JournalRepository,
    payload: JSONObject,
    scope: CoroutineScope,
    context: Context,
    access: DeviceAccess,
    leaveDialog: MutableState<Boolean>,
) {
    // Ice mode is read from the profile here: it only marks a new catch as ice fishing, and never
    // makes the form read-only. The hole picker follows the collected value; a save reads the
    // stored mode itself, since the collected one starts as false.
    val app = context.applicationContext as FishingApplication
    // Keyed on the owner, so the same flow is kept across recompositions, and a new one is fetched
    // only when the signed-in owner changes.
    val fishingMode = remember(session.owner) { app.sessions.fishingMode(session.owner) }
    val iceMode by fishingMode.collectAsStateWithLifecycle(false)
    // The State object stays the same while its value follows each new argument, so a section
    // built earlier still reads the current fish data.
    val fishJson = rememberUpdatedState(fishData)
    val lureJson = rememberUpdatedState(lureData)
    val waypointList = rememberUpdatedState(waypoints)
    // The title depends only on whether an existing catch was passed in.
    SectionTitle(if (editing == null) "Новый улов" else "Изменить улов")
    FormSection("Рыба и время") {
        with(CatchScreenFishAndTimeSection(fish, caughtAt, timezone, context, fishJson)) { invoke() }
    }
    FormSection("Вес и длина") {
        with(CatchScreenWeightAndLengthSection(weight, length)) { invoke() }
    }
    FormSection("Место") {
        Field("Широта", latitude.value, { latitude.value = it }, decimal = true)
        Field("Долгота", longitude.value, { longitude.value = it }, decimal = true)
        // Only locate and saveCatch take the accuracy state; no field shows it, so it carries the
        // GPS result through to the save.
        OutlinedButton(onClick = { locate(scope, access, context, message, latitude, longitude, accuracy) }) {
            Text("Определить по GPS")
        }
        // Only ice holes can be picked, so the picker is drawn in ice mode when there is one.
        if (iceMode && waypoints.any { JSONObject(it.value).optString("name").startsWith("Лунка: ") }) Box {
            // The shared flag opens the menu; the menu helper gets the same flag, so a pick can
            // close it as well as a dismiss.
            OutlinedButton(onClick = { waypointPicker.value = true }) {
                with(CatchScreenSonarPointLabel(sonarPoint)) { invoke() }
            }
            DropdownMenu(expanded = waypointPicker.value, onDismissRequest = { waypointPicker.value = false }) {
                with(CatchScreenSonarPointMenu(waypointList, sonarPoint, waypointPicker)) { invoke() }
            }
        }
    }
    // Lure data goes in as the remembered State rather than as a plain string, like the fish and
    // waypoint data.
    FormSection("Приманка") { LureFormSection(lure, lureName, previousLures, lureSize, lureJson) }
    FormSection("Условия") {
        Field("Глубина улова, м (необязательно)", depth.value, { depth.value = it }, decimal = true)
        Field("Температура воды, °C (необязательно)", temperature.value, { temperature.value = it }, decimal = true)
    }
    FormSection("Заметка") { NoteFormSection(note) }
    // Save clears the message before it starts, so only text set during this save attempt shows
    // here.
    if (message.value.isNotBlank()) Text(message.value)
    Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(8.dp), Alignment.CenterVertically) {
        // Cancel asks before leaving, as Back does.
        CatchScreenCancelButton(onCancel = { leaveDialog.value = true })()
        // In read-only mode no save button is drawn, so Cancel is the only action left.
        if (!readOnly) Button(
            onClick = {
                // saveCatch clears saving on every exit.
                saving.value = true
                message.value = ""
                scope.launch {
                    // The arguments are positional, and many share the MutableState<String> type,
                    // so their order must match saveCatch's parameters; a swap would still compile
                    // and would write into the wrong fields.
                    saveCatch(
                        editing, context, payload, session, fishingMode.first(), repository, version, feedback, onSaved,
                        caughtAt, timezone, latitude, longitude, weight, fish, note, lure, lureName,
                        sonarPoint, accuracy, length, lureSize, depth, temperature, message, saving,
                    )
                }
            },
            enabled = !saving.value,
        ) { SaveButtonLabel(busy = saving) }
    }
}
