package com.dorvevex.app

import android.Manifest
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.work.WorkManager
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.maplibre.android.style.sources.GeoJsonSource
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class MapJobsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val backend = TestBackend()
    private val app = backend.app

    @After fun stop() = backend.stop()

    @Test fun mapShowsTheSeasonAndPointsFollowsGpsAndTurnsWithTheCompass() {
        val session = backend.signIn()
        val repo = app.repository(session.owner)
        runBlocking {
            repo.dao.put(LocalCatch("c1", catch(3, 55.70, 37.50, "Спиннинг")))
            repo.dao.put(LocalCatch("c2", catch(5, 55.71, 37.51, "Подлёдная ловля")))
            repo.saveWaypoint(session.device, "Яма: У моста", 55.7500, 37.6100)
            repo.saveWaypoint(session.device, "Бровка", 55.7503, 37.6102)
        }
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val sensors = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR)
        shadowOf(sensors).addSensor(rotation)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            // The map opens once the stored session has been read, on its own thread.
            compose.await { runCatching { scenario.mapView() }.isSuccess }
            compose.waitForIdle()
            val map = scenario.map()
            val style = requireNotNull(map.style)
            assertEquals("https://tiles.openfreemap.org/styles/liberty", style.uri)
            assertTrue(style.layers.map { it.id }.containsAll(listOf("forecast-zones-2", "advisor-v2-points", "private-points", "current-position")))
            // Only the open-water catch, and the two close points drawn once as a group of two.
            assertEquals(listOf("fish-3", "point-pit-2"), style.points().map { it.getStringProperty("marker") }.sorted())

            // Follow: a GPS fix centres the map on the boat.
            compose.onNode(isToggleable()).performClick()
            fix(55.80, 37.70)
            assertEquals(LatLng(55.80, 37.70), map.cameraPosition.target)
            assertEquals(1, style.getSourceAs<GeoJsonSource>("current-position")!!.features.size)

            // Zoom buttons; expanding hides the bar, Back collapses the map.
            val zoom = map.cameraPosition.zoom
            compose.onAllNodes(iconButton)[2].performClick()
            assertEquals(zoom + 1, map.cameraPosition.zoom, 1e-9)
            compose.onAllNodes(iconButton)[1].performClick()
            compose.onAllNodesWithText("Журнал").assertCountEquals(0)
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            compose.onNodeWithText("Журнал").assertExists()

            // A tap on the group opens the points list, whose entry moves the camera there.
            scenario.tap(map, LatLng(55.7500, 37.6100))
            compose.onNodeWithText("У моста").performClick()
            compose.waitForIdle()
            assertEquals(LatLng(55.75, 37.61), map.cameraPosition.target)

            // Compass mode turns the map to the phone's heading (east); north resets it. While it
            // is on, its frame loop never lets the looper idle, so the test taps the button
            // directly and drives compose's clock and paused Choreographer frames by hand.
            var activity: MainActivity? = null
            scenario.onActivity { activity = it }
            val window = requireNotNull(activity).window.decorView
            // The button moves down once the compass status shows above the map, so it is found
            // anew before each tap, from the compose root without waiting for idle.
            fun tapCompass() {
                val button = window.composeRoot().nodes().first { node ->
                    SemanticsActions.OnClick in node.config &&
                        node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text.startsWith("Компас") }
                }.boundsInWindow.center
                window.tapAt(button.x, button.y)
                repeat(3) { compose.mainClock.advanceTimeByFrame() }
            }
            ShadowChoreographer.setPaused(true)
            tapCompass()
            shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(rotation).setAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_HIGH)
                    .setValues(floatArrayOf(0f, 0f, -0.70710677f, 0.70710677f)).setTimestamp(SystemClock.elapsedRealtimeNanos()).build(),
            )
            repeat(20) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)) }
            val bearing = map.cameraPosition.bearing
            assertTrue("bearing $bearing", bearing > 30 && bearing <= 90)
            tapCompass()
            repeat(5) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)) }
            ShadowChoreographer.setPaused(false)
            assertEquals(0.0, map.cameraPosition.bearing, 0.0)
        }
    }

    @Test fun placeIsSavedOnTheIceAsAHoleShownAndQueuedUpToTheFreeLimit() {
        val session = backend.signIn()
        val repo = app.repository(session.owner)
        runBlocking {
            app.sessions.setFishingMode(session.owner, true)
            repeat(18) { repo.saveWaypoint(session.device, "Точка $it", 50.0 + it * 0.01, 30.0) }
        }
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.waitForIdle()
            // The first fix centres the map: its centre is the place to save.
            fix(55.80, 37.70)
            val syncs = app.syncChain(session.owner)
            compose.onNodeWithText("Место").performClick()
            compose.onNodeWithText("Название лунки").performTextInput("У коряги")
            compose.onNodeWithText("Сохранить точку").performScrollTo().performClick()
            compose.await { repo.names().size == 19 }
            val hole = runBlocking { repo.dao.allWaypoints() }.map { JSONObject(it.value) }.single { it.getString("name") == "Лунка: У коряги" }
            assertEquals(55.80, hole.getDouble("latitude"), 1e-9)
            assertEquals(37.70, hole.getDouble("longitude"), 1e-9)
            compose.await { app.syncChain(session.owner) > syncs }
            compose.await { scenario.map().style!!.points().any { it.getStringProperty("name") == "Лунка: У коряги" } }
            compose.onAllNodesWithText("Сохранить точку").assertCountEquals(0)

            // A plain point fills the free tier; one more keeps the pane open with the reason.
            compose.onNodeWithText("Место").performClick()
            compose.onNodeWithText("Просто место").performScrollTo().performClick()
            compose.onNodeWithText("Название лунки").performTextInput("Старт")
            compose.onNodeWithText("Сохранить точку").performScrollTo().performClick()
            compose.await { "Старт" in repo.names() }
            compose.onNodeWithText("Место").performClick()
            compose.onNodeWithText("Название лунки").performTextInput("Ещё одна")
            compose.onNodeWithText("Сохранить точку").performScrollTo().performClick()
            compose.await { compose.onAllNodesWithText("Проверьте поля формы", substring = true).fetchSemanticsNodes().isNotEmpty() }
            assertEquals(20, repo.names().size)
        }
    }

    @Test fun weatherCardNamesTheNearestSettlementAndOpensTheForecast() {
        backend.signIn()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForIdle()
            fix(55.74, 37.60)
            compose.await { compose.onAllNodesWithText("Москва", substring = true).fetchSemanticsNodes().isNotEmpty() }
            // Current conditions from weather/current fill the card.
            compose.await { compose.onAllNodes(hasContentDescription("Давление: —", substring = true)).fetchSemanticsNodes().isEmpty() }
            compose.onNodeWithText("Москва", substring = true).performClick()
            compose.onNodeWithText("Погода").assertExists()
            compose.onAllNodesWithText("Ветер —", substring = true).assertCountEquals(0)
            // Under Robolectric the sheet's window recomposes on input, so the source is opened
            // before the hourly strip (24 hours on the free plan) is looked for.
            compose.onNodeWithText("Источник погоды").performScrollTo().performClick()
            compose.await { compose.onAllNodesWithText("°", substring = true).fetchSemanticsNodes().size >= 24 }
            compose.onNodeWithText("Расчётная модель сервера", substring = true).assertExists()
            compose.onNodeWithText("CC BY 4.0").assertExists()
        }
    }

    @Test fun lastRecommendationZonesShowOnTheMapInTheirScoreBuckets() {
        val session = backend.signIn()
        // The account stays on the v1 advice, whose recommendation draws the zones.
        backend.server.accounts.getValue(session.owner).advisorV2 = false
        val repo = app.repository(session.owner)
        fun zone(score: Int, lat: Double) = JSONObject().put("score", score).put("boundary", JSONArray(
            listOf(listOf(37.70, lat), listOf(37.71, lat), listOf(37.71, lat + 0.005), listOf(37.70, lat)).map { JSONArray(it) },
        ))
        runBlocking {
            repo.dao.put(CacheEntry("recommendation", JSONObject().put("id", "r1").put("score", 72).put("confidence", 0.81)
                .put("fishing_mode", "open_water").put("valid_to", Instant.now().plusSeconds(3_600).toString())
                .put("zones", JSONArray(listOf(zone(80, 55.80), zone(60, 55.81), zone(40, 55.79), zone(75, 55.78)))).toString()))
            repo.dao.put(CacheEntry("recommendation-point", JSONObject().put("lat", 55.80).put("lon", 37.70).toString()))
        }
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.waitForIdle()
            fix(55.801, 37.701)
            compose.onNodeWithText("Зоны: оценка 72/100 · уверенность 81%").assertExists()
            val style = scenario.map().style!!
            assertEquals(listOf(1, 1, 2), (0..2).map { style.getSourceAs<GeoJsonSource>("forecast-zones-$it")!!.features.size })
            // The layer sheet hides them.
            compose.onAllNodes(iconButton)[0].performClick()
            // The sheet's switches in order: catches, points, zones, advisor.
            compose.onAllNodes(isToggleable() and hasAnySibling(hasText("Зоны условий")))[2].performClick()
            compose.waitForIdle()
            assertEquals(listOf(0, 0, 0), (0..2).map { style.getSourceAs<GeoJsonSource>("forecast-zones-$it")!!.features.size })
        }
    }

    @Test fun headerIsOnlineWithAValidatedNetworkAndTheServerReached() {
        backend.signIn()
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForIdle()
            // The header shows once the stored session has been read, on its own thread.
            compose.await { compose.onAllNodesWithText("Офлайн").fetchSemanticsNodes().isNotEmpty() }
            val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
                shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            })
            compose.mainClock.advanceTimeBy(15_000)
            compose.await { compose.onAllNodesWithText("Онлайн").fetchSemanticsNodes().isNotEmpty() }
            // A validated network without the server is still offline.
            backend.stop()
            compose.mainClock.advanceTimeBy(15_000)
            compose.await { compose.onAllNodesWithText("Офлайн").fetchSemanticsNodes().isNotEmpty() }
        }
    }

    private fun fix(lat: Double, lon: Double) {
        val locations = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // The map listens once the stored session has opened it: a fix sent before is lost.
        compose.await { shadowOf(locations).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isNotEmpty() }
        compose.waitForIdle()
        shadowOf(locations).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lon; accuracy = 5f; time = System.currentTimeMillis()
        })
        compose.waitForIdle()
    }

    private fun catch(species: Int, lat: Double, lon: Double, method: String) = JSONObject().put("fish_species_id", species)
        .put("latitude", lat).put("longitude", lon).put("fishing_method", method).toString()
}

