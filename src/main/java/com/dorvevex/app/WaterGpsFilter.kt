/*
 * Cleans a stream of GPS fixes by dropping invalid, out-of-order and degraded ones, holding a
 * large jump until the next fix confirms it, snapping small jitter to the last position and
 * filling in a course. The last accepted fix and one pending jump persist between calls. Each
 * stream therefore needs fixes in time order and needs reset to start over. location wraps update
 * for Android Location objects.
 */
package com.dorvevex.app

import android.location.Location
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

internal class WaterGpsFilter {
    private var last: WaterFix? = null
    private var candidate: WaterFix? = null

    fun reset() { last = null; candidate = null }

    fun update(fix: WaterFix, now: Long = System.currentTimeMillis()): WaterFix? {
        if (!waterFixValid(fix.lat, fix.lon, fix.at, fix.accuracy, now)) return null
        val previous = last
        if (previous != null && fix.at <= previous.at) return null
        var filtered = fix
        // Checks apply only within 20 s of the last accepted fix; after a longer gap any valid fix
        // is taken as is.
        if (previous != null && fix.at - previous.at <= 20_000L) {
            val dt = (fix.at - previous.at) / 1000.0
            val moved = waterDistance(previous.lat, previous.lon, fix.lat, fix.lon)
            if (fix.accuracy > max(25f, previous.accuracy * 3) && moved < fix.accuracy) return null
            // E.g. 2 s apart with 5 m accuracy on both allows max(35, 70 + 5 + 5) = 80 m.
            val maxJump = maxOf(35.0, dt * 35.0 + previous.accuracy + fix.accuracy)
            if (moved > maxJump) {
                // A jump is only accepted once a following fix lands close to it
                val pending = candidate
                val confirms = pending != null && fix.at > pending.at && waterDistance(pending.lat, pending.lon, fix.lat, fix.lon) < max(10.0, min(25.0, fix.accuracy.toDouble()))
                candidate = fix
                if (!confirms) return null
            }
            val stationary = fix.speed == null || !(fix.speed >= 0.8f)
            // Null or NaN speed counts as stationary; e.g. accuracies 8 and 12 give a 5 m radius,
            // while moving it is 1.5 m.
            val radius = if (stationary) max(2.0, min(8.0, (previous.accuracy + fix.accuracy) / 4.0)) else 1.5
            // Small movements are treated as jitter and snapped to the previous position
            if (moved < radius) filtered = filtered.copy(lat = previous.lat, lon = previous.lon)
        }
        // Device course counts only if finite and within 0 to 360; 360 becomes 0.
        val course = fix.course?.takeIf(Float::isFinite)?.takeIf { it in 0f..360f }?.rem(360f)
        val heading = when {
            previous == null || fix.at - previous.at > 20_000L -> previous?.course
            // A snapped fix has moved 0 m, so it keeps the previous course.
            waterDistance(previous.lat, previous.lon, filtered.lat, filtered.lon) >= max(3.0, min(10.0, fix.accuracy / 2.0)) -> {
                val deltaLon = Math.toRadians(filtered.lon - previous.lon)
                val lat1 = Math.toRadians(previous.lat)
                val lat2 = Math.toRadians(filtered.lat)
                (Math.toDegrees(atan2(sin(deltaLon) * cos(lat2), cos(lat1) * sin(lat2) - sin(lat1) * cos(lat2) * cos(deltaLon))) + 360.0) % 360.0
            }
            else -> previous?.course
        }
        filtered = filtered.copy(course = (course ?: heading)?.toFloat())
        candidate = null
        last = filtered
        return filtered
    }

    fun location(raw: Location): Location? {
        val fix = update(WaterFix(raw.latitude, raw.longitude, raw.time, if (raw.hasAccuracy()) raw.accuracy else Float.NaN, if (raw.hasSpeed()) raw.speed else null, if (raw.hasBearing()) raw.bearing else null)) ?: return null
        // Returns a copy of raw with filtered coordinates, and a bearing only when a course
        // exists.
        return Location(raw).also {
            it.latitude = fix.lat
            it.longitude = fix.lon
            fix.course?.let { course -> it.bearing = course }
        }
    }
}
