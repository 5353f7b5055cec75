/*
 * Shows a conditions score and advice for one point, either the map center or a synced waypoint,
 * and lets the user request a new one. The cached entries "entitlements", "recommendation" and
 * "recommendation-point" are observed as flows, so the screen redraws whenever they change. The
 * button runs two backend calls in order: the recommendation first, because the advice request
 * needs its id. Both results are written back to the cache, and that write is what updates the
 * result card below. The saved card is hidden while a request runs or when its fishing mode
 * differs from the current one.
 */
package com.dorvevex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.time.OffsetDateTime
import java.time.ZoneId
import java.util.concurrent.CancellationException
import kotlin.math.abs
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
fun AdviceScreen(app: FishingApplication, session: Session, repo: JournalRepository, selectedLat: Double?, selectedLon: Double?, iceMode: Boolean) {
    val entitlement by repo.dao.observeCache("entitlements").collectAsStateWithLifecycle(null)
    // Entitlement only controls the request button; the saved recommendation below is shown
    // whether or not access is paid.
    val freshAdviceUnlocked = paidAccess(entitlement)
    val recommendationJson by repo.dao.observeCache("recommendation").collectAsStateWithLifecycle(null)
    val recommendationPointJson by repo.dao.observeCache("recommendation-point").collectAsStateWithLifecycle(null)
    val waypoints by repo.dao.observeWaypoints().collectAsStateWithLifecycle(emptyList())
    var selectedWaypointId by remember { mutableStateOf<String?>(null) }
    var sendToExternalAI by remember { mutableStateOf(false) }
    // Every waypoint JSON is parsed again on each recomposition; if the selected id has been
    // deleted, nothing matches and the map center is used.
    val selectedWaypoint = waypoints.map { JSONObject(it.value) }.firstOrNull { it.optString("id") == selectedWaypointId }
    // org.json optDouble returns NaN for a missing key, not null, so the fallback applies only
    // when no waypoint is selected; a NaN then fails the range check on request.
    val latitude = selectedWaypoint?.optDouble("latitude") ?: selectedLat
    val longitude = selectedWaypoint?.optDouble("longitude") ?: selectedLon
    var error by remember { mutableStateOf("") }
    var loading by remember { mutableStateOf(false) }
    var explanationVisible by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    Page {
        ExperienceHeading("Следующий шаг", "Советы", "Условия и ваш опыт. Подсказка с понятной причиной.")
        if (!freshAdviceUnlocked) Text("Новые персональные рекомендации доступны по подписке. Сохранённые советы остаются доступны. Тариф можно выбрать в профиле.")
        Text(if (iceMode) "Подлёдная рыбалка" else "Открытая вода")
        Text(if (selectedLat != null && selectedLon != null) "Место выбрано на карте." else "Выберите место на карте, чтобы оценить условия.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        FormSection("Место для оценки") {
            TextButton(onClick = { selectedWaypointId = null }, enabled = !loading) { Text(if (selectedWaypointId == null) "✓ Центр карты" else "Центр карты") }
            for (row in waypoints) {
                val waypoint = JSONObject(row.value)
                // Waypoints with version 0 are disabled and marked for syncing; getString throws
                // if a waypoint has no "id".
                TextButton(onClick = { selectedWaypointId = waypoint.getString("id") }, enabled = !loading && waypoint.optInt("version") > 0) {
                    Text((if (selectedWaypointId == waypoint.optString("id")) "✓ " else "") + waypoint.optString("name") + if (waypoint.optInt("version") == 0) " · синхронизируйте" else "")
                }
            }
            // The chosen value is sent later as "allow_external_ai" in the advice request.
            ExternalAIChoice(app, session) { sendToExternalAI = it }
        }
        // loading is set before the coroutine starts, so the button is disabled immediately and a
        // second tap cannot start another request.
        Button(onClick = {
            loading = true
            scope.launch {
                try {
                    val lat = requireNotNull(latitude)
                    val lon = requireNotNull(longitude)
                    // Coordinates outside this range, for example lat 85.0, throw
                    // IllegalArgumentException, which the catch below turns into error text.
                    require(lat in -80.0..80.0 && lon in -179.0..179.0)
                    val recommendation = JSONObject(app.api.request(session.owner, "recommendations/query", JSONObject().put("lat", lat).put("lon", lon).put("at", OffsetDateTime.now().toString()).put("timezone", ZoneId.systemDefault().id).put("fishing_mode", if (iceMode) "ice" else "open_water")))
                    // The recommendation is cached before the advice call, so the score is still
                    // saved if that call fails.
                    repo.dao.put(CacheEntry("recommendation", recommendation.toString()))
                    // The requested point is saved so the proximity check below can compare it
                    // with the map center later.
                    repo.dao.put(CacheEntry("recommendation-point", JSONObject().put("lat", lat).put("lon", lon).toString()))
                    // waypoint_id is sent only when a waypoint is selected.
                    val advice = JSONObject(app.api.request(session.owner, "assistant/advice", JSONObject().put("recommendation_id", recommendation.getString("id")).put("topic", "overview").put("locale", "ru").put("allow_external_ai", sendToExternalAI).apply { if (selectedWaypoint != null) put("waypoint_id", selectedWaypoint.getString("id")) }))
                    recommendation.put("advice_text", advice.optString("text"))
                    // This overwrites the first cache entry with the same recommendation plus its
                    // advice text.
                    repo.dao.put(CacheEntry("recommendation", recommendation.toString()))
                    error = ""
                } catch (exception: Exception) { if (exception is CancellationException) throw exception
                    error = errorText(exception)
                } finally { loading = false }
            }
        }, enabled = freshAdviceUnlocked && !loading && latitude != null && longitude != null, modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp)) { Text(if (loading) "Рассчитываем…" else "Оценить условия") }
        if (error.isNotEmpty()) Text(error)
        if (loading) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        // Returning from the Page lambda hides the saved card while a request runs.
        if (loading) return@Page
        val current = recommendationJson ?: return@Page
        // A recommendation with no "fishing_mode" counts as open water; a mode mismatch hides the
        // card.
        val recommendation = JSONObject(current).takeIf { it.optString("fishing_mode", "open_water") == if (iceMode) "ice" else "open_water" } ?: return@Page
        val point = recommendationPointJson?.let(::JSONObject)
        // The saved estimate only counts for the map center if it was computed within 0.02° of it.
        if (point == null || selectedLat == null || selectedLon == null || abs(point.optDouble("lat") - selectedLat) > 0.02 || abs(point.optDouble("lon") - selectedLon) > 0.02) {
            // This is checked against the map center even when a waypoint was used, e.g. saved lat
            // 55.75 and center 55.80 differ by 0.05, so the note appears.
            Text("Сохранённая оценка не подтверждена для текущего центра карты. Запросите новую.", color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        VodoCard(modifier = Modifier.fillMaxWidth()) { Column(Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            SectionTitle("Что учесть на рыбалке")
            Text(recommendation.optString("advice_text").ifBlank { "Объяснение пока недоступно. Ниже — результат расчёта." })
            SectionTitle("Оценка условий")
            // Confidence 0.734 becomes 73% because toInt truncates.
            Text("${recommendation.getInt("score")} / 100 · уверенность ${(recommendation.getDouble("confidence") * 100).toInt()}%", style = MaterialTheme.typography.headlineMedium)
            SectionTitle("Почему")
            // An empty or absent list falls back to the default text.
            Text(recommendation.optJSONArray("top_positive")?.texts()?.takeIf { it.isNotEmpty() }?.joinToString(", ") ?: "Положительных факторов пока мало")
            Text(recommendation.optJSONArray("top_negative")?.texts()?.takeIf { it.isNotEmpty() }?.joinToString(", ") ?: "")
            TextButton(onClick = { explanationVisible = !explanationVisible }) { Text(if (explanationVisible) "Скрыть подробности" else "Источники и ограничения") }
            if (explanationVisible) {
                Text("Создана: ${localTime(recommendation.optString("generated_at"))}\nДействует: ${localTime(recommendation.optString("valid_from"))} — ${localTime(recommendation.optString("valid_to"))}")
                Text("Сохранённая оценка может устареть. Обновите её перед использованием.")
                SectionTitle("Чего не хватает")
                Text("Неизвестные факторы: ${recommendation.optJSONArray("missing_features")?.texts()?.takeIf { it.isNotEmpty() }?.joinToString(", ") ?: "—"}")
                val freshness = recommendation.optJSONObject("freshness")
                // optString returns "" for a missing key, so "нет данных" appears only when the
                // whole freshness object is absent.
                Text("Погода: ${freshness?.optString("attribution") ?: "нет данных"}; ${localTime(freshness?.optString("observed_at").orEmpty())}")
                Text("Версия: ${recommendation.optString("engine_version")}", style = MaterialTheme.typography.bodySmall)
            } } }
    }
}