/** Server round trips share one client lock with the map's journal sync; the machine may be busy. */
private const val TIMEOUT = 30_000L

/**
 * Waits for [condition]; answers from other threads resume the app's coroutines on compose's test
 * clock, so each check lets a frame pass.
 */
private fun ComposeTestRule.await(condition: () -> Boolean) = waitUntil(TIMEOUT) {
    mainClock.advanceTimeByFrame()
    condition()
}

/** The icon buttons of the map (layers, expand, zoom in, zoom out): no text, no description. */
private val iconButton = SemanticsMatcher("icon button") {
    it.config.getOrNull(SemanticsProperties.Role) == Role.Button && SemanticsProperties.Text !in it.config &&
        SemanticsProperties.ContentDescription !in it.config
}

private fun JournalRepository.names() = runBlocking { dao.allWaypoints() }.map { JSONObject(it.value).getString("name") }

/** The sync runs queued for the account (the unique chain that app.schedule appends to). */
private fun FishingApplication.syncChain(owner: String) = WorkManager.getInstance(this).getWorkInfosForUniqueWork("sync-$owner").get().size

private fun org.maplibre.android.maps.Style.points() = getSourceAs<GeoJsonSource>("private-points")!!.features

/** The stand-in's map inside the activity's view tree. */
internal fun ActivityScenario<MainActivity>.mapView(): MapView {
    var found: MapView? = null
    fun find(view: View): MapView? = view as? MapView
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
    onActivity { found = find(it.window.decorView) }
    return requireNotNull(found)
}

internal fun ActivityScenario<MainActivity>.map(): MapLibreMap {
    var map: MapLibreMap? = null
    mapView().getMapAsync { map = it }
    return requireNotNull(map)
}

private fun View.composeRoot(): ViewRootForTest = this as? ViewRootForTest
    ?: (0 until (this as ViewGroup).childCount).firstNotNullOf { runCatching { getChildAt(it).composeRoot() }.getOrNull() }

private fun ViewRootForTest.nodes(): List<SemanticsNode> {
    measureAndLayoutForTest()
    fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::all)
    return all(semanticsOwner.rootSemanticsNode)
}

private fun View.tapAt(x: Float, y: Float) = listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach { action ->
    MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0).also(::dispatchTouchEvent).recycle()
}

/** A finger put down and lifted on the map view where [at] is drawn. */
private fun ActivityScenario<MainActivity>.tap(map: MapLibreMap, at: LatLng) {
    val point = map.projection.toScreenLocation(at)
    mapView().tapAt(point.x, point.y)
}
