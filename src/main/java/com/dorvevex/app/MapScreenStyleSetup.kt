/*
 * Sets up a MapLibre map screen and wires it to shared Compose state. On each start it hides the
 * map from callers, then waits for the map asynchronously. It installs click and camera listeners
 * once, tracked by a flag. It then loads an offline style when one can be built, or the online
 * style, and adds layers for forecast zones, advisor areas and points, private points with labels,
 * and a current-position vessel icon. Once every layer exists, it moves the camera to a starting
 * point and publishes the map and the ready flag. The listeners feed the selected centre, journal
 * fetches and follow mode back through the same states.
 */
package com.dorvevex.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.location.Location
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.maplibre.android.maps.Style
import org.maplibre.android.style.expressions.Expression
import org.maplibre.android.style.layers.CircleLayer
import org.maplibre.android.style.layers.FillLayer
import org.maplibre.android.style.layers.LineLayer
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.layers.SymbolLayer
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.Feature
import org.maplibre.geojson.FeatureCollection

/**
 * Holds the map view, the feature data to draw and the mutable states it shares with the screen;
 * start() is its only entry point.
 */
internal class MapScreenStyleSetup(
    private val compassMap: Array<MapLibreMap?>,
    private val mapView: MapView,
    private val ready: MutableState<Boolean>,
    private val mapListenersInstalled: MutableState<Boolean>,
    private val onSelect: (Double, Double) -> Unit,
    private val onAdvisor: () -> Unit,
    private val sheet: MutableState<String?>,
    private val scope: CoroutineScope,
    private val repo: JournalRepository,
    private val app: FishingApplication,
    private val session: Session,
    private val cameraGate: CompassCameraGate,
    private val followLocation: MutableState<Boolean>,
    private val firstFixCentered: MutableState<Boolean>,
    private val mapPoint: MutableState<Pair<Double, Double>?>,
    private val offlinePath: State<String?>,
    private val context: Context,
    private val darkTheme: Boolean,
    private val points: List<JSONObject>,
    private val advisorSquareFeatures: FeatureCollection,
    private val advisorAreas: FeatureCollection,
    private val advisorFeatures: FeatureCollection,
    private val markerOutline: Color,
    private val userColor: Color,
    private val pointFeatures: FeatureCollection,
    private val initialLat: Double?,
    private val initialLon: Double?,
    private val zoneFeatures: List<FeatureCollection>,
    private val current: MutableState<Location?>,
) {
    /**
     * Clears ready and compassMap[0] first, so until the new style has loaded, callers see no map
     * that still has an old style or missing layers.
     */
    fun start() {
        ready.value = false
        compassMap[0] = null
        mapView.getMapAsync { map ->
            if (!mapListenersInstalled.value) {
                // The flag is set before the listeners are added, so a later start() with the same
                // state only reloads the style and does not add a second copy of each listener.
                mapListenersInstalled.value = true
                // Advisor circles are checked first: a hit selects the tapped coordinates, opens
                // the advisor and consumes the click by returning true.
                map.addOnMapClickListener { point ->
                    val advisorFeature = map.queryRenderedFeatures(
                        map.projection.toScreenLocation(point),
                        "advisor-v2-points"
                    ).firstOrNull()
                    if (advisorFeature != null) {
                        onSelect(point.latitude, point.longitude)
                        onAdvisor()
                        return@addOnMapClickListener true
                    }
                    // Only a hit with a point_count property opens the points sheet; returning
                    // false leaves the click unconsumed.
                    val feature = map.queryRenderedFeatures(
                        map.projection.toScreenLocation(point),
                        "private-points",
                        "point-labels"
                    ).firstOrNull { it.hasProperty("point_count") }
                    if (feature != null) {
                        sheet.value = "points"
                        true
                    } else {
                        false
                    }
                }
                // Runs on every idle, whether or not the centre changed, so the journal follows
                // the visible area; the area is kept for an offline map download.
                map.addOnCameraIdleListener {
                    // The bounds are read here, on the idle callback, so the coroutine works on
                    // this idle's region even if the camera moves before it runs.
                    val bounds = map.projection.visibleRegion.latLngBounds
                    scope.launch {
                        // Both calls run in one coroutine, so the bounds are saved before the
                        // journal fetch starts.
                        saveWaterMapBounds(repo, bounds)
                        repo.fetchJournalForBounds(app, session)
                    }
                }
                map.addOnCameraMoveStartedListener { reason ->
                    // Only a user gesture stops following the current location.
                    if (reason == MapLibreMap.OnCameraMoveStartedListener.REASON_API_GESTURE) {
                        // Besides ending follow mode, this marks first-fix centring as done and
                        // opens a gesture on cameraGate; the second idle listener below closes it.
                        followLocation.value = false
                        firstFixCentered.value = true
                        cameraGate.beginGesture()
                    }
                }
                // A second idle listener, separate from the journal one. It calls endGesture on
                // every idle, including idles after programmatic moves.
                map.addOnCameraIdleListener {
                    cameraGate.endGesture()
                    val center = map.cameraPosition.target ?: return@addOnCameraIdleListener
                    val previous = mapPoint.value
                    // The tolerance is 1e-9 degrees. For example, previous (60.0, 25.0) and centre
                    // (60.0000000005, 25.0) count as unmoved, so a zoom-only gesture triggers no
                    // new onSelect.
                    val searchMoved = previous == null ||
                        kotlin.math.abs(previous.first - center.latitude) > 0.000000001 ||
                        kotlin.math.abs(previous.second - center.longitude) > 0.000000001
                    if (!searchMoved) return@addOnCameraIdleListener
                    mapPoint.value = center.latitude to center.longitude
                    onSelect(center.latitude, center.longitude)
                }
            }
            // Reapplied on every start, since the rest of this callback also runs each time.
            map.uiSettings.isCompassEnabled = false
            // The offline path is used only if the file exists and reading plus
            // waterOfflineDisplayStyle does not throw; any failure gives null and falls back to
            // ONLINE_MAP_STYLE.
            val styleJson = offlinePath.value
                ?.takeIf { File(it).exists() }
                ?.let { runCatching { waterOfflineDisplayStyle(File(it).readText()) }.getOrNull() }
            val styleBuilder = styleJson?.let(Style.Builder()::fromJson)
                ?: Style.Builder().fromUri(ONLINE_MAP_STYLE)
            // Everything below belongs to the newly loaded style, so the sources, layers and
            // images are added again on every start.
            map.setStyle(styleBuilder) { style ->
                applyAtlasMap(style, context, darkTheme)
                // The three colours pair by index with zoneFeatures[0..2], so zoneFeatures needs
                // at least three entries or this throws. Each source and its layer share one id,
                // and they are added after applyAtlasMap, so they draw above its layers.
                listOf(
                    if (darkTheme) DarkPalette.textTertiary else LightPalette.textTertiary,
                    if (darkTheme) DarkPalette.mapSelection else LightPalette.mapSelection,
                    if (darkTheme) DarkPalette.success else LightPalette.success,
                ).forEachIndexed { index, color ->
                    style.addSource(GeoJsonSource("forecast-zones-$index", zoneFeatures[index]))
                    style.addLayer(
                        FillLayer("forecast-zones-$index", "forecast-zones-$index")
                            .withProperties(
                                PropertyFactory.fillColor(color.toArgb()),
                                PropertyFactory.fillOpacity(0.23f),
                                PropertyFactory.fillOutlineColor(color.toArgb()),
                            ),
                    )
                }
                // Points with fish_species_id get an image named "fish-<id>"; others get
                // "point-<kind>-<count>", with the count defaulting to 1. The private-points layer
                // picks icons by each feature's marker property, so a marker shows only if it
                // names one of these images.
                points.forEach { point ->
                    if (point.has("fish_species_id")) {
                        style.addImage(
                            "fish-${point.getInt("fish_species_id")}",
                            pointBitmap(context, fishSpeciesId = point.getInt("fish_species_id")),
                        )
                    } else {
                        style.addImage(
                            "point-${pointKind(point.optString("name"))}-${point.optInt("point_count", 1)}",
                            pointBitmap(context, kind = pointKind(point.optString("name")), pointCount = point.optInt("point_count", 1)),
                        )
                    }
                }
                // Dashes are 4 on and 2 off, measured in line widths.
                style.addSource(GeoJsonSource("advisor-square", advisorSquareFeatures))
                style.addLayer(
                    LineLayer("advisor-square", "advisor-square").withProperties(
                        PropertyFactory.lineColor("#147dcc"),
                        PropertyFactory.lineWidth(2f),
                        PropertyFactory.lineDasharray(arrayOf(4f, 2f)),
                    ),
                )
                // The fill and outline take their colour from each area feature's color property.
                style.addSource(GeoJsonSource("advisor-v2-areas", advisorAreas))
                style.addLayer(
                    FillLayer("advisor-v2-fill", "advisor-v2-areas").withProperties(
                        PropertyFactory.fillColor(Expression.get("color")),
                        PropertyFactory.fillOpacity(0.18f),
                    ),
                )
                style.addLayer(
                    LineLayer("advisor-v2-outline", "advisor-v2-areas").withProperties(
                        PropertyFactory.lineColor(Expression.get("color")),
                        PropertyFactory.lineWidth(2f),
                        PropertyFactory.lineDasharray(arrayOf(3f, 2f)),
                    ),
                )
                // This layer id is the one the click listener queries, so renaming it breaks
                // advisor taps.
                style.addSource(GeoJsonSource("advisor-v2", advisorFeatures))
                style.addLayer(
                    CircleLayer("advisor-v2-points", "advisor-v2").withProperties(
                        PropertyFactory.circleRadius(12f),
                        PropertyFactory.circleColor(Expression.get("color")),
                        PropertyFactory.circleStrokeColor(markerOutline.toArgb()),
                        PropertyFactory.circleStrokeWidth(3f),
                    ),
                )
                // Labels come from each feature's label property and sit 1.5 ems below the circle
                // centre.
                style.addLayer(
                    SymbolLayer("advisor-v2-labels", "advisor-v2").withProperties(
                        PropertyFactory.textField(Expression.get("label")),
                        PropertyFactory.textSize(11f),
                        PropertyFactory.textOffset(arrayOf(0f, 1.5f)),
                        PropertyFactory.textColor(userColor.toArgb()),
                        PropertyFactory.textHaloColor(markerOutline.toArgb()),
                        PropertyFactory.textHaloWidth(2f),
                    ),
                )
                // Icons are anchored at the bottom, so the marker's base sits on the coordinate.
                // Overlap and placement are ignored, so no marker is hidden by collision.
                style.addSource(GeoJsonSource("private-points", pointFeatures))
                style.addLayer(
                    SymbolLayer("private-points", "private-points").withProperties(
                        PropertyFactory.iconImage(Expression.get("marker")),
                        PropertyFactory.iconSize(0.5f),
                        PropertyFactory.iconAnchor("bottom"),
                        PropertyFactory.iconAllowOverlap(true),
                        PropertyFactory.iconIgnorePlacement(true),
                    ),
                )
                // Shares the private-points source but draws only features with point_label. Its
                // id is also queried by the click listener.
                style.addLayer(
                    SymbolLayer("point-labels", "private-points")
                        .withFilter(Expression.has("point_label"))
                        .withProperties(
                            PropertyFactory.textField(Expression.get("point_label")),
                            PropertyFactory.textFont(arrayOf("Noto Sans Regular")),
                            PropertyFactory.textSize(10f),
                            PropertyFactory.textAnchor("top"),
                            PropertyFactory.textOffset(arrayOf(0f, 0.2f)),
                            PropertyFactory.textMaxWidth(9f),
                            PropertyFactory.textColor(android.graphics.Color.WHITE),
                            PropertyFactory.textHaloColor(android.graphics.Color.rgb(18, 38, 57)),
                            PropertyFactory.textHaloWidth(1.5f),
                            PropertyFactory.textAllowOverlap(true),
                            PropertyFactory.textIgnorePlacement(true),
                        ),
                )
                // Starts with no features, so nothing is drawn until this source is given data.
                style.addSource(GeoJsonSource("current-position", FeatureCollection.fromFeatures(emptyList<Feature>())))
                // inSampleSize 8 decodes at one eighth of each dimension, so a 1024-pixel-wide
                // image decodes about 128 wide before being scaled to 96x96.
                val vesselBitmapSource = context.assets.open("location-markers/fishing-motorboat.png").use { input ->
                    BitmapFactory.decodeStream(
                        input,
                        null,
                        BitmapFactory.Options().apply { inSampleSize = 8 },
                    )
                }
                // If decoding fails this throws, which ends the style callback before ready is
                // set.
                val vesselBitmap = requireNotNull(vesselBitmapSource)
                val scaledVessel = Bitmap.createScaledBitmap(vesselBitmap, 96, 96, true)
                // createScaledBitmap can return the same bitmap when no scaling is needed, so the
                // source is recycled only when it is a different object.
                if (scaledVessel !== vesselBitmap) vesselBitmap.recycle()
                style.addImage("current-vessel", scaledVessel)
                // Rotated by each feature's course property and aligned to the map, so the heading
                // stays relative to north as the map turns.
                style.addLayer(
                    SymbolLayer("current-position", "current-position").withProperties(
                        PropertyFactory.iconImage("current-vessel"),
                        PropertyFactory.iconSize(0.8f),
                        PropertyFactory.iconRotate(Expression.get("course")),
                        PropertyFactory.iconRotationAlignment("map"),
                        PropertyFactory.iconAllowOverlap(true),
                        PropertyFactory.iconIgnorePlacement(true),
                    ),
                )
                // Start at the last map point, else the initial coordinates, the current fix or the first point.
                val startPoint = mapPoint.value?.let { LatLng(it.first, it.second) }
                    ?: initialLat?.let { lat -> initialLon?.let { lon -> LatLng(lat, lon) } }
                    ?: current.value?.let { LatLng(it.latitude, it.longitude) }
                    ?: points.firstOrNull()?.let { LatLng(it.getDouble("latitude"), it.getDouble("longitude")) }
                // The camera moves without animation, at a zoom taken from the latitude. mapPoint
                // is set before onSelect, so the idle that follows this move usually finds the
                // centre unchanged and does not call onSelect again.
                startPoint?.let { point ->
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(point, defaultMapZoom(point.latitude)))
                    mapPoint.value = point.latitude to point.longitude
                    onSelect(point.latitude, point.longitude)
                }
                // Published last, so any caller that sees ready true also finds every source,
                // layer and image in place.
                compassMap[0] = map
                ready.value = true
            }
        }
    }
}
