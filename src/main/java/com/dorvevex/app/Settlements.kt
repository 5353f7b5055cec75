/*
 * Parses tab-separated lines of name, latitude and longitude into settlements, and finds the
 * settlement closest to a given point. Coordinates are converted to radians when loaded, so the
 * search can compare them with the query point after the same conversion.
 */
package com.dorvevex.app

import java.io.BufferedReader
import java.io.Reader
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin

fun readSettlements(reader: Reader): List<Settlement> {
    val buffered = if (reader is BufferedReader) reader else BufferedReader(reader)
    return buffered.lineSequence().mapNotNull {
        val parts = it.split('\t')
        // A missing or non-numeric field drops only that line and does not fail the whole read.
        val latitude = parts.getOrNull(1)?.toDoubleOrNull() ?: return@mapNotNull null
        val longitude = parts.getOrNull(2)?.toDoubleOrNull() ?: return@mapNotNull null
        // Lines with extra columns, blank names or out-of-range degrees, such as latitude 91, are
        // skipped too.
        if (parts.size != 3 || parts[0].isBlank() || !latitude.isFinite() || !longitude.isFinite() ||
            kotlin.math.abs(latitude) > 90.0 || kotlin.math.abs(longitude) > 180.0
        ) return@mapNotNull null
        Settlement(parts[0], Math.toRadians(latitude), Math.toRadians(longitude))
    }.toList()
}

fun nearestSettlement(places: List<Settlement>, latitude: Double, longitude: Double): String? {
    if (!latitude.isFinite() || !longitude.isFinite() || kotlin.math.abs(latitude) > 90.0 || kotlin.math.abs(longitude) > 180.0) return null
    val lat = Math.toRadians(latitude)
    val lon = Math.toRadians(longitude)
    return places.minByOrNull { place ->
        val deltaLat = lat - place.latitude
        val deltaLon = lon - place.longitude
        // This is the haversine term without the final arcsine. It grows as distance grows, so the
        // smallest value marks the nearest place. An empty list gives null.
        sin(deltaLat / 2).pow(2) + cos(lat) * cos(place.latitude) * sin(deltaLon / 2).pow(2)
    }?.name
}
