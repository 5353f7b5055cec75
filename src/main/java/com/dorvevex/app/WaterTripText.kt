package com.dorvevex.app

import java.time.Instant
import org.json.JSONObject

// A trip starts at its first stored fix (started_at); until the service has one, when it was created.
private val WaterTrip.startedAtMillis: Long
    get() = JSONObject(payload).let {
        it.optLong("started_at", Instant.parse(it.getString("client_created_at")).toEpochMilli())
    }

internal val WaterTrip.startedAtText: String
    get() = localTime(Instant.ofEpochMilli(startedAtMillis).toString())

// Runs to ended_at for a finished trip, else to now; the active trip's payload changes with every fix.
internal val WaterTrip.durationText: String
    get() = "${((JSONObject(payload).optLong("ended_at", System.currentTimeMillis()) - startedAtMillis) / 60_000).coerceAtLeast(0)} мин"
