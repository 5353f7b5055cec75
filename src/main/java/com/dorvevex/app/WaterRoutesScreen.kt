/*
 * Builds the routes screen. It turns the water and journal DAO flows into lifecycle-aware state
 * and keeps the screen's own state in remember blocks. It then shows either WaterRoutesPage or an
 * inline route editor, and above both a delete dialog whenever a kind and id are pending. Every
 * action goes through perform, which sets busy for as long as its coroutine runs and turns a
 * failure into the notice text. begin is the one path that starts a trip. The page calls it
 * directly, and the location permission callback calls it once access is granted.
 */
package com.dorvevex.app

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * The routes destination: WaterRoutesPage (trips, routes, offline maps) with the route editor and the
 * delete confirmation that the page opens through editingState and deletionState.
 */
@Composable
internal fun WaterRoutesScreen(
    app: FishingApplication,
    session: Session,
    repository: JournalRepository,
    iceMode: Boolean,
    onOpenMap: () -> Unit,
) {
    // The context is captured here because the GPX export callback below needs it.
    val context = LocalContext.current
    // perform launches its coroutines in this scope, so its work is cancelled when the screen
    // leaves composition. The rethrown CancellationException and the finally block in perform
    // still reset busy in that case.
    val scope = rememberCoroutineScope()
    val dao = repository.dao
    val water = repository.db.water()
    // remember(repository) keeps one flow across recompositions and builds a new one only when a
    // different repository is passed. The null start value means no active trip until the first
    // emission.
    val active = remember(repository) { water.observeActive() }.collectAsStateWithLifecycle(null)
    val trips = remember(repository) { water.observeTrips() }.collectAsStateWithLifecycle(emptyList())
    val saved = remember(repository) { dao.observeWaterLibrary() }.collectAsStateWithLifecycle(emptyList())
    val points = remember(repository) { dao.observeWaypoints() }.collectAsStateWithLifecycle(emptyList())
    val recoveryRows = remember(repository) { dao.observeWaterRecovery() }.collectAsStateWithLifecycle(emptyList())
    val recoveryDocuments = remember(repository) { dao.observeWaterRecoveryDocuments() }.collectAsStateWithLifecycle(emptyList())
    // WaterRoutesPage gets this as State and can check it for null. Like WaterRecoveryCard, it
    // then holds its recovery buttons off while the cache entry exists.
    val recoveryPending = remember(repository) { dao.observeCache(WATER_RECOVERY) }.collectAsStateWithLifecycle(null)
    val syncNotice = remember(repository) { dao.observeCache("water-sync-notice") }.collectAsStateWithLifecycle(null)
    val tab = remember { mutableStateOf("Треки") }
    // Defaults to true. begin reads it at the moment of the call and passes it on to
    // beginWaterTrip.
    val record = remember { mutableStateOf(true) }
    val busy = remember { mutableStateOf(false) }
    val notice = remember { mutableStateOf<String?>(null) }
    val goals = remember { mutableStateOf(emptyList<JSONObject>()) }
    val automaticStart = remember { mutableStateOf(false) }
    val finish = remember { mutableStateOf(false) }
    // Holds the kind ("trip" or a route kind) and the id. Any non-null value opens the dialog at
    // the bottom of this screen.
    val deletion = remember { mutableStateOf<Pair<String, String>?>(null) }
    val editing = remember { mutableStateOf(false) }
    // Null means the editor creates a new route, and the editor's title follows from that.
    val priorRoute = remember { mutableStateOf<CacheEntry?>(null) }
    val name = remember { mutableStateOf("") }
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { granted ->
        // Goals and flags were set before the request, so a start that waited for access goes on
        // as it would have. A request made during a trip starts nothing.
        if (granted[Manifest.permission.ACCESS_FINE_LOCATION] == true && active.value == null) {
            begin(app, session, onOpenMap, goals, record, automaticStart, scope, busy, notice)
        }
    }
    // WaterTripCard stores the trip id under "water-export-id" before the picker opens.
    val export = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/gpx+xml")) { uri ->
        if (uri != null) perform(scope, busy, notice) {
            // Runs only when the picker returns a document. If the picker is dismissed, uri is
            // null and nothing is launched. The success notice is set only after the export
            // returns; a throw goes through perform to the notice instead.
            exportWaterTripGpx(repository, context, uri)
            notice.value = "GPX сохранён."
        }
    }
    // The whole screen, page or editor, scrolls as one column.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // WaterRoutesPage returns a content block that is invoked with this ColumnScope. The
        // editing flag swaps that block for the editor. name, goals and priorRoute live at this
        // level, so they persist across the switch.
        if (!editing.value) WaterRoutesPage(
            app, session, active.value, iceMode, context, scope, onOpenMap, permission, repository, tab, record,
            syncNotice, recoveryRows, recoveryDocuments, recoveryPending, busy, notice, goals, automaticStart,
            finish, trips, export, deletion, editing, priorRoute, name, points, saved,
        )(this) else VodoCard(Modifier.fillMaxWidth()) {
            Text(
                if (priorRoute.value == null) "Новый маршрут" else "Изменить маршрут",
                fontWeight = FontWeight.Black, color = FieldHubText,
            )
            // The name is cut to 120 characters on every edit, so pasting 150 characters keeps the
            // first 120.
            OutlinedTextField(
                name.value, { name.value = it.take(120) }, label = { Text("Название маршрута") },
                modifier = Modifier.fillMaxWidth(),
            )
            // Goals keep their order; a tap removes one.
            goals.value.forEachIndexed { index, goal ->
                TextButton(onClick = { goals.value = goals.value.filterIndexed { other, _ -> other != index } }) {
                    // Numbering is one-based: the first goal shows as "1. ".
                    Text("${index + 1}. ")
                    with(GoalNameLabel(goal)) { Content() }
                    Text(" · убрать")
                }
            }
            Row { with(WaypointCountText(points)) { invoke() } }
            // Each saved waypoint becomes an add button. Tapping one appends its goal, and
            // duplicates are allowed: tapping the same point twice gives two goals.
            points.value.forEach { entry ->
                val goal = waypointGoal(JSONObject(entry.value))
                TextButton(onClick = { goals.value = goals.value + goal }) {
                    Text("+ ")
                    with(GoalNameLabel(goal)) { Content() }
                }
            }
            // The notice state is shared with the page, so a message set there is still shown
            // after switching to the editor. An empty string shows nothing.
            notice.value?.takeIf(String::isNotEmpty)?.let { Text(it) }
            Row {
                SaveRouteButton(scope, repository, session, app, name, goals, priorRoute, editing, busy, notice).Content()
                // Cancel only hides the editor. It resets neither name, goals nor priorRoute here.
                TextButton(onClick = { editing.value = false }) { Text("Отмена") }
            }
        }
    }
    // The dialog is drawn outside the scrolling column. Only the kind is read here, for the title;
    // DeleteRecordButton gets the whole deletion state.
    deletion.value?.let { (kind, _) ->
        AlertDialog(
            onDismissRequest = { deletion.value = null },
            title = { Text(if (kind == "trip") "Удалить трек?" else "Удалить маршрут?") },
            text = { Text("Запись удалится с устройства, а при синхронизации и из аккаунта.") },
            confirmButton = { DeleteRecordButton(scope, repository, app, session, deletion, busy, notice).Content() },
            dismissButton = { TextButton(onClick = { deletion.value = null }) { Text("Отмена") } },
        )
    }
}

