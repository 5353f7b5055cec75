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
    values: List<JSONObject>,
    features: FeatureCollection,
    context: Context,
) {
    if (!ready.value) return
    mapView.getMapAsync { map -> addPrivatePointImages(values, features, context, map) }
}

private fun addPrivatePointImages(
    values: List<JSONObject>,
    features: FeatureCollection,
    context: Context,
    map: MapLibreMap,
) {
    val style = map.style ?: return
    for (obj in values) {
        if (obj.has("fish_species_id")) {
            val speciesId = obj.getInt("fish_species_id")
            style.addImage("fish-$speciesId", pointBitmap(context, speciesId))
        } else {
            // A point without a species id is keyed by its kind and count. A missing point_count
            // defaults to 1, giving a name like "point-<kind>-1".
            val kind = pointKind(obj.optString("name"))
            val count = obj.optInt("point_count", 1)
            style.addImage("point-$kind-$count", pointBitmap(context, kind = kind, pointCount = count))
        }
    }
    // The images are added before the features are set, so names used by the new features already
    // exist when the source updates.
    style.getSourceAs<GeoJsonSource>("private-points")?.setGeoJson(features)
}
