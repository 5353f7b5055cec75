/*
 * Turns advisor candidates and zones into map labels, colours and polygons, and picks the
 * still-valid run from a cached JSON array. Each zone is drawn as a circle on the sphere around
 * its anchor. When search bounds are given, that circle is clipped to the bounding box one side at
 * a time.
 */
package com.dorvevex.app

import java.time.Instant
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

import org.json.JSONArray
import org.json.JSONObject

/**
 * A missing or unknown opportunity_level falls to the last label. The colour function uses the
 * same three cases.
 */
fun advisorOpportunityLabel(candidate: JSONObject): String =
    when (candidate.optString("opportunity_level")) {
        "high" -> "Наиболее перспективная"
        "medium" -> "Перспективная"
        else -> "Для проверки"
    }

fun advisorOpportunityColor(candidate: JSONObject): String =
    when (candidate.optString("opportunity_level")) {
        "high" -> "#16845b"
        "medium" -> "#147dcc"
        else -> "#bb7915"
    }

internal fun currentAdvisorMapRun(raw: String?, now: Instant = Instant.now()): JSONObject? = runCatching {
    // Only the first array element is considered. Bad JSON, or an expires_at that is missing,
    // unparsable or already passed, gives null.
    JSONArray(raw ?: "[]").optJSONObject(0)
        ?.takeIf { Instant.parse(it.getString("expires_at")).isAfter(now) }
}.getOrNull()

fun advisorZoneRing(zone: JSONObject): List<Pair<Double, Double>> {
    val anchor = zone.getJSONArray("anchor")
    val lon = anchor.getDouble(0)
    val lat = Math.toRadians(anchor.getDouble(1))
    // The radius in metres divided by the mean Earth radius gives the angular distance.
    val angular = zone.getDouble("radius_m") / 6_371_008.8
    // 64 points on a circle of radius_m around the anchor; the 65th repeats the first.
    val radial = List(65) { index ->
        val bearing = Math.PI * (index % 64) / 32
        // Spherical destination-point formula: the point reached from the anchor along this
        // bearing at that angular distance. Pairs are (lon, lat) in degrees.
        val ringLat = asin(sin(lat) * cos(angular) + cos(lat) * sin(angular) * cos(bearing))
        lon + Math.toDegrees(atan2(sin(bearing) * sin(angular) * cos(lat),
            cos(angular) - sin(lat) * sin(ringLat))) to Math.toDegrees(ringLat)
    }
    val bounds = zone.optJSONArray("search_bounds") ?: return radial
    // The closing duplicate is dropped so each edge is handled once while clipping; it is added
    // back at the end.
    var clipped = radial.dropLast(1)
    fun coord(point: Pair<Double, Double>, axis: Int) = if (axis == 0) point.first else point.second
    fun inside(point: Pair<Double, Double>, axis: Int, value: Double, minimum: Boolean) =
        if (minimum) coord(point, axis) >= value else coord(point, axis) <= value
    // Clip the ring against each side of the search bounds in turn.
    for ((axis, value, minimum) in listOf(
        Triple(0, bounds.getDouble(0), true), Triple(0, bounds.getDouble(2), false),
        Triple(1, bounds.getDouble(1), true), Triple(1, bounds.getDouble(3), false))) {
        // Each pass keeps the vertices on the inner side of one bound (lon ≥ west, lon ≤ east, lat
        // ≥ south, lat ≤ north). It inserts a crossing point wherever the edge from the previous
        // vertex, wrapping around from the last one, changes side.
        clipped = clipped.flatMapIndexed { index, current ->
            val previous = clipped[(index + clipped.size - 1) % clipped.size]
            val currentInside = inside(current, axis, value, minimum)
            val previousInside = inside(previous, axis, value, minimum)
            buildList {
                if (currentInside != previousInside) {
                    // Linear interpolation along the edge. Previous lon 10, current lon 12 and
                    // bound 11 give fraction 0.5, so the new point takes the midpoint latitude. A
                    // change of side ensures the divisor is not zero.
                    val fraction = (value - coord(previous, axis)) / (coord(current, axis) - coord(previous, axis))
                    add(if (axis == 0) value to (previous.second + fraction * (current.second - previous.second))
                        else (previous.first + fraction * (current.first - previous.first)) to value)
                }
                if (currentInside) add(current)
            }
        }
    }
    // Fewer than three points enclose no area and give an empty ring; otherwise the ring is closed
    // again.
    return clipped.takeIf { it.size >= 3 }?.let { it + it.first() } ?: emptyList()
}
