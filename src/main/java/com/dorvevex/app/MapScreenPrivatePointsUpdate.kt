/*
 * Registers a marker image in the map style for each private point, then loads the point features
 * into the private-points source. All of this runs inside the map callback, and only once the map
 * is ready. Images are added before the source data is replaced.
 */
package com.dorvevex.app

import android.content.Context
import androidx.compose.runtime.MutableState
import org.json.JSONObject
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.FeatureCollection

internal fun updatePrivatePoints(
    mapView: MapView,
    ready: MutableState<Boolean>,
    points: List<JSONObject>,
    pointFeatures: FeatureCollection,
    context: Context,
) {
    if (!ready.value) return
    mapView.getMapAsync { map -> addPrivatePointImages(points, pointFeatures, context, map) }
}

private fun addPrivatePointImages(
    points: List<JSONObject>,
    pointFeatures: FeatureCollection,
    context: Context,
    map: MapLibreMap,
) {
    val style = map.style ?: return
    for (point in points) {
        // Points with a species id get a per-species image named fish-<id>. All others are keyed
        // by point kind and cluster count, and a missing point_count counts as 1.
        if (point.has("fish_species_id")) {
            val speciesId = point.getInt("fish_species_id")
            style.addImage("fish-$speciesId", pointBitmap(context, speciesId))
        } else {
            val kind = pointKind(point.optString("name"))
            val count = point.optInt("point_count", 1)
            style.addImage("point-$kind-$count", pointBitmap(context, kind = kind, pointCount = count))
        }
    }
    style.getSourceAs<GeoJsonSource>("private-points")?.setGeoJson(pointFeatures)
}
