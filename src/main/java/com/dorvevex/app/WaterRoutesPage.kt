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

private class WaterRoutesPage(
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
    private val recoveryPendingState: State<String>,
    private val busyState: MutableState<Boolean>,
    private val noticeState: MutableState<String>,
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
    @Composable operator fun invoke(columnScope: ColumnScope) {
        ExperienceHeading("На воде", "Маршруты", "Ваши пути, планы и сохранённые карты.")
        Row {
            // These labels are also the values tabState is compared against below, so renaming one
            // here means renaming the matching check too.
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
        TextButton(onClick = { app.schedule(session.owner) }) {
            Text("Синхронизировать")
        }
        if (active == null) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(checked = recordState.value, onCheckedChange = { recordState.value = it })
                Text("Записывать трек выхода")
            }
        }
        syncNoticeState.value?.let { notice ->
            Text(notice)
        }
        recoveryRowsState.value.forEach { candidate ->
            // Candidate keys look like "water-recovery-candidate:<routeId>:<tripId>".
            val key = candidate.key.removePrefix("water-recovery-candidate:").split(':')
            // The route and trip ids must not contain ':'. Otherwise the segments shift, and a key
            // with fewer than two segments makes key[1] throw.
            val candidateRouteId = key[0]
            val candidateTripId = key[1]
            val document = recoveryDocumentsState.value.firstOrNull {
                // Only the document with index 0 is looked up. For route "r1" and trip "t9" the
                // key is "water-recovery-document:r1:t9:r1:0". If there is no match, the card
                // shows no name.
                it.key == "water-recovery-document:$candidateRouteId:$candidateTripId:$candidateRouteId:0"
            }?.let { JSONObject(it.value) }
            VodoCard(Modifier.fillMaxWidth()) {
                Text("Недосохранённый трек", fontWeight = FontWeight.Black, color = FieldHubText)
                document?.let {
                    Text(
                        it.optString("name", "Восстановленный маршрут"),
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                Text(
                    "Мы сохранили точки, но построитель не завершил документ. Попробуйте ещё раз.",
                    color = FieldHubMuted, style = MaterialTheme.typography.bodySmall
                )
                Row {
                    Button(
                        enabled = !busyState.value && recoveryPendingState.value != candidateTripId,
                        onClick = {
                            scope.launch {
                                busyState.value = true
                                val text = repo.retryTripRecovery(
                                    app, session, candidateRouteId, candidateTripId
                                )
                                // Only "synced" and "pending" count as success. Any other result
                                // shows the failure text.
                                noticeState.value = when (text) {
                                    "synced" -> "Маршрут восстановлен и синхронизирован."
                                    "pending" -> "Маршрут ожидает отправку в аккаунт."
                                    else -> "Не удалось восстановить маршрут. Точки остаются на устройстве."
                                }
                                busyState.value = false
                            }
                        }
                    ) { Text("Повторить") }
                    TextButton(onClick = {
                        scope.launch {
                            repo.discardTripRecovery(candidateRouteId, candidateTripId)
                            noticeState.value = "Недосохранённые точки удалены."
                        }
                    }) { Text("Отменить черновик") }
                }
            }
        }
        // An empty notice renders nothing.
        noticeState.value.takeIf(String::isNotEmpty)?.let { Text(it) }
        active?.let { trip ->
            val tripRouteId = active.routeId
            VodoCard(Modifier.fillMaxWidth()) {
                Text("Запись ${active.startedAtText}", fontWeight = FontWeight.Black, color = FieldHubText)
                // A routeId with no ':' marks a trip still under way. One with more segments marks
                // a stage already saved on the device.
                Text(
                    if (tripRouteId.split(':').size == 1) {
                        "${active.durationText} · куда-либо идём… Нажмите «Дошёл», когда остановитесь."
                    } else {
                        "${active.durationText} · сохранено на устройстве. Последний этап финишный до удаления."
                    },
                    style = MaterialTheme.typography.bodySmall
                )
                Row {
                    Button(
                        enabled = tripRouteId.split(':').size == 1,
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
                                noticeState.value = app.appendTripCurrentFix(
                                    trip.routeId.split(':').first(), trip.routeId, trip.tripId
                                ).asRouteText()
                                busyState.value = false
                            }
                        }
                    ) { Text("Дошёл") }
                    Button(
                        enabled = tripRouteId.split(':').size > 1 || finishState.value,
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
                                noticeState.value = app.finishTripAtCurrentFix(
                                    trip.routeId.split(':').first(), trip.routeId, trip.tripId
                                ).asRouteText()
                                // Reset so the next finish again needs the confirming tap.
                                finishState.value = false
                                busyState.value = false
                            }
                        }
                    ) { Text("Дошли") }
                    TextButton(onClick = { finishState.value = true }) {
                        Text(if (finishState.value) "Точно финиш" else "Есть финиш")
                    }
                }
            }
        }
        if (tabState.value == "Треки") {
            // A new track cannot start during another operation, in ice mode, or while a trip is
            // already active.
            val enabled = !busyState.value && !iceMode && active == null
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
                Text(
                    if (recordState.value) "Начать запись трека выхода"
                    else "Начать трек чистого просмотра"
                )
            }
            if (iceMode) Text("Выберите открытую воду в профиле")
            tripsState.value.forEach { trip ->
                VodoCard(Modifier.fillMaxWidth()) {
                    Text("Запись ${trip.startedAtText}", fontWeight = FontWeight.Black,
                        color = FieldHubText
                    )
                    Text(
                        "${trip.totalDistanceMeters / 1000.0} км · ${trip.totalDurationSeconds / 60} мин",
                        style = MaterialTheme.typography.bodySmall
                    )
                    Row {
                        TextButton(onClick = onMap) { Text("На карте") }
                        TextButton(onClick = {
                            export.launch("${trip.tripId}.gpx")
                        }) { Text("Экспортировать GPX") }
                        TextButton(onClick = {
                            deletionState.value = trip.routeId to "точки трека и черновик"
                        }) { Text("Удалить трек") }
                    }
                }
            }
        }
        if (tabState.value == "Маршруты") {
            // Creating resets the editor: no prior entry, an empty name, no goals and no automatic
            // start. This keeps a previous edit from leaking into a new route.
            Button(onClick = {
                automaticStartState.value = false
                editingState.value = true
                priorRouteState.value = null
                nameState.value = ""
                goalsState.value = emptyList()
            }) { Text("Создать маршрут") }
            // Shortcuts to saved points appear only while a trip is active, because routing to a
            // goal targets the current trip.
            if (active != null) pointsState.value.forEach { reservoir ->
                val goal = JSONObject(reservoir.value)
                TextButton(onClick = {
                    perform(scope, busyState, noticeState) {
                        repo.routeToGoal(goal)
                        onMap()
                    }
                }) { Text("До: ${goal.optString("name")}") }
            }
            // Only entries keyed "water-route:" are routes. Anything else in savedState is skipped
            // here.
            savedState.value.filter { it.key.startsWith("water-route:") }.forEach { entry ->
                val route = JSONObject(entry.value)
                VodoCard(Modifier.fillMaxWidth()) {
                    // A route without a "markers" array yields an empty list, which still opens
                    // the editor or starts a track with no goals.
                    val markers = route.optJSONArray("markers")?.let { array ->
                        (0 until array.length()).map { array.getJSONObject(it) }
                    } ?: emptyList()
                    Text(route.optString("name"), fontWeight = FontWeight.Black, color = FieldHubText)
                    Text(
                        "${route.optDouble("totalDistance", route.optDouble("straightDistanceMeters", 0.0))} м",
                        style = MaterialTheme.typography.bodySmall
                    )
                    Row {
                        // Following a route over water is hidden in ice mode.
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
                        TextButton(onClick = {
                            editingState.value = true
                            priorRouteState.value = entry
                            nameState.value = route.optString("name")
                            goalsState.value = markers
                        }) { Text("Изменить") }
                        TextButton(onClick = {
                            deletionState.value = entry.key to route.optString("name")
                        }) { Text("Удалить") }
                    }
                }
            }
        }
        if (tabState.value == "Офлайн-карты") WaterOfflineSection(app, session, repo, onMap)
    }
}
