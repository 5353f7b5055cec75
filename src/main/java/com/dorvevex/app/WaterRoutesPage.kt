/*
 * Renders the on-water page as Compose content: tab buttons for tracks, routes and offline maps, a
 * sync trigger, one recovery card per pending candidate, a control card for the active trip, and
 * then the section for the chosen tab. The class holds no state of its own. Every click writes to
 * the MutableState holders passed in, and the caller recomposes from them. Each action that needs
 * location first checks ACCESS_FINE_LOCATION. Without it, the tap only launches the permission
 * request, so the user must tap again after granting. Longer work runs in the given
 * CoroutineScope, with busyState and noticeState set around it.
 */
package com.dorvevex.app

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Every constructor argument comes from the caller and is kept as is. Reading a State's value
 * inside invoke makes the page recompose when that holder changes.
 */
internal class WaterRoutesPage(
    private val app: FishingApplication, private val session: Session,
    private val active: WaterTrip?, private val iceMode: Boolean,
    private val context: Context,
    private val scope: CoroutineScope, private val onMap: () -> Unit,
    private val permission: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val repo: JournalRepository,
    private val tabState: MutableState<String>, private val recordState: MutableState<Boolean>,
    private val syncNoticeState: State<String?>,
    private val recoveryRowsState: State<List<CacheEntry>>,
    private val recoveryDocumentsState: State<List<CacheEntry>>,
    private val recoveryPendingState: State<String?>,
    private val busyState: MutableState<Boolean>,
    private val noticeState: MutableState<String?>,
    private val goalsState: MutableState<List<JSONObject>>,
    private val automaticStartState: MutableState<Boolean>,
    private val finishState: MutableState<Boolean>,
    private val tripsState: State<List<WaterTrip>>,
    private val export: ManagedActivityResultLauncher<String, Uri?>,
    private val deletionState: MutableState<Pair<String, String>?>,
    private val editingState: MutableState<Boolean>,
    private val priorRouteState: MutableState<CacheEntry?>,
    private val nameState: MutableState<String>,
    private val pointsState: State<List<CacheEntry>>,
    private val savedState: State<List<CacheEntry>>
) {
    /**
     * Emits the page's children in a fixed order. Which of the three tab sections appears depends
     * only on tabState's value matching one label exactly.
     */
    @Composable operator fun invoke(columnScope: ColumnScope) {
        ExperienceHeading("На воде", "Маршруты", "Ваши пути, планы и сохранённые карты.")
        Row {
            // Each label is also the value stored in tabState, so the tab checks further down must
            // use these same strings.
            listOf("Треки", "Маршруты", "Офлайн-карты").forEach { item ->
                TextButton(onClick = { tabState.value = item }) {
                    Text(item)
                }
            }
        }
        Text(
            "Приватно · доступно офлайн. Завершённые треки и маршруты синхронизируются с аккаунтом.",
            style = MaterialTheme.typography.bodySmall
        )
        // Passes the session owner to app.schedule and returns at once. Nothing here waits for it
        // or touches busyState, so any feedback can only arrive through syncNoticeState.
        TextButton(onClick = { app.schedule(session.owner) }) {
            Text("Синхронизировать")
        }
        // The recording checkbox is shown only when no trip is running. Its value is handed to
        // begin when a new track starts.
        if (active == null) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(checked = recordState.value, onCheckedChange = { recordState.value = it })
                Text("Записывать трек выхода")
            }
        }
        syncNoticeState.value?.let { notice ->
            Text(notice)
        }
        // Example: a candidate key ending in ":route:abc" gives kind "route" and id "abc". The
        // document lookup then searches for "water-recovery-document:route:abc:route:0".
        recoveryRowsState.value.forEach { candidate ->
            // Candidate keys look like "water-recovery-candidate:<kind>:<id>" (waterCandidateKey).
            val keyParts = candidate.key.removePrefix(WATER_CANDIDATE).split(':')
            // Ids are UUIDs, so they hold no ':' and the key splits into exactly kind and id.
            val candidateKind = keyParts[0]
            val candidateId = keyParts[1]
            // The result is null when no staged document matches. Otherwise the entry's value is
            // parsed as a JSONObject while the page is being composed.
            val document = recoveryDocumentsState.value.firstOrNull {
                // The staged server document is part 0 of its own kind (waterStageKey). If it has
                // not arrived, the card says the record is missing on the server.
                it.key == "water-recovery-document:$candidateKind:$candidateId:$candidateKind:0"
            }?.let { JSONObject(it.value) }
            // The card gets the parsed kind and id along with the shared busy, notice and
            // pending-recovery holders.
            VodoCard(Modifier.fillMaxWidth()) {
                WaterRecoveryCard(
                    candidate, document, scope, repo, candidateKind, candidateId, session, app,
                    recoveryPendingState, busyState, noticeState
                )
            }
        }
        // An empty notice string is hidden just like null, so either value clears the message.
        noticeState.value?.takeIf(String::isNotEmpty)?.let { Text(it) }
        // The header and texts read the active trip directly, while ActiveTripActions receives the
        // same object as trip.
        active?.let { trip ->
            val goalsLeft = JSONObject(active.payload).let {
                // optInt gives 0 when goal_index is missing, and a missing goals array counts as
                // length 0. Example: index 2 with 3 goals leaves goals, index 3 does not, and a
                // payload with no goals never has any left.
                it.optInt("goal_index") < (it.optJSONArray("goals")?.length() ?: 0)
            }
            VodoCard(Modifier.fillMaxWidth()) {
                Text("Запись ${active.startedAtText}", fontWeight = FontWeight.Black, color = FieldHubText)
                // While goals remain, «Дошёл» marks the current one reached. Without goals left the
                // trip can be finished at once.
                Text(
                    if (goalsLeft) {
                        "${active.durationText} · куда-либо идём… Нажмите «Дошёл», когда остановитесь."
                    } else {
                        "${active.durationText} · сохранено на устройстве. Последний этап финишный до удаления."
                    },
                    style = MaterialTheme.typography.bodySmall
                )
                Row {
                    // This button is usable only while goals remain. busyState is true for as long
                    // as advanceGoalTransaction runs, and the notice is set only after it returns.
                    Button(
                        enabled = goalsLeft,
                        onClick = {
                            if (ContextCompat.checkSelfPermission(
                                    context, Manifest.permission.ACCESS_FINE_LOCATION
                                ) != PackageManager.PERMISSION_GRANTED
                            ) permission.launch(
                                arrayOf(
                                    Manifest.permission.ACCESS_FINE_LOCATION,
                                    Manifest.permission.ACCESS_COARSE_LOCATION
                                )
                            ) else scope.launch {
                                busyState.value = true
                                advanceGoalTransaction(repo)
                                noticeState.value = "Цель отмечена."
                                busyState.value = false
                            }
                        }
                    ) { Text("Дошёл") }
                    // With goals left, finishing takes two taps: first «Есть финиш» sets
                    // finishState, then this button is enabled. Without goals it is enabled at
                    // once.
                    Button(
                        enabled = !goalsLeft || finishState.value,
                        onClick = {
                            if (ContextCompat.checkSelfPermission(
                                    context, Manifest.permission.ACCESS_FINE_LOCATION
                                ) != PackageManager.PERMISSION_GRANTED
                            ) permission.launch(
                                arrayOf(
                                    Manifest.permission.ACCESS_FINE_LOCATION,
                                    Manifest.permission.ACCESS_COARSE_LOCATION
                                )
                            ) else scope.launch {
                                busyState.value = true
                                // Also resets finishState, so the next finish again needs the confirming tap.
                                finishTripAndClose(app, session, finishState)
                                noticeState.value = "Выход завершён."
                                busyState.value = false
                            }
                        }
                    ) { Text("Дошли") }
                    // The only effect is setting finishState to true. That relabels this button
                    // and unlocks «Дошли».
                    TextButton(onClick = { finishState.value = true }) {
                        Text(if (finishState.value) "Точно финиш" else "Есть финиш")
                    }
                }
                // Builds the extra trip actions and calls them with this card's scope, so they
                // render inside the same card. They share the same goal, recording, busy, notice
                // and finish holders.
                ActiveTripActions(
                    trip, context, scope, app, session, onMap, permission, repo, goalsState, recordState,
                    automaticStartState, busyState, noticeState, finishState
                )(this)
            }
        }
        // Starting a new track is blocked while busy, in ice mode, or while a trip is already
        // running.
        if (tabState.value == "Треки") {
            val enabled = !busyState.value && !iceMode && active == null
            // goalsState is emptied before the permission check, so a track started here has no
            // goals. The route button, by contrast, fills it with the route's points.
            Button(
                enabled = enabled,
                onClick = {
                    goalsState.value = emptyList()
                    if (ContextCompat.checkSelfPermission(
                            context, Manifest.permission.ACCESS_FINE_LOCATION
                        ) == PackageManager.PERMISSION_GRANTED
                    ) begin(
                        app, session, onMap, goalsState, recordState, automaticStartState,
                        scope, busyState, noticeState
                    )
                    else permission.launch(
                        arrayOf(
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION
                        )
                    )
                }
            ) {
                // The label follows the recording checkbox, which is visible only while no trip is
                // active.
                Text(
                    if (recordState.value) "Начать запись трека выхода"
                    else "Начать трек чистого просмотра"
                )
            }
            // In ice mode the start button stays disabled, and this line says why.
            if (iceMode) Text("Выберите открытую воду в профиле")
            // Each stored trip gets its own card. The shared export launcher, deletionState and
            // notice holders go with it.
            tripsState.value.forEach { trip ->
                VodoCard(Modifier.fillMaxWidth()) {
                    WaterTripCard(trip, scope, repo, onMap, export, busyState, noticeState, deletionState)
                }
            }
        }
        if (tabState.value == "Маршруты") {
            // Opens the editor for a new route. A null priorRouteState marks it as new rather than
            // an edit, and the name and goals start empty.
            Button(onClick = {
                automaticStartState.value = false
                editingState.value = true
                priorRouteState.value = null
                nameState.value = ""
                goalsState.value = emptyList()
            }) { Text("Создать маршрут") }
            // These buttons appear only during an active trip, one per stored point. onMap runs
            // only after repo.routeToGoal has returned inside the block given to perform.
            if (active != null) pointsState.value.forEach { waypoint ->
                val goal = JSONObject(waypoint.value)
                TextButton(onClick = {
                    perform(scope, busyState, noticeState) {
                        repo.routeToGoal(goal)
                        onMap()
                    }
                }) { Text("До: ${goal.optString("name")}") }
            }
            // savedState can hold other kinds of entries, and only keys with the "water-route:"
            // prefix are listed. The rest of the key serves as the route id when deleting.
            savedState.value.filter { it.key.startsWith("water-route:") }.forEach { entry ->
                val route = JSONObject(entry.value)
                VodoCard(Modifier.fillMaxWidth()) {
                    // A route without a "points" array yields an empty list, which still opens
                    // the editor or starts a track with no goals.
                    val markers = route.optJSONArray("points")?.let { array ->
                        (0 until array.length()).map { array.getJSONObject(it) }
                    } ?: emptyList()
                    // optString shows an empty title when the route has no name.
                    Text(route.optString("name"), fontWeight = FontWeight.Black, color = FieldHubText)
                    // Example: three points give two legs, and their distances are summed. One
                    // point or none gives an empty list, so the sum is 0.0.
                    Text(
                        // Straight legs between consecutive points.
                        waterDistanceLabel(markers.zipWithNext { a, b ->
                            waterDistance(a.getDouble("lat"), a.getDouble("lon"), b.getDouble("lat"), b.getDouble("lon"))
                        }.sum()),
                        style = MaterialTheme.typography.bodySmall
                    )
                    Row {
                        // The button is hidden in ice mode. goalsState gets the route's points
                        // before the permission check, so they are still set when the user taps
                        // again after granting.
                        if (!iceMode) TextButton(onClick = {
                            goalsState.value = markers
                            if (ContextCompat.checkSelfPermission(
                                    context, Manifest.permission.ACCESS_FINE_LOCATION
                                ) == PackageManager.PERMISSION_GRANTED
                            ) begin(
                                app, session, onMap, goalsState, recordState, automaticStartState,
                                scope, busyState, noticeState
                            )
                            else permission.launch(
                                arrayOf(
                                    Manifest.permission.ACCESS_FINE_LOCATION,
                                    Manifest.permission.ACCESS_COARSE_LOCATION
                                )
                            )
                        }) { Text("Путь по воде") }
                        // The selected entry goes into priorRouteState, unlike «Создать маршрут»,
                        // which clears it. The editor therefore opens with this route's name and
                        // points.
                        TextButton(onClick = {
                            editingState.value = true
                            priorRouteState.value = entry
                            nameState.value = route.optString("name")
                            goalsState.value = markers
                        }) { Text("Изменить") }
                        // Example: the key "water-route:42" becomes the pair ("route", "42").
                        // Nothing is deleted here; the pair is only stored in deletionState.
                        TextButton(onClick = {
                            deletionState.value = "route" to entry.key.removePrefix("water-route:")
                        }) { Text("Удалить") }
                    }
                }
            }
        }
        // The offline maps tab hands over to WaterOfflineSection with the application, session,
        // repository and map callback.
        if (tabState.value == "Офлайн-карты") WaterOfflineSection(app, session, repo, onMap)
    }
}
