/*
 * Renders the advisor screen as one composable column. The screen covers a planning or on-water
 * mode switch, area, date and species inputs, plan generation, the chosen candidate's details, AI
 * advice, places to check, feedback, a refine-the-plan thread, and the start and finish of a
 * fishing session. All state is hoisted: the composable reads and writes the MutableState
 * arguments it is given, and passes them to helper calls so those can update the same values.
 * Side-effecting clicks go through action(scope, busyState, noticeState), and busyState disables
 * most inputs while such work runs. openZone stores a map plan and then hands coordinates to
 * onMap. SpeciesPicker and localizedAdvisorChip are small display helpers used by the page.
 */
package com.dorvevex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.time.Instant
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import org.json.JSONArray
import org.json.JSONObject

/**
 * current pairs a run (first, used as the plan) with its selected candidate (second), and choices
 * holds such pairs for every candidate. active is the running session's JSON, or null when none is
 * running. The body only reads these values and writes the passed states, so the caller owns
 * persistence and recomposition.
 */
@Composable
internal fun ColumnScope.AdvisorV2PageContent(
    paid: Boolean,
    area: String?,
    scope: CoroutineScope,
    current: Pair<JSONObject, JSONObject>?,
    speciesState: MutableState<String>,
    repo: JournalRepository,
    onPickArea: () -> Unit,
    dateState: MutableState<String>,
    periodState: MutableIntState,
    online: Boolean,
    onWaterState: MutableState<Boolean>,
    timezone: String,
    app: FishingApplication,
    session: Session,
    selectedState: MutableState<String?>,
    choices: List<Pair<JSONObject, JSONObject>>,
    runs: List<JSONObject>,
    active: JSONObject?,
    busyState: MutableState<Boolean>,
    noticeState: MutableState<String>,
    showSpeciesState: MutableState<Boolean>,
    fish: List<JSONObject>,
    forecastRequestedState: MutableState<Boolean>,
    clockState: MutableState<Instant>,
    external: Boolean,
    onMap: (Double, Double) -> Unit,
    answersState: MutableState<List<JSONObject>>,
    threadState: MutableState<String>,
    zeroState: MutableState<Boolean>,
    catchesState: State<List<LocalCatch>>,
    selectedCatchesState: MutableState<Set<String>>,
    queueState: State<List<CacheEntry>>,
    feedbackOpenState: MutableState<Boolean>,
) {
    // The notice is informational only; the controls below still render, and generation is gated
    // separately by paid inside canGenerate.
    if (!paid) {
        Text("Новые прогнозы и AI-ответы доступны по подписке. Сохранённые планы остаются доступны. Тариф можно выбрать в профиле.")
    }
    ExperienceHeading(
        "Ваш опыт и реальные условия",
        "AI-советник",
        "Персональные советы для твоей рыбалки",
    )
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Both chips read the same onWaterState, so exactly one of them shows as selected at any
        // time.
        FilterChip(
            selected = !onWaterState.value,
            onClick = {
                onWaterState.value = false
            },
            label = { Text("Планирую") },
            enabled = !busyState.value,
            modifier = Modifier.weight(1f),
        )
        // On-water mode hides the date inputs (see the check below), so it pins the request to
        // today with a single-day period. LocalDate.now() reads the device's default zone, not the
        // timezone argument.
        FilterChip(
            selected = onWaterState.value,
            onClick = {
                onWaterState.value = true
                dateState.value = LocalDate.now().toString()
                periodState.intValue = 1
            },
            label = { Text("На воде") },
            enabled = !busyState.value,
            modifier = Modifier.weight(1f),
        )
    }
    // Only the presence of area is checked here; its value is not shown.
    Text(if (area == null) "Выберите участок на карте" else "Выбранный квадрат · 3 × 3 км")
    // The area change runs through action, so it shares the busy flag and notice channel with
    // every other long-running step on the page.
    TextButton(
        onClick = {
            action(scope, busyState, noticeState) { advisorV2PickArea(current, repo, onPickArea, speciesState) }
        },
        enabled = !busyState.value,
    ) { Text("Изменить участок") }
    // Date shortcuts and the free-text date exist only in planning mode.
    if (!onWaterState.value) {
        // The period is chosen by position, not by label. Example: tapping "Завтра" (index 1) sets
        // the date to today plus one day with period 1, and index 2 sets today with period 3.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // "3 дня" starts today and spans a three-day period.
            listOf("Сегодня" to 0L, "Завтра" to 1L, "3 дня" to 0L).forEachIndexed { index, item ->
                TextButton(onClick = {
                    dateState.value = LocalDate.now().plusDays(item.second).toString()
                    periodState.intValue = if (index == 2) 3 else 1
                }, enabled = !busyState.value) { Text(item.first) }
            }
        }
        // Typed text is stored as-is without format checks here, and any edit resets the period to
        // a single day, even after "3 дня" was chosen.
        OutlinedTextField(
            value = dateState.value,
            onValueChange = {
                dateState.value = it
                periodState.intValue = 1
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !busyState.value,
            label = { Text("Другая дата: ГГГГ-ММ-ДД") },
        )
    }
    // The button only toggles visibility; a species picked earlier stays in speciesState while the
    // picker is hidden.
    TextButton(onClick = { showSpeciesState.value = !showSpeciesState.value }) {
        Text("Выбрать рыбу · опционально")
    }
    if (showSpeciesState.value) {
        FormSection("Вид рыбы") {
            // The picker is disabled while busy, so the species cannot change mid-request.
            SpeciesPicker(fish, speciesState.value, !busyState.value) {
                speciesState.value = it
            }
        }
    }
    // All four conditions must hold. Example: a paid user who is offline with an area chosen still
    // gets a disabled button.
    val canGenerate = paid && !busyState.value && online && area != null
    Button(
        onClick = {
            refreshAdvisorPlan(
                paid,
                area,
                repo,
                app,
                session,
                onWaterState,
                dateState,
                periodState,
                timezone,
                speciesState,
                selectedState,
                forecastRequestedState,
                noticeState,
                scope,
                busyState,
            )
        },
        enabled = canGenerate,
        modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
    ) {
        Text(if (busyState.value) "Генерируем…" else "Сгенерировать рекомендации")
    }
    // The spinner follows busyState, so it also appears during area changes, feedback and session
    // actions, not only during generation.
    if (busyState.value) {
        CircularProgressIndicator()
        Text("Анализируем твои уловы и условия")
    }
    // A blank notice hides the line, so writing an empty string is how the notice is cleared.
    if (noticeState.value.isNotBlank()) {
        Text(noticeState.value)
    }
    // This fallback shows only when runs exist but yield no candidates; only the first run's
    // general_advice entries are listed.
    if (!busyState.value && choices.isEmpty() && runs.isNotEmpty()) {
        Text("Пока мало личной статистики. Выберите рыбу и добавьте поимку с координатами — появятся ваши места.")
        runs.firstOrNull()?.optJSONArray("general_advice")?.objects()
            ?.forEach { Text(it.optString("text")) }
    }
    // Everything up to the refine section depends on a current pair; with current null none of it
    // is composed.
    current?.let { pair ->
        val selected = pair.second
        val plan = pair.first
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // distinctBy keeps the first pair for each species_id, so two candidates for species 7
            // produce one chip that points to the earlier one. Candidates without an id all read
            // as 0 and collapse into a single chip.
            val candidates = choices.distinctBy { it.second.optInt("species_id") }
            items(candidates.size) { index ->
                val candidate = candidates[index]
                // Selection is matched by optInt, but the click stores optLong as a string in
                // selectedState; for ids inside Int range both give the same digits.
                FilterChip(
                    selected = candidate.second.optInt("species_id") ==
                        selected.optInt("species_id"),
                    onClick = {
                        selectedState.value = candidate.second.optLong("species_id").toString()
                    },
                    label = { Text(candidate.first.optString("species_label")) },
                    enabled = !busyState.value,
                )
            }
        }
        Card(
            modifier = Modifier.fillMaxWidth(),
            colors = CardDefaults.cardColors(containerColor = Color(0xFF174B44), contentColor = Color.White),
        ) {
            Column(modifier = Modifier.padding(20.dp)) {
                Text(
                    selected.optString("label"),
                    color = Color.White,
                    style = androidx.compose.material3.MaterialTheme.typography.headlineSmall,
                )
                // confidence_label is shown only when confidence is blank or missing.
                Text(
                    "Надёжность ИИ: ${selected.optString("confidence").ifBlank { selected.optString("confidence_label") }}",
                    color = Color.White,
                )
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The three values are computed on every recomposition, so a change in clockState can
            // move the time window to "Пока неизвестно" without new data.
            listOf(
                "Лучшее время" to
                    if (advisorHasWindow(plan, selected, clockState.value))
                        "${localTime(selected.optString("start_at"))}–${localTime(selected.optString("end_at"))}"
                    else "Пока неизвестно",
                "Глубины поимок" to
                    (selected.optJSONArray("depth_range_m")?.texts()?.joinToString("–")
                        ?.let { "$it м" } ?: "Нет данных"),
                "Погода" to
                    (selected.optJSONObject("weather")
                        ?.takeIf {
                            // Weather is shown only when the plan is fresh at the current clock,
                            // stale is explicitly false (a missing flag counts as stale), and
                            // air_temp_c is present. optDouble prints a Double, so 12 shows as
                            // "12.0 °C".
                            advisorFresh(plan, clockState.value) &&
                                !it.optBoolean("stale", true) &&
                                !it.isNull("air_temp_c")
                        }
                        ?.let { "${it.optDouble("air_temp_c")} °C" }
                        ?: "Нет свежих данных"),
            ).forEach { (label, value) ->
                Card(modifier = Modifier.weight(1f)) {
                    Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text(label, style = androidx.compose.material3.MaterialTheme.typography.labelMedium)
                        Text(value)
                    }
                }
            }
        }
        FormSection("Рекомендуемые приманки") {
            // Lures are read from the selected candidate only. A missing uncertain flag defaults
            // to true, so such lures get the " (?)" mark.
            selected.optJSONArray("lure_recommendations")?.objects()?.forEach { lure ->
                Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(
                        "${lure.optString("lure")}${if (lure.optBoolean("uncertain", true)) " (?)" else ""}",
                    )
                    Text("Рекомендуется: ${lure.optString("attractor")}")
                    // Appetizer details appear only when the flag is present and true.
                    if (lure.optBoolean("appetizer", false)) {
                        Text(
                            "Аппетайзер: ${lure.optString("appetizer_type")} — " +
                                lure.optString("appetizer_bait"),
                        )
                    }
                    Text(lure.optString("tactic"))
                    // A missing private_avoidance_suitable counts as false and yields the "choose
                    // another place" wording.
                    Text(
                        "Частные места для аренды участка, где ловят по оплате, не рекомендуются: " +
                            if (lure.optBoolean("private_avoidance_suitable", false)) {
                                "может подходить."
                            } else {
                                "лучше выбрать другое место."
                            },
                    )
                    // With local_evidence present, share is taken as a fraction and truncated.
                    // Example: 0.256 becomes 25%, and a missing share (NaN) prints as 0%.
                    val evidence = lure.optJSONObject("local_evidence")
                    Text(
                        if (evidence == null) {
                            "Локальных данных по этой приманке недостаточно; используйте общую тактику и правила места."
                        } else {
                            "Локально на этой воде: ${
                                evidence.optInt("catches")
                            } поимок, ${
                                evidence.optDouble("share").times(100).toInt()
                            }% связанных поимок Telegram-пользователей; личных данных пока нет. " +
                                "Это не общий рейтинг приманки и не аккаунт."
                        },
                    )
                    Text("Риск правил: ${lure.optString("rule_risk")} · место: ${lure.optString("place")}")
                }
            }
        }
        // Asked once per candidate after a forecast was requested here; a "polza" answer stays cached.
        val explanationKey = "advisor-v2-explanation:${selected.optString("id")}"
        // Both flags are keyed by explanationKey, so switching candidates starts with fresh, unset
        // flags.
        val explaining = remember(explanationKey) { mutableStateOf(false) }
        val explanationFailed = remember(explanationKey) { mutableStateOf(false) }
        // The effect restarts, cancelling the previous run, whenever the key, connectivity or
        // forecastRequestedState changes. The states it receives let it report progress and
        // failure back into this section.
        LaunchedEffect(explanationKey, online, forecastRequestedState.value) {
            explainRecommendation(paid, online, repo, explanationKey, plan, selected, external, app, session, forecastRequestedState, explaining, explanationFailed)
        }
        // The cache is observed by the same key the effect uses, so a stored answer appears here
        // without further wiring; it is null until an entry exists.
        val explanation by repo.dao.observeCache(explanationKey).collectAsStateWithLifecycle(null)
        FormSection("Совет ИИ") {
            // The cached value must be JSON object text, since it is parsed here on every
            // recomposition before "text" is read.
            explanation?.let { Text(JSONObject(it).optString("text")) }
            if (explaining.value) Text("Готовим тактику проверки…")
            if (explanationFailed.value) Text("ИИ сейчас недоступен. Проверьте согласие и доступ в профиле, затем повторите запрос.")
            val advice = selected.optJSONObject("ai_advice")
            // Without ai_advice the candidate's own ai_explanation is shown, with a generic line
            // when that is blank.
            if (advice == null) {
                Text(
                    selected.optString("ai_explanation")
                        .ifBlank { "Базовые рекомендации по активности, глубине и снастям." },
                )
                // Example: sample_size 16 shows the place-rules reminder, and 15 (or a missing
                // value, read as 0) shows the insufficient-data note.
                Text(
                    if (selected.optInt("sample_size") >= 16) {
                        "Правила места: проверьте и выполняйте актуальные правила выбранной площадки и закон Грузии."
                    } else {
                        "Недостаточно данных: план основан на вашей картографии и стандартных паттернах погоды."
                    },
                )
            } else {
                // The local helper reads one array from advice; when the array is missing or
                // empty, neither the title nor the row is drawn.
                @Composable
                fun chips(id: String, title: String) {
                    val values = advice.optJSONArray(id)?.texts().orEmpty()
                    if (values.isNotEmpty()) {
                        Text(title)
                        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            // The chips have empty click handlers and serve as labels; tokens are
                            // turned into words by localizedAdvisorChip.
                            values.forEach { AssistChip(onClick = {}, label = { Text(localizedAdvisorChip(it)) }) }
                        }
                    }
                }
                AssistChip(onClick = {}, label = { Text("Тактика") })
                Text(advice.optString("main_recommendation"))
                Text(advice.optString("why"))
                Text(advice.optString("clear_action"))
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    AssistChip(onClick = {}, label = { Text("Глубина: ${advice.optString("depth_zone")}") })
                    AssistChip(onClick = {}, label = { Text("Тип бороздки: ${advice.optString("channel_sea_bed_type")}") })
                    AssistChip(onClick = {}, label = { Text("Темп: ${advice.optString("retrieve_pace")}") })
                }
                chips("what_to_show_the_fish", "Что показать рыбе")
                chips("what_to_avoid", "Чего избегать")
                // The five appetizer lines appear only when avoid_aggressive_reaction_bait is
                // true; otherwise one fixed sentence replaces them.
                if (advice.optBoolean("avoid_aggressive_reaction_bait", false)) {
                    Text("Аппетайзер (сырьё): ${advice.optString("appetizer_type")} - ${advice.optString("prepared_appetizer")}")
                    Text("Чем можно прикормить - ${advice.optString("what_it_does")}")
                    Text("Чем можно прикормить - ${advice.optString("when_to_use")}")
                    Text("Чем можно прикормить - ${advice.optString("attraction_reason")}")
                    Text("Чем можно прикормить - ${advice.optString("how_to_use")}")
                    Text("Чем можно прикормить - ${advice.optString("what_to_avoid")}")
                } else {
                    Text(
                        "Сейчас добавлять привлекающие вещества не нужно.",
                    )
                }
                Text(advice.optString("fallback"))
                Text(advice.optString("fingerprint"))
                // The confidence note is drawn only when it is non-blank, unlike fallback and
                // fingerprint, which are always drawn.
                advice.optString("confidence_note").takeIf(String::isNotBlank)?.let { Text(it) }
            }
        }
        FormSection("Места для проверки") {
            val zones = selected.optJSONArray("zones")?.objects().orEmpty()
            // At most the first three zones are shown, in the order the candidate lists them.
            val shownZones = zones.take(3)
            if (shownZones.isEmpty()) {
                Text("Нет достаточно надёжных точек. План построен по данным участка и условиям.")
            } else {
                shownZones.forEach { zone ->
                    Card(modifier = Modifier.fillMaxWidth()) {
                        Column(Modifier.padding(12.dp)) {
                            Text(zone.optString("cell_key"))
                            val samples = zone.optInt("sample_size")
                            // The same sample_size feeds both counts, and any value above 0 prints
                            // the place as verified.
                            Text("$samples связанных поимок · $samples оценок пользователей на участке")
                            Text("Проверенное место: ${samples > 0}; частное место для аренды: ${zone.optBoolean("accessibility_private")}")
                            Text("Слои: ${zone.optJSONArray("data_basis")?.texts().orEmpty().joinToString()}")
                            Text(zone.optString("rules_notice"))
                            // Each button passes its own zone; the map plan is written for the run
                            // and candidate before the map moves.
                            Button(onClick = {
                                openZone(
                                    paid,
                                    repo,
                                    plan,
                                    selected,
                                    onMap,
                                    scope,
                                    busyState,
                                    noticeState,
                                    zone,
                                )
                            }) { Text("Показать на карте") }
                        }
                    }
                }
            }
            // The ranking section is composed whether or not any zones are listed.
            PlaceRankingSection(plan, selected, scope, paid, repo, onMap, busyState, noticeState)
        }
        FormSection("Что поставить на снасть?") {
            Text("Выберите другой вид поплавка и грузила — каждая отдельная снасть получит ровно одну функцию.")
            Text(
                "Параметры только вашего участка; готовых заводских настроек здесь нет.",
                color = Color.White,
            )
        }
        FormSection("Когда попробовать?") {
            Text("Рекомендуемая последовательность: сначала проверьте лучшие FishDNA-зоны, затем набор глубин и темпов проводки.")
            Text("Без активного прогноза время считается неизвестным и опираться на почасовой тайминг нельзя.")
        }
        FormSection("Твой план рыбалки") {
            Text("План: ${selected.optString("simple_plan")}")
            // Chips come from the candidate's factors, and an absent array gives an empty row.
            val chips = selected.optJSONArray("factors")?.texts().orEmpty()
            LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                items(chips.size) {
                    AssistChip(onClick = {}, label = { Text(chips[it]) })
                }
            }
            Text("Слои данных: ${selected.optJSONArray("data_sources")?.texts().orEmpty().joinToString()}")
            Text("Порядок точек: FishDNA > вода через Sentinel-1/Copernicus Climate > OSM > OpenFreeMap.")
            Text(selected.optString("privacy_warning").ifBlank { "Собирайте только свои уловы и оценки." })
        }
        // Collapsed again whenever another candidate is shown.
        val reasonsState = remember(selected.optString("id")) { mutableStateOf(false) }
        // reasonsState is keyed by candidate id, so the toggle applies only to the current
        // candidate.
        TextButton(onClick = {
            reasonsState.value = !reasonsState.value
        }) { Text("Почему это рекомендовано?") }
        if (reasonsState.value) {
            FormSection("Причины выбора") {
                // Each reason is split at the first "|". Example: "у берега|high" gives the bullet
                // "у берега" and the level "high"; with no "|", the whole text is the bullet and
                // the level is empty.
                selected.optJSONArray("reasons")?.texts().orEmpty().forEach {
                    Text("• ${it.substringBefore("|")}")
                    Text("Уровень: ${it.substringAfter("|", "")}")
                }
            }
        }
        // feedbackOpenState is hoisted and not keyed by candidate, so the panel stays open across
        // candidate switches.
        TextButton(onClick = { feedbackOpenState.value = !feedbackOpenState.value }) { Text("Оценить рекомендацию") }
        if (feedbackOpenState.value) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The label shown and the event sent are paired here; only "helpful" or
                // "not_helpful" is passed on.
                listOf("Подходит" to "helpful", "Не подходит" to "not_helpful").forEach { (label, event) ->
                    TextButton(onClick = {
                        action(scope, busyState, noticeState) {
                            sendRecommendationFeedback(app, session, selected, event, noticeState)
                            // The panel closes only when sending returns normally; a throw skips
                            // this line.
                            feedbackOpenState.value = false
                        }
                    }, enabled = online && !busyState.value) { Text(label) }
                }
            }
        }
    }
    // Refining falls back to the first run when no candidate is current, so the thread can still
    // be shown.
    val chatRun = current?.first ?: runs.firstOrNull()
    if (chatRun != null) {
        FormSection("Уточнить план") {
            OutlinedTextField(
                value = threadState.value,
                onValueChange = { threadState.value = it },
                enabled = !busyState.value,
                label = { Text("Уточнить: только ближе к тростнику") },
            )
            // Only the last answer's simple_answer is displayed; earlier answers stay in
            // answersState.
            answersState.value.takeIf(List<JSONObject>::isNotEmpty)
                ?.last()
                ?.let { Text(it.optString("simple_answer")) }
            AdvisorV2FormSectionContent(online, area, scope, app, session, paid, chatRun, current, busyState, answersState, external, threadState, noticeState)
        }
    }
    // A session starts from the candidate shown now; «Рыбалка идёт» below finishes it.
    if (active == null && current != null) {
        Button(
            onClick = {
                action(scope, busyState, noticeState) {
                    // Both resets run after the session start returns, so a failed start leaves
                    // the previous outcome and selection unchanged.
                    startAdvisorV2Session(current.first, current.second, repo)
                    // A new session starts with no outcome and no linked catches.
                    zeroState.value = false
                    selectedCatchesState.value = emptySet()
                }
            },
            enabled = !busyState.value,
            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
        ) { Text("Начать рыбалку") }
    }
    // The ongoing-session section replaces the start button, since start requires active to be
    // null.
    if (active != null) {
        FormSection("Рыбалка идёт") {
            Text("Поймали рыбу?")
            // zeroState true means a no-catch outcome; the label names the state a tap switches
            // to.
            TextButton(
                onClick = { zeroState.value = !zeroState.value },
                enabled = !busyState.value,
            ) { Text(if (zeroState.value) "Поймали рыбу" else "0 поимок") }
            // Linking catches is hidden while the outcome is set to zero catches.
            if (!zeroState.value) {
                TextButton(
                    onClick = {
                        action(scope, busyState, noticeState) {
                            // Up to nine catches that the finish form offers (synced, made since
                            // the start) and not already linked to the active session are
                            // preselected, in catchesState order. Any earlier selection is
                            // replaced, not merged.
                            val keys = active.optJSONArray("caught_local_catch_ids")?.texts().orEmpty()
                            // caughtIds keeps only linked ids that are also present locally.
                            // Example: keys [a, b] with local catches a, c, d gives {a}, and the
                            // selection is then drawn from c and d if sessionCatch accepts them.
                            val caughtIds = catchesState.value
                                .filter { JSONObject(it.payload).optString("client_id") in keys }
                                .map { JSONObject(it.payload).optString("client_id") }
                                .toSet()
                            // toSet runs after take(9), so repeated client ids among the nine
                            // would leave fewer entries selected.
                            selectedCatchesState.value =
                                catchesState.value.filter { JSONObject(it.payload).optString("client_id") !in caughtIds && sessionCatch(it, active) }
                                    .take(9).map { JSONObject(it.payload).optString("client_id") }.toSet()
                        }
                    },
                    enabled = !busyState.value,
                ) { Text("Привязать новые уловы") }
                // Linked catches list species only, and every line carries the fixed no-weight
                // note.
                active.optJSONArray("caught_local_catches")?.objects().orEmpty().forEach {
                    Text("• ${it.optString("species")} — грамм не сохраняется")
                }
            }
            // The finish form shares zeroState and selectedCatchesState with the controls above,
            // so their current values are what it receives.
            FormSectionContent(active, scope, repo, app, session, zeroState, catchesState, selectedCatchesState, busyState, noticeState)
        }
    }
    // Each queue value is parsed as JSON and counted when state equals "pending". Example: three
    // entries with two pending show "Сессий в очереди: 2".
    val pending = queueState.value.count { JSONObject(it.value).optString("state") == "pending" }
    if (pending > 0) {
        Text("Сессий в очереди: $pending. Сохранены на устройстве.")
    }
}

