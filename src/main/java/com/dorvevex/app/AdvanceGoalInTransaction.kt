/*
 * Increments the active trip's goal_index by one, capped at the goals count, and saves the
 * payload; advanceGoalTransaction wraps it in a transaction.
 */
package com.dorvevex.app

import org.json.JSONArray
import org.json.JSONObject

suspend fun advanceGoalInTransaction(repo: JournalRepository) {
    repo.db.water().active()?.let { active ->
        val payload = JSONObject(active.payload)
        val goalsCount = (payload.optJSONArray("goals") ?: JSONArray()).length()
        // A missing goal_index reads as 0. With 3 goals, index 3 stays 3, and with no goals array
        // it becomes 0.
        payload.put("goal_index", (payload.optInt("goal_index") + 1).coerceAtMost(goalsCount))
        repo.db.water().put(active.copy(payload = payload.toString()))
    }
}
