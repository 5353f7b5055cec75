/*
 * Builds the screen for ending a session: it shows the start time, a flag for an explicit zero
 * result, and a checkbox for each catch that sessionCatch accepts. Checkbox choices live in the
 * caller-owned states zeroResult and selectedCatches. The button copies the session JSON, adds the
 * end time, the zero flag and the chosen catch ids, saves it through finishAdvisorV2Session inside
 * a Room transaction, and then schedules work for the session owner.
 */
package com.dorvevex.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.room.withTransaction
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import org.json.JSONArray
import org.json.JSONObject

@Composable
internal fun ColumnScope.FormSectionContent(
    value: JSONObject,
    scope: CoroutineScope,
    repo: JournalRepository,
    app: FishingApplication,
    session: Session,
    zeroResult: MutableState<Boolean>,
    catches: State<List<LocalCatch>>,
    selectedCatches: MutableState<Set<String>>,
    busy: MutableState<Boolean>,
    notice: MutableState<String>,
) {
    Text("Начало ${localTime(value.optString("started_at"))}")
    Row {
        // Turning the zero flag on only disables the catch boxes and keeps selectedCatches as it
        // is. The selection is ignored later, at save time.
        Checkbox(zeroResult.value, { zeroResult.value = it })
        Text("Явно указать: поимок не было")
    }
    catches.value.forEach { local ->
        val payload = JSONObject(local.payload)
        if (sessionCatch(local, value)) {
            Row {
                Checkbox(
                    checked = selectedCatches.value.contains(local.id),
                    onCheckedChange = { checked ->
                        selectedCatches.value = if (checked) {
                            // A new Set is assigned each time, so Compose sees the change. Adding
                            // an id that is already there leaves one entry.
                            selectedCatches.value + local.id
                        } else {
                            selectedCatches.value - local.id
                        }
                    },
                    enabled = !zeroResult.value,
                )
                Text("Вид ${payload.optInt("fish_species_id")} · ${localTime(payload.optString("caught_at"))}")
            }
        }
    }
    Text("Связи выбирайте явно после синхронизации журнала. Пустой список без отметки нуля означает неизвестный исход.")
    Button(
        enabled = !busy.value,
        onClick = {
            action(scope, busy, notice) {
                // The toString round trip lets put change the copy without touching value. With
                // zero flagged and {a, b} selected, catch_ids is [].
                val completed = JSONObject(value.toString())
                    .put("ended_at", Instant.now().toString())
                    .put("zero_result", zeroResult.value)
                    .put("catch_ids", JSONArray(if (zeroResult.value) emptyList<String>() else selectedCatches.value.toList()))
                // Scheduling and the notice run only after this transaction returns.
                repo.db.withTransaction { finishAdvisorV2Session(completed, repo) }
                app.schedule(session.owner)
                notice.value = "Сессия сохранена. WorkManager отправит её при наличии сети."
            }
        },
    ) { Text("Завершить сессию") }
}

/**
 * A catch the session may link: synced (catches with version 0 are never offered) and made at or
 * after the session start; unparsable times are skipped.
 */
internal fun sessionCatch(local: LocalCatch, session: JSONObject): Boolean = local.version > 0 && runCatching {
    // A missing key makes getString throw, and that also yields false. Equal instants pass,
    // because the comparison is >=.
    Instant.parse(JSONObject(local.payload).getString("caught_at")) >= Instant.parse(session.getString("started_at"))
}.getOrDefault(false)
