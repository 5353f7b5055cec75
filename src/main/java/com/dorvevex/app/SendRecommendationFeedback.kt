/*
 * Posts a feedback event for a candidate, with a new UUID as the request id, and then sets the
 * notice.
 */
package com.dorvevex.app

import androidx.compose.runtime.MutableState
import java.util.UUID
import org.json.JSONObject

internal suspend fun sendRecommendationFeedback(app: FishingApplication, session: Session, candidate: JSONObject, event: String, notice: MutableState<String>) {
    app.api.request(session.owner, "advisor-v2/recommendations/${candidate.getString("id")}/feedback", JSONObject().put("id", UUID.randomUUID().toString()).put("event", event))
    // This is reached only if the request returns without throwing. Exceptions go to the caller.
    notice.value = "Оценка принята. План уже сохранён офлайн."
}
