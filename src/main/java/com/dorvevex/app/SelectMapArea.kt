/*
 * Stores the advisorSquare area for the map center and an empty plan list, then calls onSelect and
 * onAdvisor once both writes finish.
 */
package com.dorvevex.app

import org.maplibre.android.geometry.LatLng

internal suspend fun selectMapArea(repo: JournalRepository, center: LatLng, onSelect: (Double, Double) -> Unit, onAdvisor: () -> Unit) {
    repo.dao.put(CacheEntry("advisor-v2-area", advisorSquare(center.latitude, center.longitude)))
    repo.dao.put(CacheEntry("advisor-v2-map-plan", "[]"))
    onSelect(center.latitude, center.longitude)
    onAdvisor()
}
