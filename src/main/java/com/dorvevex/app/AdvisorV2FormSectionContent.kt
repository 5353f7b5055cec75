/*
 * Renders the advisor's follow-up section: five fixed quick-question buttons, the newest answer,
 * and a refine button. Quick questions and refinements both post to advisor-v2/chat with the run
 * id, the current candidate's id and the external-AI flag. Each reply is tagged with its question
 * and appended to a history capped at 20 entries. The busy, answers, thread and notice states are
 * owned by the caller and passed in, and every button is disabled while busyState is true.
 */
package com.dorvevex.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

@Composable
internal fun ColumnScope.AdvisorV2FormSectionContent(
    online: Boolean,
    area: String?,
    scope: CoroutineScope,
    app: FishingApplication,
    session: Session,
    paid: Boolean,
    chatRun: JSONObject,
    current: Pair<JSONObject, JSONObject>?,
    busyState: MutableState<Boolean>,
    answersState: MutableState<List<JSONObject>>,
    external: Boolean,
    threadState: MutableState<String>,
    noticeState: MutableState<String>,
) {
    val askAdvisorV2: (String) -> Unit = askAdvisorV2@{ text ->
        if (text.isBlank() || busyState.value || !paid) return@askAdvisorV2
        // Offline: keep the question with a placeholder answer instead of calling the server.
        if (!online) {
            // The placeholder is stored under text, so advisorV2LastAnswer shows it like a server
            // answer; with 20 entries already present, appending a 21st drops the oldest.
            answersState.value = (answersState.value + JSONObject().put("question", text).put("text", "Без интернета я бы ориентировался на сохранённые зоны и приманки. Новый ответ на этот вопрос подготовлю после подключения.")).takeLast(20)
            return@askAdvisorV2
        }
        action(scope, busyState, noticeState) {
            // Each request gets a fresh UUID. candidate_id becomes JSON null only when there is no
            // current pair or its second object is null, while a second object without an id sends
            // an empty string.
            val answer = JSONObject(app.api.request(session.owner, "advisor-v2/chat", JSONObject().put("id", UUID.randomUUID().toString()).put("thread_id", threadState.value).put("run_id", chatRun.getString("id")).put("candidate_id", current?.second?.optString("id") ?: JSONObject.NULL).put("question", text).put("allow_external_ai", external)))
            // Any reply whose source field is not exactly "polza" raises an error instead of being
            // appended to the history.
            if (answer.optString("source") != "polza") error("ИИ сейчас не ответил. Повторите вопрос.")
            answersState.value = (answersState.value + answer.also { it.put("question", text) }).takeLast(20)
        }
    }
    val refineAdvisor: () -> Unit = refineAdvisor@{
        // The refinement reads its text from threadState when the block runs, so the same string
        // is sent as thread_id and, trimmed, as question; a blank value fails the require with a
        // prompt to type something.
        action(scope, busyState, noticeState, refineAdvisorAnswer(app, session, answersState, threadState, chatRun, current, external))
    }
    TextButton(onClick = { askAdvisorV2("Почему именно тут?") }, enabled = paid && !busyState.value) { Text("Почему именно тут?") }
    TextButton(onClick = { askAdvisorV2("Какую приманку выбрать?") }, enabled = paid && !busyState.value) { Text("Какую приманку выбрать?") }
    TextButton(onClick = { askAdvisorV2("Сравни мои варианты") }, enabled = paid && !busyState.value) { Text("Сравни мои варианты") }
    TextButton(onClick = { askAdvisorV2("Какая рыба ловилась утром?") }, enabled = paid && !busyState.value) { Text("Какая рыба ловилась утром?") }
    TextButton(onClick = { askAdvisorV2("Что изменилось за месяц?") }, enabled = paid && !busyState.value) { Text("Что изменилось за месяц?") }
    if (busyState.value) Text("Готовим ответ на уточнение…")
    // Only the newest entry is shown; takeLast(1) on an empty history yields nothing, so no card
    // appears until the first answer.
    answersState.value.takeLast(1).forEach { entry -> Card(Modifier.fillMaxWidth()) { Text("Вопрос: ${advisorV2LastAnswer(entry)}", Modifier.padding(12.dp)) } }
    // Unlike the quick questions, refinement is gated on connectivity and a non-null area rather
    // than on paid.
    TextButton(onClick = refineAdvisor, enabled = !busyState.value && online && area != null) { Text("Уточнить рекомендацию") }
}

/** The question and what came back: the server's text, or the offline placeholder. */
private fun advisorV2LastAnswer(entry: JSONObject): String =
    "${entry.optString("question")}\n${entry.optString("text").ifBlank { entry.optString("simple_answer") }}"

/**
 * Sends the typed refinement as a question on the same run, candidate and thread as the quick
 * questions; the answer joins the same history.
 */
private fun refineAdvisorAnswer(
    app: FishingApplication,
    session: Session,
    answers: MutableState<List<JSONObject>>,
    thread: MutableState<String>,
    run: JSONObject,
    current: Pair<JSONObject, JSONObject>?,
    external: Boolean,
): suspend () -> Unit = {
    val text = thread.value.trim()
    require(text.isNotEmpty()) { "Напишите, что уточнить в плане." }
    val answer = JSONObject(app.api.request(session.owner, "advisor-v2/chat", JSONObject().put("id", UUID.randomUUID().toString()).put("thread_id", thread.value).put("run_id", run.getString("id")).put("candidate_id", current?.second?.optString("id") ?: JSONObject.NULL).put("question", text).put("allow_external_ai", external)))
    if (answer.optString("source") != "polza") error("ИИ сейчас не ответил. Повторите вопрос.")
    answers.value = (answers.value + answer.put("question", text)).takeLast(20)
}
