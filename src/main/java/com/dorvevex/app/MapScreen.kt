/*
 * Renders the fishing map screen, with a MapLibre MapView hosted in Compose and surrounded by
 * overlay buttons, cards and bottom sheets. Database and cache flows from the journal repository
 * supply the active trip, the track samples, the waypoints, the advisor plans and the zone
 * recommendations. Remembered blocks turn each change into GeoJSON feature collections, and most
 * update effects return early until mapReady is raised by the style setup. Location watching, the
 * phone compass and the MapView are each tied to the lifecycle through observers that start work
 * on resume and stop it on pause or dispose. Helpers receive the screen's MutableState holders
 * rather than plain values, so they can read and write screen state directly.
 */
package com.dorvevex.app

import android.Manifest
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.view.Choreographer
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledIconToggleButton
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInteropFilter
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.time.Instant
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import org.maplibre.android.MapLibre
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.maplibre.android.module.http.HttpRequestUtil
import org.maplibre.geojson.Feature
import org.maplibre.geojson.FeatureCollection
import org.maplibre.geojson.Point
import org.maplibre.geojson.Polygon

@OptIn(ExperimentalMaterial3Api::class, ExperimentalComposeUiApi::class)
@Composable
fun MapScreen(
    app: FishingApplication,
    session: Session,
    catches: List<LocalCatch>,
    repo: JournalRepository,
    advisorState: String?,
    zonesAllowed: Boolean,
    onAdvisorArea: () -> Unit = {},
    winter: Boolean,
    initialLatitude: Double? = null,
    initialLongitude: Double? = null,
    onSelect: (Double, Double) -> Unit,
    onWaterOpen: () -> Unit = {},
    expanded: Boolean,
    onExpanded: (Boolean) -> Unit,
    onCatch: () -> Unit
) {
    // Active only while the map is expanded, so the back gesture collapses the map instead of
    // leaving the screen.
    BackHandler(expanded) {
        onExpanded(false)
    }
    // These flows are collected only while the lifecycle is at least started, and each reads null
    // until its first emission, so every later use treats a missing trip, offline key or preview
    // as normal.
    val activeTripState = repo.db.water().observeActive().collectAsStateWithLifecycle(null)
    val activeTrip by activeTripState
    val offlineActiveState = repo.dao.observeCache("water-offline-active").collectAsStateWithLifecycle(null)
    val offlineActive by offlineActiveState
    val preview by repo.dao.observeCache("water-preview").collectAsStateWithLifecycle(null)
    // The samples flow is rebuilt only when the trip id or the preview changes. The active trip's
    // id takes precedence over the preview id.
    val samples by remember(activeTrip?.id, preview) {
        repo.db.water().observeSamples(activeTrip?.id ?: preview ?: "")
    }.collectAsStateWithLifecycle(emptyList())
    val waypointsState = repo.dao.observeWaypoints().collectAsStateWithLifecycle(emptyList())
    val waypoints by waypointsState
    // Layer visibility is kept in remembered holders so that the layer sheet can flip them
    // directly. Every layer starts visible.
    val showCatchesState = remember { mutableStateOf(true) }
    val showCatches by showCatchesState
    val showWaypointsState = remember { mutableStateOf(true) }
    var showWaypoints by showWaypointsState
    val showZonesState = remember { mutableStateOf(true) }
    val showZones by showZonesState
    // Holds the name of the open bottom sheet, which is "layers", "points" or "weather", or null
    // when no sheet is open.
    val sheetState = remember { mutableStateOf<String?>(null) }
    var sheet by sheetState
    val haptic = LocalHapticFeedback.current
    // Only catches of the current season (ice fishing or open water) are shown.
    val catchPoints = (if (showCatches) catches else emptyList())
        .map { JSONObject(it.payload) }
        .filter { (it.optString("fishing_method") == "Подлёдная ловля") == winter }
    // Catch payloads and grouped waypoints share one list. Catch entries are told apart later only
    // by having fish_species_id.
    val mapPoints = catchPoints + groupMapWaypoints(
        (if (showWaypoints) waypoints else emptyList()).map { JSONObject(it.value) }
    )
    val dark = LocalVodoDark.current
    val userColor = if (dark) DarkPalette.mapUser else LightPalette.mapUser
    val surfaceColor = if (dark) DarkPalette.surface else LightPalette.surface
    val context = LocalContext.current
    // Holds the profile switches that the GPS and compass helpers read through geoEnabled and
    // compassEnabled.
    val access = remember { DeviceAccess(context) }
    // Every manual map interaction below calls pause on this gate, and turning the compass on
    // calls resume, so the gate decides whether compass frames may move the camera.
    val gate = remember { CompassCameraGate { SystemClock.uptimeMillis() } }
    val spotSheetState = remember { mutableStateOf(false) }
    var spotSheet by spotSheetState
    // Wrapped with rememberUpdatedState so the compass frames, built once per compassMode value,
    // read whether a sheet is open at each frame rather than the value captured when created.
    val overlayOpen = rememberUpdatedState(sheet != null || spotSheet)
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Created once per composition. MapLibre is initialised and its HTTP client is set before the
    // view is constructed, because the view loads resources through them. onCreate runs here
    // exactly once, while start and resume come from bindMapViewLifecycle.
    val mapView = remember {
        MapLibre.getInstance(context)
        HttpRequestUtil.setLogEnabled(false)
        HttpRequestUtil.setOkHttpClient(mapResourceHttpClient)
        MapView(context).apply { onCreate(null) }
    }
    val compassMotion = remember { CompassMotion() }
    // A one-slot holder, starting empty, that is shared by the style setup and the compass frame
    // callback so that both work on the same map instance.
    val mapHolder = remember(mapView) { arrayOfNulls<MapLibreMap>(1) }
    // The string form of each point is the remember key. The features are rebuilt only when a
    // point's content changes, not on every recomposition that parses the payloads again.
    val mapPointKeys = mapPoints.map { it.toString() }
    val pointFeatures = remember(mapPointKeys) {
        FeatureCollection.fromFeatures(
            mapPoints.map { point ->
                Feature.fromGeometry(Point.fromLngLat(point.getDouble("longitude"), point.getDouble("latitude")))
                    .apply {
                        // Catches get one marker key per species, so species 7 gives "fish-7".
                        // Waypoints get their kind plus their group count, with the count
                        // defaulting to 1, so a group of three gives "point-<kind>-3".
                        val key = if (point.has("fish_species_id")) {
                            "fish-${point.getInt("fish_species_id")}"
                        } else {
                            "point-${pointKind(point.optString("name"))}-${point.optInt("point_count", 1)}"
                        }
                        addStringProperty("marker", key)
                        addStringProperty("name", point.optString("name", "Улов"))
                        // Only grouped waypoints carry point_count, so only they receive a count
                        // property and a display label for the map layer.
                        if (point.has("point_count")) {
                            addNumberProperty("point_count", point.getInt("point_count"))
                            addStringProperty("point_label", pointDisplayName(point.optString("name")))
                        }
                    }
            }
        )
    }
    // compassMode is the user's toggle. compassLive below turns true only after the sensor has
    // delivered at least one heading.
    val compassModeState = remember { mutableStateOf(false) }
    val compassMode by compassModeState
    val compassStatusState = remember { mutableStateOf("") }
    val compassStatus by compassStatusState
    val compassLiveState = remember { mutableStateOf(false) }
    var compassLive by compassLiveState
    val mapReadyState = remember { mutableStateOf(false) }
    // Display rotation falls back to 0 while the view has no display. Each heading is fed into the
    // shared smoothing state, stamped with the uptime clock.
    val compass = remember(mapView) {
        PhoneCompass(
            context,
            { mapView.display?.rotation ?: 0 }
        ) { heading ->
            compassMotion.update(heading, SystemClock.uptimeMillis())
            compassLive = true
        }
    }
    // The effect restarts whenever compassMode changes. Its dispose stops the frames and the
    // sensor, so switching the compass off always stops them. The observer (replayed up to the
    // current state when added) starts the frames on resume, which turn the camera toward the
    // heading, and stops them on pause.
    DisposableEffect(compassMode, lifecycle) {
        // Each run of the effect gets a fresh running flag, which is shared by the frame callback
        // and the observer so they agree on whether frames are posted.
        val choreographer = Choreographer.getInstance()
        val running = Ref.BooleanRef()
        val frame = CompassFrameCallback(running, mapHolder, compassMotion, gate, overlayOpen, choreographer)
        val observer = CompassLifecycleObserver(running, compass, choreographer, frame, compassModeState, mapReadyState, compassMotion)
        lifecycle.addObserver(observer)
        // The returned result carries the lifecycle, the observer, the running flag, the frame and
        // the sensor, so that disposal can detach and stop all of them together.
        CompassFrameDisposable(lifecycle, observer, running, choreographer, frame, compass, compassMotion)
    }
    LaunchedEffect(compassMode) {
        checkCompassHeading(compassModeState, compassLiveState, compassStatusState)
    }
    val mapReady by mapReadyState
    val gpsMessageState = remember { mutableStateOf("") }
    var gpsMessage by gpsMessageState
    val myLocationState = remember { mutableStateOf<Location?>(null) }
    var myLocation by myLocationState
    val trackingState = remember { mutableStateOf(false) }
    var tracking by trackingState
    // This value is a plain counter. Because it is a key of the GPS effect, each increment tears
    // down the current watch and starts a new one.
    var locateRequest by remember { mutableIntStateOf(0) }
    val gpsFilter = remember { WaterGpsFilter() }
    // When this equals the session's owner, restartGpsWatching does not watch on its own, and the
    // fix comes from the trip through syncNavigationFix instead.
    val runningOwnerState = WaterNavigationService.runningOwner.collectAsStateWithLifecycle()
    val runningOwner by runningOwnerState
    // Tracking is switched on whenever a trip becomes active, but it is never switched off here
    // when the trip ends.
    LaunchedEffect(activeTrip?.id) {
        if (activeTrip != null) tracking = true
    }
    val cameraCenteredState = remember { mutableStateOf(false) }
    val weatherState = remember { mutableStateOf<JSONObject?>(null) }
    var weather by weatherState
    val weatherStatusState = remember { mutableStateOf("") }
    var weatherStatus by weatherStatusState
    var profile by remember { mutableStateOf<JSONObject?>(null) }
    // The point is set only when both coordinates are given. Because this is remembered, later
    // changes to the initial arguments are ignored.
    val selectedPointState = remember {
        mutableStateOf(
            if (initialLatitude != null && initialLongitude != null) {
                initialLatitude to initialLongitude
            } else {
                null
            }
        )
    }
    var selectedPoint by selectedPointState
    val settlementState = remember { mutableStateOf(emptyList<Settlement>()) }
    val settlements by settlementState
    LaunchedEffect(Unit) {
        loadSettlements(context, settlementState)
    }
    val placeNameState = remember { mutableStateOf("Определяем место…") }
    // Names the point after the nearest settlement by great-circle distance (the list holds
    // radians). While the list is empty, the placeholder name stays.
    LaunchedEffect(settlements, selectedPoint) {
        updatePlaceName(selectedPointState, settlementState, placeNameState)
    }
    // The advisor counts as on only for the exact string "true". Zones are locked when they are
    // not allowed or when recommendations are suspended.
    val advisorOn = advisorState == "true"
    val zonesLocked = !zonesAllowed || advisorState == RECOMMENDATIONS_SUSPENDED
    val advisorPlan by repo.dao.observeCache("advisor-v2-plan").collectAsStateWithLifecycle(null)
    val advisorMapPlan by repo.dao.observeCache("advisor-v2-map-plan").collectAsStateWithLifecycle(null)
    val advisorArea by repo.dao.observeCache("advisor-v2-area").collectAsStateWithLifecycle(null)
    val showAdvisorState = remember { mutableStateOf(true) }
    val showAdvisor by showAdvisorState
    // Records the time of each plan emission. Because it is a key of advisorPlaces, every new plan
    // makes that block run again.
    var advisorClock by remember { mutableStateOf(Instant.now()) }
    LaunchedEffect(advisorPlan) {
        advisorClock = Instant.now()
    }
    // At most 20 ranked advisor places are put on the map.
    val advisorPlaces = remember(advisorPlan, advisorMapPlan, advisorArea, advisorOn, showAdvisor, advisorClock) {
        val features = mutableListOf<Feature>()
        if (advisorOn && showAdvisor) {
            // A malformed plan throws inside runCatching. Places added before the error are kept,
            // and the remaining places are dropped.
            runCatching {
                // The map plan is preferred over the plain plan. listOfNotNull yields either zero
                // runs or one run.
                listOfNotNull(advisorMapRun(advisorMapPlan ?: advisorPlan, advisorArea)).forEach { run ->
                    advisorRankedPlaces(run).forEachIndexed { index, (zone, place) ->
                        if (features.size >= 20) return@forEachIndexed
                        // The anchor is stored as [longitude, latitude], which matches the
                        // argument order of fromLngLat.
                        val anchor = zone.getJSONArray("anchor")
                        val feature = Feature.fromGeometry(Point.fromLngLat(anchor.getDouble(0), anchor.getDouble(1)))
                        feature.addStringProperty(
                            "label",
                            "№${index + 1} · ${place.optString("species_name")} · ${advisorOpportunityLabel(place)}"
                        )
                        feature.addStringProperty("color", advisorOpportunityColor(place))
                        feature.addNumberProperty("radius", zone.getDouble("radius_m"))
                        zone.optJSONArray("search_bounds")?.let {
                            feature.addStringProperty("search_bounds", it.toString())
                        }
                        features.add(feature)
                    }
                }
            }
        }
        FeatureCollection.fromFeatures(features)
    }
    // Each zone's JSON is rebuilt from the feature's own properties, namely anchor, radius and
    // optional search bounds. advisorZoneRing then returns the ring as longitude/latitude pairs.
    val advisorZones = remember(advisorPlaces) {
        FeatureCollection.fromFeatures(
            (advisorPlaces.features() ?: emptyList()).map { place ->
                val point = place.geometry() as Point
                val zone = JSONObject()
                    .put("anchor", JSONArray().put(point.longitude()).put(point.latitude()))
                    .put("radius_m", place.getNumberProperty("radius"))
                if (place.hasProperty("search_bounds")) {
                    zone.put("search_bounds", JSONArray(place.getStringProperty("search_bounds")))
                }
                Feature.fromGeometry(
                    Polygon.fromLngLats(listOf(advisorZoneRing(zone).map { Point.fromLngLat(it.first, it.second) }))
                ).apply {
                    addStringProperty("color", place.getStringProperty("color"))
                }
            }
        )
    }
    // The advisor area is stored as "west,south,east,north".
    val advisorBounds = remember(advisorArea, advisorOn) {
        // Parts that are not numbers are dropped by mapNotNull, so "1,2,x,4" leaves three values
        // and produces no rectangle.
        val bounds = advisorArea?.split(',')?.mapNotNull { it.toDoubleOrNull() }
        if (advisorOn && bounds != null && bounds.size == 4) {
            // The ring repeats its first corner at the end, because a polygon ring must be closed.
            FeatureCollection.fromFeatures(
                listOf(
                    Feature.fromGeometry(
                        Polygon.fromLngLats(
                            listOf(
                                listOf(
                                    Point.fromLngLat(bounds[0], bounds[1]),
                                    Point.fromLngLat(bounds[2], bounds[1]),
                                    Point.fromLngLat(bounds[2], bounds[3]),
                                    Point.fromLngLat(bounds[0], bounds[3]),
                                    Point.fromLngLat(bounds[0], bounds[1])
                                )
                            )
                        )
                    )
                )
            )
        } else {
            FeatureCollection.fromFeatures(emptyList())
        }
    }
    val recommendation by repo.dao.observeCache("recommendation").collectAsStateWithLifecycle(null)
    val recommendationPoint by repo.dao.observeCache("recommendation-point").collectAsStateWithLifecycle(null)
    // The recommendation is passed only when the advisor is off and zones are unlocked. Otherwise
    // zoneOverlay receives null and returns no summary with three empty buckets.
    val (zoneSummary, zoneFeatures) = remember(
        recommendation,
        recommendationPoint,
        selectedPoint,
        winter,
        advisorOn,
        zonesLocked
    ) {
        zoneOverlay(
            if (!advisorOn && !zonesLocked) recommendation else null,
            recommendationPoint,
            selectedPoint,
            winter
        )
    }
    val spotCategory = remember { mutableStateOf("Все") }
    // On the ice a new point starts as a hole («Лунка: …»), as the catch form lists them.
    val spotKind = remember(winter) { mutableStateOf(if (winter) pointTypes.indexOfFirst { it.code == "ice" } else 0) }
    val spotSavingState = remember { mutableStateOf(false) }
    val spotSaving by spotSavingState
    val spotNote = remember { mutableStateOf("") }
    val spotNotice = remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()

    // A manual request also clears the message and the old fix, so the next fix is shown fresh.
    // The counter increment restarts the GPS effect.
    fun locate(manual: Boolean) {
        tracking = true
        if (manual) {
            gpsMessage = ""
            myLocation = null
        }
        locateRequest += 1
    }

    // The result map is not inspected. GpsReader.permitted rechecks the grant instead.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) {
        if (GpsReader.permitted(context)) {
            locate(true)
        } else {
            gpsMessage = "Разрешите геолокацию, чтобы увидеть себя на карте."
        }
    }
    // Runs once. It either starts watching straight away or asks for both fine and coarse
    // location, after which the launcher callback above continues.
    LaunchedEffect(Unit) {
        if (GpsReader.permitted(context)) {
            locateRequest += 1
        } else {
            permissionLauncher.launch(
                arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                )
            )
        }
    }
    // Fixes are watched while the screen is resumed, and again whenever the geo switch in the
    // profile changes. On resume, tracking is turned off if location permission was withdrawn
    // while the screen was paused.
    DisposableEffect(lifecycle, runningOwner, locateRequest) {
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val watching = Ref.BooleanRef()
        val listener = GpsLocationListener(access, lifecycle, gpsFilter, myLocationState, gpsMessageState)
        // Shared by resume events and preference changes. It restarts the watch with the same
        // listener and filter, so there is only ever one registration.
        val refresh = {
            restartGpsWatching(access, session, context, lifecycle, manager, listener, watching, gpsFilter, trackingState, runningOwnerState, myLocationState, gpsMessageState)
        }
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME && tracking && !GpsReader.permitted(context)) {
                tracking = false
            }
            when (event) {
                Lifecycle.Event.ON_RESUME -> refresh()
                Lifecycle.Event.ON_PAUSE -> stopGpsWatching(watching, manager, listener, gpsFilter)
                else -> Unit
            }
        }
        // A change to any key in these preferences triggers refresh, not just the geo switch.
        val preferences = context.getSharedPreferences("device-access", Context.MODE_PRIVATE)
        val preferenceListener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ -> refresh() }
        preferences.registerOnSharedPreferenceChangeListener(preferenceListener)
        lifecycle.addObserver(observer)
        GpsWatchDisposable(lifecycle, observer, preferences, preferenceListener, watching, manager, listener, gpsFilter)
    }
    LaunchedEffect(activeTrip?.payload, runningOwner) {
        // The trip's fresh fix (with its time, accuracy and course) becomes the user's location
        // while the service runs for this session's owner; otherwise myLocation is left as it is.
        val fix = mutableStateOf(myLocation)
        // syncNavigationFix works on state holders, so the current values are wrapped in temporary
        // states and the result is copied back into myLocation.
        syncNavigationFix(session, mutableStateOf(activeTrip), mutableStateOf(runningOwner), fix)
        myLocation = fix.value
    }
    // The trip fix is rounded to one decimal so that small moves do not reload the weather.
    val tripFix = activeTrip?.let { trip ->
        val payload = JSONObject(trip.payload)
        if (payload.has("fix_lat")) {
            Math.rint(payload.optDouble("fix_lat") * 10) / 10 to
                Math.rint(payload.optDouble("fix_lon") * 10) / 10
        } else {
            null
        }
    }
    LaunchedEffect(selectedPoint, tripFix) {
        // With neither a fix nor a point, the old forecast and its status are cleared before
        // refreshWeather is called.
        if ((tripFix ?: selectedPoint) == null) {
            weather = null
            weatherStatus = ""
        }
        refreshWeather(tripFix, repo, app, session, selectedPointState, weatherState, weatherStatusState)
    }
    // The profile is dropped when the session has no owner.
    LaunchedEffect(session.owner) {
        if (session.owner == null) profile = null
    }
    // The MapView follows the screen's lifecycle and is destroyed with it; a failed style load
    // shows a message.
    DisposableEffect(mapView, lifecycle) {
        bindMapViewLifecycle(lifecycle, mapView, gpsMessageState)
    }
    // Kept per view, so that listeners are installed only once even when the style reloads.
    val mapListenersInstalled = remember(mapView) { mutableStateOf(false) }
    // A theme or offline-mode change loads the style again (the active offline style when its
    // file is there); mapReady stays false until every source and layer exists. The update
    // effects below wait on that flag.
    LaunchedEffect(dark, offlineActive) {
        // The setup receives current values captured at launch together with state holders. Values
        // such as mapPoints are therefore the ones from the moment of launch, and the update
        // effects below refresh them later.
        MapScreenStyleSetup(
            mapHolder, mapView, mapReadyState, mapListenersInstalled, onSelect, onAdvisorArea, sheetState, scope,
            repo, app, session, gate, trackingState, cameraCenteredState, selectedPointState, offlineActiveState,
            context, dark, mapPoints, advisorBounds, advisorZones, advisorPlaces, surfaceColor, userColor, pointFeatures,
            initialLatitude, initialLongitude, zoneFeatures, myLocationState,
        ).start()
    }
    // Each update effect lists mapReady as a key, so it runs again once the style has finished
    // loading.
    LaunchedEffect(advisorPlaces, advisorZones, advisorBounds, mapReady) {
        if (!mapReady) return@LaunchedEffect
        updateAdvisorSources(mapView, mapReadyState, advisorBounds, advisorPlaces, advisorZones)
    }
    LaunchedEffect(pointFeatures, mapReady) {
        if (!mapReady) return@LaunchedEffect
        updatePrivatePoints(mapView, mapReadyState, mapPoints, pointFeatures, context)
    }
    LaunchedEffect(zoneFeatures, mapReady, showZones) {
        if (!mapReady) return@LaunchedEffect
        updateForecastZones(mapView, mapReadyState, zoneFeatures, showZonesState)
    }
    // The fix is drawn as the vessel; the camera follows it while tracking, or centres once on
    // the first fix when the map was not opened at a given point.
    LaunchedEffect(myLocation, mapReady, tracking) {
        updateCurrentPosition(mapView, mapReadyState, myLocationState, initialLatitude, trackingState, cameraCenteredState)
    }
    // The shown track and the goal line follow the trip, the preview and the theme.
    LaunchedEffect(samples, activeTrip?.payload, preview, mapReady, dark) {
        if (!mapReady) return@LaunchedEffect
        updateWaterLayers(mapView, mutableStateOf(activeTrip), mutableStateOf(preview), mutableStateOf(samples), dark)
    }
    // Keyed on the number of samples rather than the list, so the camera refits when samples are
    // added but not on other changes to the list.
    LaunchedEffect(preview, samples.size, mapReady, activeTrip?.id) {
        // With no samples there is no track to fit into view.
        if (!mapReady || samples.isEmpty()) return@LaunchedEffect
        fitWaterCamera(mapView, mutableStateOf(mapReady), mutableStateOf(activeTrip), mutableStateOf(samples))
    }
    // When expanded, the padding, header, cards and bottom buttons are removed, and the map fills
    // the screen.
    Column(
        modifier = Modifier.fillMaxSize().padding(if (expanded) 0.dp else 12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        if (!expanded) VodoHeader()
        if (!expanded) {
            WaterNavigationCard(app, session, repo, onWaterOpen) {
                MapWeatherCard(sheetState, weatherState, selectedPointState, activeTripState, placeNameState, weatherStatusState)
            }
        }
        if (compassStatus.isNotEmpty()) {
            Text(compassStatus, style = MaterialTheme.typography.bodySmall)
        }
        // Returning false lets every touch reach the map, but any touch still pauses the compass
        // camera first.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .pointerInteropFilter {
                    gate.pause()
                    false
                }
                .clip(RoundedCornerShape(24.dp))
        ) {
            // The factory returns the remembered view, so recomposition never creates a second
            // MapView.
            AndroidView(factory = { mapView }, modifier = Modifier.fillMaxSize())
            Column(
                modifier = Modifier.align(Alignment.TopStart).padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                FilledTonalIconButton(
                    onClick = {
                        gate.pause()
                        sheet = "layers"
                    }
                ) { Icon(painterResource(R.drawable.ui_layers), null) }
                FilledTonalIconButton(
                    onClick = {
                        gate.pause()
                        onExpanded(!expanded)
                    }
                ) { Icon(painterResource(R.drawable.ui_map), null) }
            }
            // The button label follows compassModeState. The toggle itself checks the profile
            // switch before changing the mode.
            FilledTonalButton(
                onClick = {
                    toggleCompassCamera(access, gate, mapView, compassStatusState, compassModeState)
                },
                modifier = Modifier.align(Alignment.TopEnd).padding(10.dp)
            ) { with(CompassLabel(compassModeState)) { invoke() } }
            // Marks the camera target, which is the position read by the advisor area button
            // below.
            Icon(
                painterResource(R.drawable.ui_plus),
                "Выбранное место",
                modifier = Modifier.align(Alignment.Center).size(32.dp),
                tint = MaterialTheme.colorScheme.primary
            )
            Column(
                modifier = Modifier.align(Alignment.CenterEnd).padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                FilledTonalIconButton(
                    onClick = {
                        gate.pause()
                        mapView.getMapAsync { it.animateCamera(CameraUpdateFactory.zoomIn()) }
                    }
                ) { Icon(painterResource(R.drawable.ui_plus), null) }
                FilledTonalIconButton(
                    onClick = {
                        gate.pause()
                        mapView.getMapAsync { it.animateCamera(CameraUpdateFactory.zoomOut()) }
                    }
                ) { Icon(painterResource(R.drawable.ui_minus), null) }
            }
            Row(
                modifier = Modifier.align(Alignment.BottomStart).fillMaxWidth().padding(12.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The button shows the tracking flag. If location is not permitted, tracking is
                // forced off and a profile hint is shown.
                FilledIconToggleButton(
                    checked = tracking,
                    onCheckedChange = {
                        toggleLocationTracking(gate, {
                            if (GpsReader.permitted(context)) {
                                locate(true)
                            } else {
                                tracking = false
                                gpsMessage = "Настройте геопозицию в профиле"
                            }
                        }, tracking)
                    }
                ) { Icon(painterResource(R.drawable.ui_location), null) }
                if (gpsMessage.isNotEmpty()) {
                    Surface(
                        modifier = Modifier.weight(1f),
                        shape = MaterialTheme.shapes.medium
                    ) {
                        Text(gpsMessage, modifier = Modifier.padding(8.dp), style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        }
        if (!expanded && advisorOn) {
            // Uses the current camera target. If the map has no target, nothing is selected.
            OutlinedButton(
                onClick = {
                    mapView.getMapAsync { map ->
                        val target = map.cameraPosition.target ?: return@getMapAsync
                        scope.launch { selectMapArea(repo, target, onSelect, onAdvisorArea) }
                    }
                },
                modifier = Modifier.fillMaxWidth()
            ) { Text("Подобрать места здесь") }
        }
        if (!expanded) {
            // Confidence is a fraction, so 0.734 becomes 73% after toInt truncates.
            zoneSummary?.let { summary ->
                Text(
                    "Зоны: оценка ${summary.optInt("score")}/100 · уверенность ${(summary.optDouble("confidence") * 100).toInt()}%",
                    style = MaterialTheme.typography.labelSmall
                )
            }
        }
        if (!expanded) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Button(
                    onClick = {
                        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                        onCatch()
                    },
                    modifier = Modifier.weight(1f).heightIn(min = 56.dp)
                ) { Text("Улов") }
                OutlinedButton(
                    onClick = {
                        gate.pause()
                        spotSheet = true
                    },
                    modifier = Modifier.weight(1f).heightIn(min = 56.dp)
                ) { Text("Место") }
            }
        }
    }
    if (sheet == "layers") {
        ModalBottomSheet(
            onDismissRequest = { sheet = null },
            containerColor = MaterialTheme.colorScheme.surface
        ) {
            with(LayerSheetContent(zonesLocked, showCatchesState, showWaypointsState, showZonesState, showAdvisorState, sheetState, waypointsState)) { invoke() }
        }
    }
    if (sheet == "points") {
        ModalBottomSheet(
            onDismissRequest = { sheet = null },
            containerColor = MaterialTheme.colorScheme.surface
        ) {
            Column(modifier = Modifier.padding(16.dp)) {
                waypoints.forEach { entry ->
                    val point = JSONObject(entry.value)
                    // Picking a waypoint selects it, makes the waypoint layer visible, reports it
                    // through onSelect, moves the camera and closes the sheet.
                    TextButton(
                        onClick = {
                            val latitude = point.getDouble("latitude")
                            val longitude = point.getDouble("longitude")
                            selectedPoint = latitude to longitude
                            showWaypoints = true
                            onSelect(latitude, longitude)
                            mapView.getMapAsync {
                                it.animateCamera(CameraUpdateFactory.newLatLng(LatLng(latitude, longitude)))
                            }
                            sheet = null
                        }
                    ) { Text(pointDisplayName(point.optString("name"))) }
                }
            }
        }
    }
    if (sheet == "weather") {
        // The trip fix takes precedence over the selected point, as it does for the weather
        // refresh.
        VodoWeatherSheet(app, session, tripFix ?: selectedPoint, weather) { sheet = null }
    }
    if (spotSheet) {
        // While a save is running, dismissal is ignored, so the sheet cannot close mid-save.
        ModalBottomSheet(
            onDismissRequest = {
                if (!spotSaving) spotSheet = false
            },
            containerColor = MaterialTheme.colorScheme.surface
        ) {
            MapPlacePane(
                scope, repo, session, app, haptic, spotCategory, spotKind, spotNote, spotNotice, spotSavingState,
                selectedPointState, showWaypointsState, spotSheetState,
            )
        }
    }
}

// Helpers that wire the map to device location, compass and lifecycle events.
internal fun stopGpsWatching(watching: Ref.BooleanRef, manager: LocationManager, listener: LocationListener, filter: WaterGpsFilter) {

    // Updates are removed only when a watch was registered. Calling this again is therefore
    // harmless.
    if (watching.element) manager.removeUpdates(listener)

    watching.element = false

    // Resetting the filter keeps old fixes from influencing the next watch.
    filter.reset()

}

/**
 * Always stops first. Watching resumes only when the navigation service is not running for this
 * owner, the geo switch is on, location is permitted and the screen is resumed. Turning the geo
 * switch off also turns tracking off.
 */
private fun restartGpsWatching(access: DeviceAccess, session: Session, context: Context, lifecycle: Lifecycle, manager: LocationManager, listener: GpsLocationListener, watching: Ref.BooleanRef, filter: WaterGpsFilter, trackingState: MutableState<Boolean>, runningOwnerState: State<String?>, locationState: MutableState<Location?>, messageState: MutableState<String>) {

    stopGpsWatching(watching, manager, listener, filter)

    if (!access.geoEnabled) trackingState.value = false

    if ((runningOwnerState.value != session.owner && access.geoEnabled) && GpsReader.permitted(context) && lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {

        // Seeds the filter with the last shown fix so the new watch continues from it.
        locationState.value?.let { location ->
            filter.location(location)
        }

        // Prefer GPS when fine location is granted and enabled, otherwise fall back to the network provider.
        val provider = if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) LocationManager.GPS_PROVIDER else if (manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) LocationManager.NETWORK_PROVIDER else return

        try {

            // Asks for updates at most every 1000 ms with no minimum distance, delivered on the
            // main looper. The flag is set only after registration succeeds.
            manager.requestLocationUpdates(provider, 1000L, 0f, listener, Looper.getMainLooper())

            watching.element = true

        } catch (security: SecurityException) {

            // A revoked permission turns tracking off and asks for the device setting, and
            // watching stays false.
            trackingState.value = false

            messageState.value = "Разрешите геопозицию в настройках устройства"

        }

    }

}

/**
 * Forwards start, resume, pause and stop to the view, brings it up to the current state, and shows
 * a message when the map fails to load.
 */
private fun bindMapViewLifecycle(lifecycle: Lifecycle, view: MapView, message: MutableState<String>): DisposableEffectResult {

    val observer = LifecycleEventObserver { _, event ->

        when (event) {

            Lifecycle.Event.ON_START -> view.onStart()

            Lifecycle.Event.ON_RESUME -> view.onResume()

            Lifecycle.Event.ON_PAUSE -> view.onPause()

            Lifecycle.Event.ON_STOP -> view.onStop()

            else -> Unit

        }

    }

    lifecycle.addObserver(observer)

    if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) view.onStart()

    if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) view.onResume()

    val loadFailure = MapView.OnDidFailLoadingMapListener { message.value = "Карта местности временно недоступна. Журнал и личные точки сохранены." }

    view.addOnDidFailLoadingMapListener(loadFailure)

    // Both the observer and the load-failure listener are removed, so a disposed map receives no
    // lifecycle calls or messages; the view is then stopped and destroyed.
    return MapViewDisposable(lifecycle, observer, view, loadFailure)

}

