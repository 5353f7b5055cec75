/*
 * Stores the trip id under a water-preview cache entry, then opens the map.
 */
package com.dorvevex.app

suspend fun saveWaterPreview(repository: JournalRepository, trip: WaterTrip, onMap: () -> Unit) {
    repository.db.journal().put(CacheEntry("water-preview", trip.id))
    onMap()
}
