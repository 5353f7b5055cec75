/*
 * Keeps two MapLibre line overlays in step with the water state: a preview track of the recorded
 * samples, and the route to the active trip's goals. Each call waits for the map, and gives up if
 * no style is loaded. It then clears the goal route, redraws the track, and redraws the route only
 * if the trip payload has a fix and a current goal. Sources and layers are created on first use
 * and updated in place afterwards, and the route colors follow darkTheme.
 */
package com.dorvevex.app

import androidx.compose.runtime.State
import org.json.JSONObject
import org.maplibre.android.maps.MapView
import org.maplibre.android.style.layers.LineLayer
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.Feature
import org.maplibre.geojson.FeatureCollection
import org.maplibre.geojson.LineString
import org.maplibre.geojson.Point

internal fun updateWaterLayers(
  mapView: MapView,
  waterTrip: State<WaterTrip?>,
  waterPreview: State<String?>,
  waterSamples: State<List<WaterSample>>,
  darkTheme: Boolean
) = mapView.getMapAsync {map ->
  val mapStyle = map.style ?: return@getMapAsync
  // The preview shows only while no trip is active and a preview value is set. Otherwise an empty
  // collection clears the track.
  val showPreview = waterTrip.value == null && waterPreview.value != null
  val previewPoints = if (showPreview) waterSamples.value else emptyList()
  // Samples are split by segment into separate lines, and any segment with one sample is dropped.
  // For example, segment 0 with 3 samples and segment 1 with 1 sample give one line.
  val trackFeatures = previewPoints.groupBy { it.segment }.values.filter { it.size > 1 }.map {
    Feature.fromGeometry(LineString.fromLngLats(it.map { sample ->
Point.fromLngLat(sample.lon, sample.lat)
    }))
  }
  val trackCollection = FeatureCollection.fromFeatures(trackFeatures)
  val trackSourceObject = mapStyle.getSourceAs<GeoJsonSource>("water-track")
  val goalSource = mapStyle.getSourceAs<GeoJsonSource>("water-goal")
  // Emptying the goal route first means it vanishes whenever the early return below is taken.
  goalSource?.setGeoJson(FeatureCollection.fromFeatures(emptyList()))
  // The block runs only when the source does not exist yet, creating the source and its layer
  // once.
  trackSourceObject?.setGeoJson(trackCollection) ?: {
    mapStyle.addSource(GeoJsonSource("water-track", trackCollection))
    mapStyle.addLayer(LineLayer("water-track", "water-track").withProperties(
      PropertyFactory.lineColor("#0066cc"), PropertyFactory.lineWidth(4f)))
  }()
  val activeTrip = waterTrip.value
  val payload = activeTrip?.payload?.let(::JSONObject)
  val currentGoal = payload?.optJSONArray("goals")?.optJSONObject(payload.optInt("goal_index"))
  // goal_index defaults to 0 when absent. An index past the goals array leaves currentGoal null
  // and ends here.
  if (payload == null || currentGoal == null || !payload.has("fix_lat")) {
    return@getMapAsync
  }
  val goals = payload.getJSONArray("goals")
  // On the way back the route follows the recorded samples, newest first
  val routePoints = if (payload.optBoolean("returning")) {
    // Only samples up to return_sequence are used, so points recorded after the return began are
    // left out.
    waterSamples.value.filter { it.sequence <= payload.optLong("return_sequence") }
      .sortedByDescending { it.sequence }.map { Point.fromLngLat(it.lon, it.lat) }
  } else {
    (payload.optInt("goal_index") until goals.length()).map {
      goals.getJSONObject(it)
    }.map { Point.fromLngLat(it.getDouble("lon"), it.getDouble("lat")) }
  }
  // The line always starts at the fix position, then follows the chosen points.
  val routeLine = LineString.fromLngLats(
    listOf(Point.fromLngLat(payload.optDouble("fix_lon"), payload.optDouble("fix_lat"))) + routePoints
  )
  val goalFeature = Feature.fromGeometry(routeLine)
  val color = if (darkTheme) "#65b5ff" else "#0875e1"
  val casingColor = if (darkTheme) "#e6f3ff" else "#ffffff"
  val goalSourceObject = mapStyle.getSourceAs<GeoJsonSource>("water-goal")
  goalSourceObject?.setGeoJson(goalFeature) ?: {
    mapStyle.addSource(GeoJsonSource("water-goal", goalFeature))
    // Shadow, casing and line are added in that order, so each draws above the one before. All
    // three read the single water-goal source.
    mapStyle.addLayer(LineLayer("water-goal-shadow", "water-goal").withProperties(
      PropertyFactory.lineCap("round"), PropertyFactory.lineJoin("round"),
      PropertyFactory.lineColor("#072b50"), PropertyFactory.lineWidth(12f),
      PropertyFactory.lineOpacity(0.18f), PropertyFactory.lineBlur(1f)))
    mapStyle.addLayer(LineLayer("water-goal-casing", "water-goal").withProperties(
      PropertyFactory.lineCap("round"), PropertyFactory.lineJoin("round"),
      PropertyFactory.lineColor(casingColor), PropertyFactory.lineWidth(8f)))
    mapStyle.addLayer(LineLayer("water-goal", "water-goal").withProperties(
      PropertyFactory.lineCap("round"), PropertyFactory.lineJoin("round"),
      PropertyFactory.lineColor(color), PropertyFactory.lineWidth(5f)))
  }()
  // Colors are reapplied on every call because the creation block runs only once. Without this, a
  // theme change would keep the first colors.
  mapStyle.getLayerAs<LineLayer>("water-goal")?.setProperties(
    PropertyFactory.lineColor(color)
  )
  mapStyle.getLayerAs<LineLayer>("water-goal-casing")?.setProperties(
    PropertyFactory.lineColor(casingColor)
  )
}
