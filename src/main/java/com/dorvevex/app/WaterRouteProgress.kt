/*
 * Decides when navigation fixes have reached or passed the current goal and returns the goal index
 * to use next. update keeps the last accepted fix, an optional pinned origin, and a count of
 * consecutive passing fixes. All of these are cleared when the trip, index or goal coordinates
 * change. A goal advances only after two passing fixes in a row.
 */
package com.dorvevex.app

import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import org.json.JSONArray
import org.json.JSONObject

@Suppress("unused")
internal class WaterRouteProgress {
    private var key = ""
    private var previous: WaterFix? = null
    private var origin: WaterFix? = null
    private var confirmations = 0

    fun reset() {
        key = ""
        previous = null
        origin = null
        confirmations = 0
    }

    fun update(trip: String, goals: JSONArray, index: Int, fix: WaterFix): Int {
        val current = goals.optJSONObject(index)
        // A fix with accuracy worse than 25 m, or an index with no goal, discards all progress.
        if (current == null || fix.accuracy > 25) {
            reset()
            return index
        }
        val next = goals.optJSONObject(index + 1)
        val coordinateKey = "$trip:$index:$current:$next"
        if (key != coordinateKey) {
            reset()
            key = coordinateKey
        }
        var baseline = previous
        // A fix less than 1 s after the last accepted one is ignored and does not become the
        // baseline. A gap over 15 s restarts the check without a baseline.
        if (baseline != null && fix.at - baseline.at < 1_000) return index
        if (baseline != null && fix.at - baseline.at > 15_000) {
            baseline = null
            origin = null
            confirmations = 0
        }
        previous = fix
        val targetLat = current.getDouble("lat")
        val targetLon = current.getDouble("lon")
        val distance = waterDistance(targetLat, targetLon, fix.lat, fix.lon)
        // Accuracy times 1.5, clamped to 15..30 m. For example, accuracy 12 gives 18 m, 4 gives 15
        // m and 25 gives 30 m.
        val tolerance = max(15.0, min(30.0, fix.accuracy * 1.5))
        var passed = distance <= tolerance
        if (!passed && next != null && baseline != null) {
            val nextLat = next.getDouble("lat")
            val nextLon = next.getDouble("lon")
            val corridor = waterDistance(targetLat, targetLon, nextLat, nextLon)
            val angularDistance = distance / 6_371_008.8
            val direction = bearingRadians(targetLon, targetLat, fix.lat, fix.lon) - bearingRadians(targetLon, targetLat, nextLat, nextLon)
            // alongTrack is the distance along the leg from the goal toward the next goal.
            // corridorDistance is the perpendicular offset from that leg.
            val alongTrack = atan2(sin(angularDistance) * cos(direction), cos(angularDistance)) * 6_371_008.8
            val corridorDistance = abs(asin((sin(angularDistance) * sin(direction)).coerceIn(-1.0, 1.0))) * 6_371_008.8
            val nextDistance = waterDistance(fix.lat, fix.lon, nextLat, nextLon)
            val advanced = waterDistance(baseline.lat, baseline.lon, nextLat, nextLon) - nextDistance
            // The fix also passes when it is past the goal along the leg by more than tolerance
            // plus 5 m and not beyond the leg's end. It must also lie within the corridor width,
            // be nearer the next goal than the leg length, and be at least 0.25 m closer to the
            // next goal than the baseline was.
            passed = nextDistance <= tolerance ||
                alongTrack > tolerance + 5 &&
                alongTrack <= corridor + tolerance &&
                corridorDistance <= max(25.0, fix.accuracy * 2.0) &&
                nextDistance < corridor &&
                advanced >= 0.25
            // While fixes move away from the goal and toward the next one, the first such baseline
            // is pinned as the origin. Travel from that origin of at least max(10, twice the worse
            // accuracy) also counts as passing.
            if (distance - waterDistance(baseline.lat, baseline.lon, targetLat, targetLon) >= 0.25 && advanced >= 0.25) {
                val pinnedOrigin = origin ?: baseline.also { origin = it }
                val displacement = waterDistance(pinnedOrigin.lat, pinnedOrigin.lon, fix.lat, fix.lon)
                passed = passed || displacement >= max(10.0, max(pinnedOrigin.accuracy, fix.accuracy) * 2.0)
            } else {
                origin = null
            }
        }
        confirmations = if (passed) confirmations + 1 else 0
        if (confirmations < 2) return index
        reset()
        // Clearing state first means the next goal starts with a fresh key and zero confirmations.
        return min(index + 1, goals.length())
    }

    private fun bearingRadians(originLon: Double, originLat: Double, targetLat: Double, targetLon: Double): Double {
        val delta = Math.toRadians(targetLon - originLon)
        val start = Math.toRadians(originLat)
        val end = Math.toRadians(targetLat)
        return atan2(sin(delta) * cos(end), cos(start) * sin(end) - sin(start) * cos(end) * cos(delta))
    }
}
