package com.dorvevex.app

import androidx.room.withTransaction
import org.json.JSONArray
import org.json.JSONObject

// Cancelling drops the active trip like an unrecorded one: finishWaterTrip then deletes it with its
// samples, writes no preview and stops the service.
internal suspend fun cancelWaterTrip(app: FishingApplication, owner: String) {
    val db = app.repository(owner).db
    db.withTransaction {
        db.water().active()?.let { db.water().put(it.copy(payload = JSONObject(it.payload).put("record", false).toString())) }
    }
    finishWaterTrip(app, owner)
}

// Points the active trip at one saved waypoint, replacing its goals, automatic route and return walk.
internal suspend fun JournalRepository.routeToGoal(goal: JSONObject) = db.withTransaction {
    val active = db.water().active() ?: return@withTransaction
    val payload = JSONObject(active.payload).apply { remove("auto_route") }
        .put("goals", JSONArray().put(waypointGoal(goal))).put("goal_index", 0).put("returning", false)
    db.water().put(active.copy(payload = payload.toString()))
}

// Waypoints store latitude/longitude; route points and trip goals use lat/lon.
internal fun waypointGoal(point: JSONObject): JSONObject =
    JSONObject().put("lat", point.getDouble("latitude")).put("lon", point.getDouble("longitude")).put("name", point.optString("name"))
