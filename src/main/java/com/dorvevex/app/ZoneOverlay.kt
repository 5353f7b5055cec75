/*
 * Turns a cached zone recommendation into map polygons when the stored mode matches the season,
 * the target lies within 0.02 degrees of the selected point in both axes, and the forecast has not
 * expired. Any failed check, or unparsable JSON, gives a null summary and three empty collections,
 * so callers can always index buckets 0 to 2. Valid zones are sorted by score into low, middle and
 * high buckets.
 */
package com.dorvevex.app

import java.time.Instant
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject
import org.maplibre.geojson.Feature
import org.maplibre.geojson.FeatureCollection
import org.maplibre.geojson.Point
import org.maplibre.geojson.Polygon

// Builds the zone overlay: it parses the raw and target JSON, checks the fishing mode and map point,
// and groups the valid zone boundaries into feature collections by score.
/** Reads unexpired zone overlays matching the selected map point and fishing mode. */
internal fun zoneOverlay(
    raw: String?,
    target: String?,
    mapPoint: Pair<Double, Double>?,
    iceMode: Boolean,
): Pair<JSONObject?, List<FeatureCollection>> {
    val empty = List(3) { FeatureCollection.fromFeatures(emptyList()) }
    // A null input returns from zoneOverlay itself, from inside the lambda.
    val payload = runCatching { JSONObject(raw ?: return null to empty) }.getOrNull()
        ?: return null to empty
    val selected = runCatching { JSONObject(target ?: return null to empty) }.getOrNull()
        ?: return null to empty
    val mode = payload.optString("fishing_mode", "open_water")
    val selectedMode = if (iceMode) "ice" else "open_water"
    if (mode != selectedMode) return null to empty
    // For example, a target latitude of 55.75 against a point at 55.765 differs by 0.015, so it
    // passes.
    if (mapPoint == null ||
        abs(selected.optDouble("lat") - mapPoint.first) > 0.02 ||
        abs(selected.optDouble("lon") - mapPoint.second) > 0.02
    ) {
        return null to empty
    }
    val expiresAt = runCatching {
        Instant.parse(payload.getString("valid_to"))
    }.getOrNull()
    if (expiresAt == null || expiresAt.isBefore(Instant.now())) return null to empty
    val buckets = List(3) { mutableListOf<Feature>() }
    val zones = payload.optJSONArray("zones") ?: JSONArray()
    for (index in 0 until zones.length()) {
        val zone = zones.optJSONObject(index) ?: continue
        val ring = zone.optJSONArray("boundary") ?: continue
        // Rings need at least four positions, because a closed polygon repeats its first one.
        // Entries that are not arrays are dropped, and the count is checked again.
        if (ring.length() < 4) continue
        val points = (0 until ring.length()).mapNotNull { pointIndex ->
            ring.optJSONArray(pointIndex)?.let {
                Point.fromLngLat(it.optDouble(0), it.optDouble(1))
            }
        }
        if (points.size < 4 || points.maxOf { it.longitude() } - points.minOf { it.longitude() } >= 180) {
            continue
        }
        // A score of 75 or more goes to bucket 2, and 50 up to 75 goes to bucket 1. A missing
        // score gives NaN, so both comparisons fail and the zone goes to bucket 0.
        val bucket = when {
            zone.optDouble("score") >= 75 -> 2
            zone.optDouble("score") >= 50 -> 1
            else -> 0
        }
        buckets[bucket].add(Feature.fromGeometry(Polygon.fromLngLats(listOf(points))))
    }
    return payload to buckets.map(FeatureCollection::fromFeatures)
}
