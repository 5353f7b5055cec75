package com.dorvevex.app

import org.json.JSONArray
import org.maplibre.android.geometry.LatLngBounds

/** Saves map bounds as `[west, south, east, north]` JSON in the cache. */
internal suspend fun saveWaterMapBounds(repo: JournalRepository, bounds: LatLngBounds) {
    // Southwest gives west and south, northeast gives east and north; readers depend on this
    // order.
    val json = JSONArray(
        listOf(
            bounds.southWest.longitude,
            bounds.southWest.latitude,
            bounds.northEast.longitude,
            bounds.northEast.latitude,
        ),
    ).toString()
    // Readers must use this same cache key.
    repo.dao.put(CacheEntry("water-map-bounds", json))
}
