/*
 * Holds the storage migration, the geodesic helpers, and the steps that start and finish a water
 * trip. beginWaterTrip writes the active trip inside a Room transaction and then starts
 * WaterNavigationService. finishWaterTrip marks that trip finished and keeps or deletes it
 * according to the payload's record flag, then stops the service and calls schedule. Trip state is
 * a JSON payload string in navigation_trips.
 */
package com.dorvevex.app

import android.content.Intent
import androidx.core.content.ContextCompat
import androidx.room.migration.Migration
import androidx.room.withTransaction
import androidx.sqlite.db.SupportSQLiteDatabase
import java.time.Instant
import java.time.LocalDate
import java.util.Locale
import java.util.UUID
import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONObject

/**
 * Moves the schema from version 1 to 2 by adding the trip and sample tables. IF NOT EXISTS makes a
 * rerun harmless, and speed and course are the only nullable sample columns.
 */
internal val WATER_MIGRATION = object : Migration(1, 2) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL("CREATE TABLE IF NOT EXISTS navigation_trips (id TEXT NOT NULL PRIMARY KEY, status TEXT NOT NULL, payload TEXT NOT NULL)")
        db.execSQL("CREATE TABLE IF NOT EXISTS navigation_samples (tripId TEXT NOT NULL, sequence INTEGER NOT NULL, segment INTEGER NOT NULL, lat REAL NOT NULL, lon REAL NOT NULL, at INTEGER NOT NULL, accuracy REAL NOT NULL, speed REAL, course REAL, PRIMARY KEY(tripId, sequence))")
    }
}

internal fun waterDistance(aLat: Double, aLon: Double, bLat: Double, bLon: Double): Double {
    val radius = 6_371_008.8
    val deltaLat = Math.toRadians(bLat - aLat)
    val deltaLon = Math.toRadians(bLon - aLon)
    // This is the haversine term. Clamping it to 0..1 keeps asin from returning NaN when rounding
    // pushes it just past 1. One degree of latitude gives about 111,195 m.
    val value = sin(deltaLat / 2).pow(2) +
            cos(Math.toRadians(aLat)) * cos(Math.toRadians(bLat)) *
            sin(deltaLon / 2).pow(2)
    return radius * 2 * asin(sqrt(value.coerceIn(0.0, 1.0)))
}

internal fun waterDistanceLabel(value: Double): String = if (value < 1_000) {
    "${value.roundToInt()} м"
} else {
    String.format(Locale.ROOT, "%.1f км", value / 1_000)
}

internal fun waterBearing(aLat: Double, aLon: Double, bLat: Double, bLon: Double): Int {
    val origin = Math.toRadians(aLat)
    val destination = Math.toRadians(bLat)
    val delta = Math.toRadians(bLon - aLon)
    val y = sin(delta) * cos(destination)
    val x = cos(origin) * sin(destination) - sin(origin) * cos(destination) * cos(delta)
    // Adding 360 maps atan2's -180..180 onto 0..360, and the final % 360 turns a result that
    // rounds to 360 into 0. From (0,0) to (0,1), y is positive and x is 0, so the result is 90.
    return ((Math.toDegrees(atan2(y, x)) + 360) % 360).roundToInt() % 360
}

/**
 * Rejects non-finite or out-of-range coordinates, accuracy outside 0..100, and timestamps more
 * than 2 s ahead of now or more than 20 s old.
 */
internal fun waterFixValid(lat: Double, lon: Double, at: Long, accuracy: Float, now: Long): Boolean =
    lat.isFinite() && lon.isFinite() && abs(lat) <= 85.0 && abs(lon) <= 180 &&
            accuracy.isFinite() && accuracy in 0f..100f && at <= now + 2_000 && now - at <= 20_000

internal suspend fun beginWaterTrip(app: FishingApplication, session: Session, points: JSONArray = JSONArray(), record: Boolean = true, autoRoute: Boolean = false) {
    val db = app.repository(session.owner).db
    db.withTransaction {
        val existing = db.water().active()
        // When a trip is already active, no new trip is made. Only an auto-route request changes
        // it, replacing auto_route and restarting goals at index 0.
        if (existing != null) {
            if (autoRoute) {
                db.water().put(existing.copy(payload = JSONObject(existing.payload).put("auto_route", automaticWaterRoute(points)).put("goals", JSONArray()).put("goal_index", 0).put("returning", false).toString()))
            }
            return@withTransaction
        }
        val id = UUID.randomUUID().toString()
        val payload = JSONObject().put("client_id", id).put("name", "Выход ${LocalDate.now()}").put("device_id", session.device).put("client_created_at", Instant.now().toString()).put("record", record).put("distance", 0.0).put("goals", points).put("goal_index", 0)
        if (autoRoute) payload.put("auto_route", automaticWaterRoute(points)).put("goals", JSONArray())
        db.water().put(WaterTrip(id, "recording", payload.toString()))
        db.journal().deleteCache("water-preview")
    }
    // Runs after the transaction in both branches, so the service also starts when an existing
    // trip was kept.
    ContextCompat.startForegroundService(app, Intent(app, WaterNavigationService::class.java).putExtra("owner", session.owner))
}

internal suspend fun finishWaterTrip(app: FishingApplication, owner: String) {
    val db = app.repository(owner).db
    db.withTransaction {
        val trip = db.water().active() ?: return@withTransaction
        val payload = JSONObject(trip.payload).put("ended_at", System.currentTimeMillis())
        db.water().put(trip.copy(status = "finished", payload = payload.toString()))
        // record defaults to true when absent. A non-recording trip leaves no trip row or samples
        // behind.
        if (payload.optBoolean("record", true)) db.journal().put(CacheEntry("water-preview", trip.id))
        else {
            db.water().deleteSamples(trip.id)
            db.water().deleteTrip(trip.id)
        }
    }
    app.stopService(Intent(app, WaterNavigationService::class.java))
    app.schedule(owner)
}
