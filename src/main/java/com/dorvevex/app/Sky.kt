/*
 * Estimates sunrise, sunset and the Moon phase name for a point at an instant. The local date
 * comes from shifting the instant by longitude. The phase is the fraction of a fixed cycle length
 * that has passed since a reference instant. Each solar event comes from an approximate sunrise
 * equation solved for that date.
 */
package com.dorvevex.app

import java.time.Instant
import java.time.ZoneOffset
import kotlin.math.acos
import kotlin.math.asin
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.roundToLong
import kotlin.math.sin
import kotlin.math.tan

fun skyAt(lat: Double, lon: Double, now: Instant = Instant.now()): SkyConditions {
    // Longitude divided by 15 gives an hour offset: longitude 30 adds 2 hours, so 23:00 UTC falls
    // on the next local date.
    val current = now.plusMillis((lon / 15 * 3_600_000).roundToLong()).atZone(ZoneOffset.UTC).toLocalDate()
    // The remainder is negative before the reference instant; adding 1 and taking % 1 again keeps
    // cycle in [0,1).
    val cycle = ((now.toEpochMilli() - Instant.parse("2000-01-06T18:14:00Z").toEpochMilli()) / 2_551_442_861.088 % 1 + 1) % 1
    // Rounding cycle times 8 picks the nearest of eight names: cycle 0.95 gives 8, which % 8 wraps
    // to index 0.
    val moonName = listOf("Новолуние", "Растущий серп", "Первая четверть", "Растущая Луна", "Полнолуние", "Убывающая Луна", "Последняя четверть", "Убывающий серп")[floor(cycle * 8 + .5).toInt() % 8]
    fun solarEvent(rise: Boolean): Instant? {
        val dayOfYear = current.dayOfYear
        // Takes the day of year plus a first guess of 06:00 or 18:00 local time, converted to UTC,
        // as a fraction of a day.
        val day = dayOfYear + ((if (rise) 6 else 18) - lon / 15) / 24
        val anomaly = .9856 * day - 3.289
        val trueLongitude = circle(anomaly + 1.916 * sin(radians(anomaly)) + .02 * sin(radians(2 * anomaly)) + 282.634)
        val rightAscension = circle(degrees(atan(.91764 * tan(radians(trueLongitude)))))
        // atan returns only -90 to 90 degrees, so this shift puts right ascension in the same
        // quadrant as the true longitude.
        val quadrant = 90 * floor(trueLongitude / 90) - 90 * floor(rightAscension / 90)
        val rightAscensionHours = (rightAscension + quadrant) / 15
        val sinDeclination = .39782 * sin(radians(trueLongitude))
        val declination = asin(sinDeclination)
        val cosHour = (cos(radians(90.833)) - sinDeclination * sin(radians(lat))) /
            (cos(declination) * cos(radians(lat)))
        // A cosine outside [-1,1], or one that is not finite, means the sun does not cross the
        // horizon that day, so the event is null.
        if (!cosHour.isFinite() || cosHour < -1 || cosHour > 1) return null
        val hourAngle = if (rise) 360 - degrees(acos(cosHour)) else degrees(acos(cosHour))
        val numericalHours = hourAngle / 15 + rightAscensionHours - .06571 * day - 6.622 - lon / 15
        // Folds negative or large hour values into [0,24): -1.5 becomes 22.5.
        val hours = (numericalHours % 24 + 24) % 24
        val utc = current.atStartOfDay(ZoneOffset.UTC).toInstant()
            .plusMillis((hours * 3_600_000).roundToLong())
        // Сдвиг на сутки, если по местному времени событие попало на соседнюю дату.
        val localEvent = utc.plusMillis((lon / 15 * 3_600_000).roundToLong())
        val localEventDate = localEvent.atZone(ZoneOffset.UTC).toLocalDate()
        return when {
            // Moves the event back or forward one day so that it falls on the computed local date.
            localEventDate.isAfter(current) -> utc.minusSeconds(86_400)
            localEventDate.isBefore(current) -> utc.plusSeconds(86_400)
            else -> utc
        }
    }
    return SkyConditions(solarEvent(true), solarEvent(false), moonName)
}

private fun radians(value: Double) = Math.toRadians(value)
private fun degrees(value: Double) = Math.toDegrees(value)
private fun circle(value: Double) = ((value % 360) + 360) % 360
