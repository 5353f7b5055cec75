/*
 * Moves the map camera to frame the recorded water samples, but only once the map is ready, no
 * water trip is active and at least one sample exists.
 */
package com.dorvevex.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.maps.MapView

internal fun fitWaterCamera(
  mapView: MapView,
  mapReady: MutableState<Boolean>,
  waterTrip: State<WaterTrip?>,
  waterSamples: State<List<WaterSample>>
) {
  if (mapReady.value && waterTrip.value == null && waterSamples.value.isNotEmpty()) {
    mapView.getMapAsync {map ->
      if (waterSamples.value.size == 1) {
        // A single sample has no area to fit bounds to, so the camera centres on it at a fixed
        // zoom of 14.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(
  LatLng(
    waterSamples.value[0].lat,
    waterSamples.value[0].lon
  ),
  14.0
))
        return@getMapAsync
      }
      val boundsBuilder = LatLngBounds.Builder()
      val points = waterSamples.value.map { LatLng(it.lat, it.lon) }
      val bounds = boundsBuilder.includes(points).build()
      // The bounds enclose every sample, with a padding of 40 around them.
      map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 40))
    }
  }
}