/**
 * Writes the map plan for one candidate's species and moves the map to the zone. Both steps run
 * inside action, sharing busyState and noticeState with the page.
 */
internal fun openZone(
    paid: Boolean,
    repo: JournalRepository,
    run: JSONObject,
    candidate: JSONObject,
    onMap: (Double, Double) -> Unit,
    scope: CoroutineScope,
    busyState: MutableState<Boolean>,
    noticeState: MutableState<String>,
    zone: JSONObject,
) {
    action(scope, busyState, noticeState) {
        // Throwing here ends the block before the cache write and before the map is moved.
        if (!paid) throw IllegalStateException("Новый расчёт зоны доступен по подписке.")
        // The fixed key means each call overwrites the previous map plan with a one-element array
        // for this species. The anchor is read after this write, so a missing anchor throws with
        // the new plan already stored.
        repo.dao.put(CacheEntry("advisor-v2-map-plan", JSONArray().put(advisorSpeciesPlan(run, candidate.optInt("species_id"))).toString()))
        // The anchor is stored as [longitude, latitude].
        zone.getJSONArray("anchor").let { onMap(it.getDouble(1), it.getDouble(0)) }
    }
}

/** Species chips for generation; the first chip clears the choice, so any species is planned. */
@Composable
private fun SpeciesPicker(fish: List<JSONObject>, selected: String, enabled: Boolean, onChoose: (String) -> Unit) {
    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The empty string stands for no species; this chip shows selected whenever the selection
        // is blank.
        item { FilterChip(selected = selected.isBlank(), onClick = { onChoose("") }, label = { Text("Любая") }, enabled = enabled) }
        // An inactive species stays visible while it is the selected one.
        val shown = fish.filter { it.optBoolean("active", true) || it.optInt("id").toString() == selected }
        // Ids are compared as optInt strings, so a species without an id reads as "0" and is
        // chosen as "0".
        items(shown.size) { index ->
            val species = shown[index]
            FilterChip(
                selected = species.optInt("id").toString() == selected,
                onClick = { onChoose(species.optInt("id").toString()) },
                label = { Text(species.optString("localized_name_ru")) },
                enabled = enabled,
            )
        }
    }
}

/** The advice chips may come as plain tokens such as "slow_retrieve"; they are shown as words. */
private fun localizedAdvisorChip(value: String): String =
    value.replace('_', ' ').trim().replaceFirstChar { it.uppercase() }