// One screen action at a time: busy disables the buttons while it runs, and a failure becomes the notice.
internal fun perform(scope: CoroutineScope, busy: MutableState<Boolean>, notice: MutableState<String?>, block: suspend () -> Unit) {
    // busy is set before launch, so the buttons disable on the recomposition that follows the tap,
    // even before the coroutine starts.
    busy.value = true
    scope.launch {
        try {
            block()
        } catch (error: CancellationException) {
            // Cancellation is rethrown, so leaving the screen never shows up as an error notice.
            throw error
        } catch (error: Exception) {
            // errorText turns the exception into the text shown to the user.
            notice.value = errorText(error)
        } finally {
            // Runs on success, failure and cancellation alike, so busy never stays stuck at true.
            busy.value = false
        }
    }
}

// Starts a trip (or, with one active, replaces its automatic route) through beginWaterTrip, then opens the map.
internal fun begin(
    app: FishingApplication, session: Session, onMap: () -> Unit, goals: MutableState<List<JSONObject>>,
    record: MutableState<Boolean>, automaticStart: MutableState<Boolean>, scope: CoroutineScope,
    busy: MutableState<Boolean>, notice: MutableState<String?>,
) = perform(scope, busy, notice) {
    // goals is copied into a JSONArray at call time, and record and automaticStart are read as
    // they are now.
    beginWaterTrip(app, session, JSONArray(goals.value), record.value, automaticStart.value)
    // The map opens only if beginWaterTrip returned without throwing. On failure the user stays on
    // this screen and sees the notice.
    onMap()
}
