/*
 * Follows a JSON list of lat/lon points as a route. automaticWaterRoute builds the route object.
 * updateWaterAutoRoute then takes each fix and keeps the anchor, direction, last fix and reversal
 * counters in data's auto_route between calls. It returns true only after rebuilding data's goals
 * and resetting goal_index. That happens when the anchor is first set, when a direction settles or
 * when a reversal is accepted.
 */
package com.dorvevex.app

import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import org.json.JSONArray
import org.json.JSONObject

internal fun automaticWaterRoute(input: JSONArray): JSONObject {
    // The string round trip keeps the caller's array untouched by the removal below.
    val points = JSONArray(input.toString())
    // A route whose last point lies within 3 m of the first one is treated as a loop
    val closed = points.length() > 2 && waterDistance(points.getJSONObject(0).getDouble("lat"), points.getJSONObject(0).getDouble("lon"), points.getJSONObject(points.length() - 1).getDouble("lat"), points.getJSONObject(points.length() - 1).getDouble("lon")) < 3.0
    if (closed) points.remove(points.length() - 1)
    return JSONObject().put("points", points).put("closed", closed).put("direction", 0)
}

internal fun updateWaterAutoRoute(data: JSONObject, fix: WaterFix): Boolean {
    val route = data.optJSONObject("auto_route") ?: return false
    val points = route.getJSONArray("points")
    val size = points.length()
    if (size == 0) return false
    fun dist(i: Int) = waterDistance(fix.lat, fix.lon, points.getJSONObject(i).getDouble("lat"), points.getJSONObject(i).getDouble("lon"))
    val nearest = (0 until size).minBy(::dist)
    var changed = !route.has("anchor")
    if (changed) route.put("anchor", nearest)
    val direction = route.optInt("direction")
    // Before a direction is known the stored anchor is used; afterwards bearings start from the
    // currently nearest point, which is not stored.
    val anchor = if (direction == 0) route.getInt("anchor") else nearest
    val closed = route.optBoolean("closed")
    // On a loop indices wrap, e.g. anchor 0, step -1 on 5 points gives (0 - 1 + 5) % 5 = 4; on an
    // open route optJSONObject yields null past either end.
    fun neighbour(step: Int) = if (closed) points.getJSONObject((anchor + step + size) % size) else points.optJSONObject(anchor + step)
    val previous = route.optJSONObject("previous")
    val moving = previous != null && fix.at > previous.optLong("at") && fix.at - previous.optLong("at") <= 15_000 && waterDistance(fix.lat, fix.lon, previous.optDouble("lat"), previous.optDouble("lon")) >= 1.5
    // The reported course is used only at 0.8 m/s or more, or when the last two fixes show real
    // movement.
    val course = fix.course?.takeIf { (fix.speed ?: 0f) >= .8f || moving }
    // Cosine of the angle between the course and the bearing from the anchor to the given point
    fun score(candidate: JSONObject) = cos(Math.toRadians(Math.toDegrees(atan2(sin(Math.toRadians(candidate.getDouble("lon") - points.getJSONObject(anchor).getDouble("lon"))) * cos(Math.toRadians(candidate.getDouble("lat"))), cos(Math.toRadians(points.getJSONObject(anchor).getDouble("lat"))) * sin(Math.toRadians(candidate.getDouble("lat"))) - sin(Math.toRadians(points.getJSONObject(anchor).getDouble("lat"))) * cos(Math.toRadians(candidate.getDouble("lat"))) * cos(Math.toRadians(candidate.getDouble("lon") - points.getJSONObject(anchor).getDouble("lon"))))) - (course ?: 0f)))
    val forward = neighbour(1)
    val backward = neighbour(-1)
    val observed = when {
        size == 1 -> 1
        // A score above .3 means the neighbour lies within about 72.5 degrees of the course; score
        // is only reached with a non-null course.
        forward == null && backward != null && (direction == 0 || course != null && score(backward) > .3) -> -1
        backward == null && forward != null && (direction == 0 || course != null && score(forward) > .3) -> 1
        forward != null && backward != null && course != null && abs(score(forward) - score(backward)) > .4 -> if (score(forward) > score(backward)) 1 else -1
        else -> 0
    }
    // Saved for the next call; the local previous keeps the older fix, used as origin below.
    route.put("previous", JSONObject().put("lat", fix.lat).put("lon", fix.lon).put("at", fix.at))
    if (direction == 0 && observed != 0) { route.put("direction", observed); changed = true }
    else if (direction != 0 && observed != 0 && observed != direction && moving && course != null) {
        // A reversal needs repeated confirmation and enough travel from where it was first seen
        val same = route.optInt("candidate") == observed
        route.put("confirmations", if (same) route.optInt("confirmations") + 1 else 1).put("candidate", observed)
        if (!same) route.put("origin", previous)
        val origin = route.optJSONObject("origin")
        // E.g. with 6 m accuracy the fix must be 12 m from origin; below 4 m accuracy the 8 m
        // floor applies.
        if (route.optInt("confirmations") >= 2 && origin != null && waterDistance(fix.lat, fix.lon, origin.optDouble("lat"), origin.optDouble("lon")) >= maxOf(8.0, fix.accuracy * 2.0)) {
            route.put("direction", observed).put("anchor", nearest).put("confirmations", 0)
            changed = true
        }
    } else route.put("confirmations", 0).remove("candidate")
    if (!changed) return false
    val goals = JSONArray()
    val finalAnchor = route.getInt("anchor")
    // A loop lists size + 1 goals ending back at the anchor, e.g. 4 points, anchor 1, direction -1
    // give 1, 0, 3, 2, 1; adding size * 2 keeps the index non-negative.
    if (route.optInt("direction") == 0) goals.put(points.getJSONObject(finalAnchor))
    else if (closed) for (i in 0..size) goals.put(points.getJSONObject((finalAnchor + route.optInt("direction") * i + size * 2) % size))
    else if (route.optInt("direction") == 1) for (i in finalAnchor until size) goals.put(points.getJSONObject(i)) else for (i in finalAnchor downTo 0) goals.put(points.getJSONObject(i))
    data.put("goals", goals).put("goal_index", 0)
    return true
}
