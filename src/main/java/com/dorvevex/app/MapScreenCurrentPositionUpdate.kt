/*
 * Shows the latest location fix as a single point in the current-position source and may move the
 * camera to it. The entry point returns early unless the map is ready and a fix exists, then does
 * the work inside the map callback using shared Compose state. In follow mode the camera pans on
 * every fix. Otherwise only the first fix centres and zooms the map, and only when no initial
 * latitude was given.
 */
package com.dorvevex.app

import android.location.Location
import androidx.compose.runtime.MutableState
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.Feature
import org.maplibre.geojson.FeatureCollection
import org.maplibre.geojson.Point

internal fun updateCurrentPosition(
    mapView: MapView,
    ready: MutableState<Boolean>,
    current: MutableState<Location?>,
    initialLat: Double?,
    followLocation: MutableState<Boolean>,
    firstFixCentered: MutableState<Boolean>,
) {
    if (!ready.value || current.value == null) return
    mapView.getMapAsync { map -> moveToCurrentLocation(initialLat, current, followLocation, firstFixCentered, map) }
}

private fun moveToCurrentLocation(
    initialLat: Double?,
    current: MutableState<Location?>,
    followLocation: MutableState<Boolean>,
    firstFixCentered: MutableState<Boolean>,
    map: MapLibreMap,
) {
    val location = current.value ?: return
    map.style?.getSourceAs<GeoJsonSource>("current-position")?.let { source ->
        val point = Feature.fromGeometry(Point.fromLngLat(location.longitude, location.latitude))
        // Course falls back to 0 when the fix carries no bearing.
        point.addNumberProperty("course", if (location.hasBearing()) location.bearing else 0.0f)
        source.setGeoJson(FeatureCollection.fromFeatures(listOf(point)))
    }
    when {
        followLocation.value -> {
            map.moveCamera(CameraUpdateFactory.newLatLng(LatLng(location.latitude, location.longitude)))
        }
        // firstFixCentered is set to true after every call, so this branch runs only until
        // something else clears that flag.
        !firstFixCentered.value && initialLat == null -> {
            map.moveCamera(
                CameraUpdateFactory.newLatLngZoom(
                    LatLng(location.latitude, location.longitude),
                    defaultMapZoom(location.latitude),
                ),
            )
        }
    }
    firstFixCentered.value = true
}
