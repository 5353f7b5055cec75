/*
 * Refreshes the numbered forecast-zones sources once the map is ready. The collection at index n
 * goes to source forecast-zones-n, and any list entry with no matching source in the style is
 * skipped.
 */
package com.dorvevex.app

import androidx.compose.runtime.MutableState
import org.maplibre.android.maps.MapView
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.FeatureCollection

internal fun updateForecastZones(
    mapView: MapView,
    ready: MutableState<Boolean>,
    zoneFeatures: List<FeatureCollection>,
    showZones: MutableState<Boolean>,
) {
    if (!ready.value) return
    mapView.getMapAsync { map ->
        // Hidden zones are cleared by giving their source an empty collection.
        zoneFeatures.forEachIndexed { index, collection ->
            map.style?.getSourceAs<GeoJsonSource>("forecast-zones-$index")?.setGeoJson(
                if (showZones.value) collection else FeatureCollection.fromFeatures(emptyList()),
            )
        }
    }
}
