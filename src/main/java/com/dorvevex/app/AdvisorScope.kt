/*
 * Builds the square bbox string that scopes advisor runs, and filters or trims run JSON against
 * it. Scopes are compared as plain strings, so the bbox text must match exactly.
 */
package com.dorvevex.app

import kotlin.math.cos

import org.json.JSONArray
import org.json.JSONObject

fun advisorSquare(lat: Double, lon: Double, radius: Double = 1500.0): String {
    // Converts metres to degrees: 111320 m per degree of latitude, widened for longitude by
    // 1/cos(lat). At lat 60 and 1500 m, dLat ≈ 0.01348 and dLon ≈ 0.02695.
    val dLat = radius / 111320.0
    val dLon = dLat / cos(Math.toRadians(lat))
    return listOf(lon - dLon, lat - dLat, lon + dLon, lat + dLat).joinToString(",")
}

fun advisorRunMatches(run: JSONObject, species: String, bbox: String, dates: Set<String>): Boolean {
    val query = run.optJSONObject("query") ?: return false
    return query.optString("bbox") == bbox &&
        query.optInt("species_id", 0) == (species.toIntOrNull() ?: 0) &&
        query.optString("date") in dates
}

fun advisorSpeciesPlan(run: JSONObject, species: Int): JSONObject {
    val speciesRecommendations = run.getJSONArray("recommendations").objects()
        .filter { it.optInt("species_id") == species }
    val zoneIds = speciesRecommendations.map { it.optString("zone_id") }.toSet()
    // The run is copied through its JSON text, so the caller's object is left unchanged. Only this
    // species' recommendations and the zones they reference are kept.
    return JSONObject(run.toString())
        .put("recommendations", JSONArray(speciesRecommendations))
        .put("zones", JSONArray(run.getJSONArray("zones").objects().filter { it.optString("id") in zoneIds }))
}

fun advisorMapRun(raw: String?, bbox: String?): JSONObject? {
    val run = currentAdvisorMapRun(raw)
    val runScope = run?.optJSONObject("query")?.optString("bbox", "").orEmpty()
    // A run is kept only when its query bbox is set and equals the requested bbox, or when no bbox
    // is requested. optString turns a JSON null into the text null, which is rejected too.
    return run?.takeIf { runScope.isNotBlank() && runScope != "null" && (bbox == null || runScope == bbox) }
}
