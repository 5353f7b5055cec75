package com.dorvevex.app

import org.json.JSONArray
import org.json.JSONObject

// Puts the active trip into return mode along the given goals; null when no trip is active.
suspend fun startReturnRoute(repo:JournalRepository, goals:JSONArray, last:WaterSample):Unit?{
    val active=repo.db.water().active()?:return null
    repo.db.water().put(
        active.copy(
            payload=JSONObject(active.payload).apply {
                // With auto_route removed, goals is the only route left. The return starts at goal
                // 0 from last's sequence.
                remove("auto_route")
            }.put("goals",goals).put("goal_index",0).put("returning",true).put("return_sequence",last.sequence).toString()
        )
    )
    return Unit
}