/**
 * Pauses the compass camera and passes the inverted checked state to the caller.
 */
private fun toggleLocationTracking(gate: CompassCameraGate, onToggle: (Boolean) -> Unit, checked: Boolean) {

    gate.pause()

    onToggle(!checked)

}

/**
 * With the profile compass switch off, only a hint is shown and the mode is left unchanged.
 * Turning the compass on resumes the gate, while turning it off resets the bearing to 0 and keeps
 * the target and zoom.
 */
private fun toggleCompassCamera(access: DeviceAccess, gate: CompassCameraGate, view: MapView, message: MutableState<String>, compassOn: MutableState<Boolean>) {

    if (!access.compassEnabled) {

        message.value = "Включите компас в профиле"

        return

    }

    gate.resume()

    compassOn.value = !compassOn.value

    message.value = if (compassOn.value) "Компас телефона включён" else "Север сверху"

    if (!compassOn.value) view.getMapAsync { it.moveCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.Builder(it.cameraPosition).bearing(0.0).build())) }

}

/**
 * Saves a waypoint at the current camera target. If the map has no target, nothing is saved and
 * neither callback runs.
 */
private fun saveCameraCentreWaypoint(view: MapView, scope: CoroutineScope, repository: JournalRepository, device: String, onPoint: (Double, Double) -> Unit, onDone: () -> Unit) {

    view.getMapAsync { map ->

        val position = map.cameraPosition.target ?: return@getMapAsync

        // onPoint and onDone run only after saveWaypoint returns inside the same coroutine.
        scope.launch { repository.saveWaypoint(device, "\uD83D\uDCD2 Пруд", position.latitude, position.longitude); onPoint(position.latitude, position.longitude); onDone() }

    }

}

