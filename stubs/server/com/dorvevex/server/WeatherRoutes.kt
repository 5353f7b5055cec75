// Part of the stand-in for the app's backend (stubs/server): weather from a deterministic model of place and time.
package com.dorvevex.server

import java.time.Duration
import java.time.Instant
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.round
import kotlin.math.sin
import org.json.JSONObject

// Shown by the weather sheet's source button: the figures are this model's, not a provider's.
const val WEATHER_ATTRIBUTION = "Расчётная модель сервера: по координатам, дате и часу"

/** Conditions at one place and moment; the weather endpoints and the advice read the same model. */
class Conditions(
    val airTemp: Double,
    val waterTemp: Double,
    val windSpeed: Double,
    val windDirection: Double,
    val pressure: Double,
    val humidity: Double,
    val cloud: Double,
    val precipitation: Double,
    val precipitationChance: Double,
    val night: Boolean,
) {
    /** A MET Norway symbol code, the vocabulary the app's weather art reads. */
    val code: String get() {
        val sky = if (night) "_night" else "_day"
        return when {
            precipitation > 0 && airTemp <= 0 -> if (precipitation < 0.5) "lightsnow" else if (precipitation > 1.5) "heavysnow" else "snow"
            precipitation > 0 && airTemp < 2.5 -> "sleet"
            precipitation > 1.5 && airTemp > 18 -> "rainandthunder"
            precipitation > 0 -> if (precipitation < 0.5) "lightrain" else if (precipitation > 2.5) "heavyrain" else "rain"
            humidity >= 97 && windSpeed < 1.5 -> "fog"
            cloud < 15 -> "clearsky$sky"
            cloud < 35 -> "fair$sky"
            cloud < 80 -> "partlycloudy$sky"
            else -> "cloudy"
        }
    }

    fun json(): JSONObject = JSONObject().put("air_temp_c", airTemp).put("wind_speed_mps", windSpeed)
        .put("wind_direction_deg", windDirection).put("pressure_hpa", pressure).put("humidity_pct", humidity)
        .put("cloud_pct", cloud).put("precipitation_mm", precipitation).put("weather_code", code)
}

private fun wave(hours: Double, days: Double, phase: Double) = sin(2 * PI * hours / (24 * days) + phase)

private fun tenth(value: Double) = round(value * 10) / 10

/**
 * Temperature follows latitude, the day of the year (lagged for water) and the solar hour; pressure,
 * cloud and wind follow slow waves whose phase drifts with the place, so neighbours share weather.
 */
fun conditionsAt(lat: Double, lon: Double, at: Instant): Conditions {
    val hours = at.epochSecond / 3600.0
    val utc = at.atZone(ZoneOffset.UTC)
    val day = utc.dayOfYear + utc.hour / 24.0
    val solarHour = ((utc.hour + utc.minute / 60.0 + lon / 15) % 24 + 24) % 24
    val a = 0.6 * wave(hours, 4.3, lat * 0.11 + lon * 0.07) + 0.4 * wave(hours, 7.9, lon * 0.05 - lat * 0.03)
    val b = 0.55 * wave(hours, 2.7, lon * 0.09 + 1.3) + 0.45 * wave(hours, 5.3, lat * 0.08 + 2.1)
    val c = wave(hours, 1.6, lat * 0.13 - lon * 0.04 + 0.7)
    val pressure = 1013 + 14 * a
    val cloud = (55 - 40 * a + 25 * b).coerceIn(0.0, 100.0)
    // Warmest about 16 July in the north, mid-January in the south.
    val hemisphere = if (lat >= 0) 1.0 else -1.0
    val mean = 27 - 0.4 * abs(lat)
    val amplitude = 0.25 * abs(lat)
    fun seasonal(lag: Double) = mean + hemisphere * amplitude * cos(2 * PI * (day - 197 - lag) / 365.25)
    val diurnal = (3 + 4 * (1 - cloud / 100)) * cos(2 * PI * (solarHour - 15) / 24)
    val air = seasonal(0.0) + diurnal + 3 * b
    val wind = (3 + 2.5 * c + 0.12 * abs(pressure - 1013)).coerceAtLeast(0.0)
    val precipitation = if (cloud > 70) (cloud - 70) / 30 * 3 * (0.5 + 0.5 * c) else 0.0
    // The sun's elevation from its declination and hour angle decides day or night.
    val declination = Math.toRadians(23.44) * sin(2 * PI * (284 + day) / 365.25)
    val latitude = Math.toRadians(lat)
    val elevation = asin(sin(latitude) * sin(declination) +
        cos(latitude) * cos(declination) * cos(Math.toRadians(15 * (solarHour - 12))))
    return Conditions(
        airTemp = tenth(air),
        waterTemp = tenth(seasonal(25.0).coerceAtLeast(1.0)),
        windSpeed = tenth(wind),
        windDirection = round(((225 + 100 * b + 60 * c) % 360 + 360) % 360),
        pressure = tenth(pressure),
        humidity = round((60 + 0.35 * cloud - 1.5 * diurnal).coerceIn(20.0, 100.0)),
        cloud = round(cloud),
        precipitation = tenth(precipitation),
        precipitationChance = round(((cloud - 45) * 2).coerceIn(0.0, 100.0)),
        night = elevation < 0,
    )
}

/** A coordinate from the query; a missing, malformed or out-of-range one is a validation error. */
fun Call.coordinate(name: String, limit: Double): Double =
    query(name)?.toDoubleOrNull()?.takeIf { it.isFinite() && abs(it) <= limit } ?: throw ApiError(400, "validation_failed")

internal fun StubServer.weatherRoutes() {
    route("GET", "weather/current") { call ->
        call.account
        val lat = call.coordinate("lat", 90.0)
        val lon = call.coordinate("lon", 180.0)
        val at = now().truncatedTo(ChronoUnit.SECONDS)
        ok(JSONObject().put("provider", "model").put("attribution", WEATHER_ATTRIBUTION).put("stale", false)
            .put("items", jsonArray(listOf(conditionsAt(lat, lon, at).json().put("observed_at", iso(at))))))
    }
    route("GET", "weather/forecast") { call ->
        val account = call.account
        val lat = call.coordinate("lat", 90.0)
        val lon = call.coordinate("lon", 180.0)
        val first = now().truncatedTo(ChronoUnit.HOURS).plus(Duration.ofHours(1))
        // The free plan's forecast covers 24 hours (the plan text on EntitlementsScreen).
        val items = (0L until if (account.paid(now())) 48L else 24L).map { offset ->
            val start = first.plus(Duration.ofHours(offset))
            val hour = conditionsAt(lat, lon, start)
            val next = conditionsAt(lat, lon, start.plus(Duration.ofHours(1)))
            JSONObject().put("valid_at", iso(start)).put("icon", "condition").put("weather_code", hour.code)
                .put("temperature_c", JSONObject().put("min", minOf(hour.airTemp, next.airTemp)).put("max", maxOf(hour.airTemp, next.airTemp)))
                .put("precipitation_probability_pct", hour.precipitationChance).put("cloud_pct", hour.cloud)
                .put("precipitation_mm", hour.precipitation).put("wind_speed_mps", hour.windSpeed)
                .put("wind_direction_deg", hour.windDirection)
        }
        ok(JSONObject().put("provider", "model").put("attribution", WEATHER_ATTRIBUTION).put("items", jsonArray(items)))
    }
}
