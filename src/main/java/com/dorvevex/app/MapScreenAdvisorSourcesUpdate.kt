/*
 * Replaces the data of the three advisor GeoJSON sources on the map style with the given
 * collections, but only once the map is ready.
 */
package com.dorvevex.app

import androidx.compose.runtime.MutableState
import org.maplibre.android.maps.MapView
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.FeatureCollection

internal fun updateAdvisorSources(
    mapView: MapView,
    ready: MutableState<Boolean>,
    advisorSquareFeatures: FeatureCollection,
    advisorFeatures: FeatureCollection,
    advisorAreas: FeatureCollection,
) {
    if (!ready.value) return
    // Each source is looked up by id. A missing style or source skips only that one update, with
    // no error.
    mapView.getMapAsync { map ->
        map.style?.getSourceAs<GeoJsonSource>("advisor-square")?.setGeoJson(advisorSquareFeatures)
        map.style?.getSourceAs<GeoJsonSource>("advisor-v2")?.setGeoJson(advisorFeatures)
        map.style?.getSourceAs<GeoJsonSource>("advisor-v2-areas")?.setGeoJson(advisorAreas)
    }
}