// Compass frames run only while the screen is resumed, the compass is on and the map is ready;
// a pause stops them with the sensor.
fun handleCompassLifecycleEvent(frameActive: Ref.BooleanRef, compass: PhoneCompass, choreographer: Choreographer, frame: Choreographer.FrameCallback, activeState: MutableState<Boolean>, readyState: MutableState<Boolean>, motion: CompassMotion, owner: LifecycleOwner, event: Lifecycle.Event) {
    when (event) {
        // compass.start() is evaluated last, so the sensor starts only when all other conditions
        // hold. If it returns false, no frame is posted.
        Lifecycle.Event.ON_RESUME -> if (activeState.value && readyState.value && !frameActive.element && compass.start()) {
            frameActive.element = true
            choreographer.postFrameCallback(frame)
        }
        Lifecycle.Event.ON_PAUSE -> stopCompassFrames(frameActive, choreographer, frame, compass, motion)
        else -> Unit
    }
}

// The heading is cleared with the frames, so a restart does not ease from a stale reading.
fun stopCompassFrames(running: Ref.BooleanRef, choreographer: Choreographer, frame: Choreographer.FrameCallback, compass: PhoneCompass, motion: CompassMotion) {
    // Clears the flag, removes the pending frame and stops the sensor, in that order.
    running.element = false
    choreographer.removeFrameCallback(frame)
    compass.stop()
    motion.clear()
}
