/*
 * Asks the server for an AI explanation of one recommendation candidate and caches the reply under
 * explanationKey. Three Compose flags report progress: explaining is true while the request runs,
 * and explanationFailed is set on any error other than cancellation. The call is skipped when the
 * forecast is unpaid, offline or not requested, or when the cached entry already has source
 * "polza".
 */
package com.dorvevex.app

import androidx.compose.runtime.MutableState
import java.util.UUID
import java.util.concurrent.CancellationException
import org.json.JSONObject

internal suspend fun explainRecommendation(
    paid: Boolean,
    online: Boolean,
    repo: JournalRepository,
    explanationKey: String,
    run: JSONObject,
    candidate: JSONObject,
    external: Boolean,
    app: FishingApplication,
    session: Session,
    forecastRequested: MutableState<Boolean>,
    explaining: MutableState<Boolean>,
    explanationFailed: MutableState<Boolean>,
) {
    // Объяснение запрашивается только для оплаченного прогноза в сети.
    if (!paid || !online || !forecastRequested.value) return
    // Готовое объяснение ИИ уже лежит в кэше.
    if (repo.dao.cache(explanationKey)?.let { JSONObject(it).optString("source") } == "polza") return
    // Both flags are reset before the request, so a retry clears an earlier failure.
    explaining.value = true; explanationFailed.value = false
    try {
        // The id and thread_id values are new random UUIDs on every call. getString throws if run
        // or candidate has no "id", and the catch below turns that into a failure.
        val explanation = app.api.request(session.owner, "advisor-v2/recommendations/${candidate.getString("id")}/explain", JSONObject().put("id", UUID.randomUUID().toString()).put("thread_id", UUID.randomUUID().toString()).put("run_id", run.getString("id")).put("candidate_id", candidate.getString("id")).put("question", "Дай короткую тактику проверки: что делать и что менять без поклёвок. Не повторяй описания зон и список приманок.").put("allow_external_ai", external))
        // Only a reply with source "polza" is cached. For any other source, error() throws, and
        // the catch only sets the failure flag, so its message is not shown here.
        if (JSONObject(explanation).optString("source") == "polza") repo.dao.put(CacheEntry(explanationKey, explanation)) else error("ИИ сейчас недоступен. Проверьте согласие и доступ в профиле, затем повторите запрос.")
    } catch (error: CancellationException) { throw error } catch (_: Exception) { explanationFailed.value = true } finally { explaining.value = false }
}
