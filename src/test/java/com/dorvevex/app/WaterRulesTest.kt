/*
 * Checks the water-navigation rules mostly by calling them directly: the GPS fix filter, goal
 * progress, the service's per-second sampling and segments, free-tier route limits, chunked upload
 * and download of samples, the map's track and goal lines, and the mapping of offline URLs to
 * files. Only the service test goes through the LocationManager shadow, using FixFeed and
 * startedService from WaterTripJobsTest. Distances follow from latitude steps: 0.0001° is about 11
 * m.
 */
package com.dorvevex.app

import android.Manifest
import android.location.LocationManager
import androidx.compose.runtime.mutableStateOf
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.maps.MapView
import org.maplibre.android.maps.Style
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.LineString
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WaterRulesTest {
    private val backend = TestBackend()

    @After fun stop() = backend.stop()

    /**
     * The name is the latitude as text, so goals can be told apart.
     */
    private fun point(lat: Double, lon: Double = 37.60) = JSONObject().put("lat", lat).put("lon", lon).put("name", "$lat")

    @Test fun gpsFilterDropsInvalidStaleInaccurateAndJumpingFixesAndSnapsJitter() {
        // A fixed clock, so every fix time below is an exact offset from it.
        val now = 1_800_000_000_000L
        val filter = WaterGpsFilter()
        // Fix time and filter clock are the same, so these fixes are never stale.
        fun fix(lat: Double, after: Long, accuracy: Float = 5f) = filter.update(WaterFix(lat, 37.60, now + after, accuracy), now + after)
        // Rejected in turn: 150 m accuracy, 21 s old, and 3 s ahead of the clock.
        assertNull(filter.update(WaterFix(55.75, 37.60, now, 150f), now))
        assertNull(filter.update(WaterFix(55.75, 37.60, now - 21_000, 5f), now))
        assertNull(filter.update(WaterFix(55.75, 37.60, now + 3_000, 5f), now))
        assertNotNull(fix(55.75, 0))
        // A second fix at the same instant as the accepted one is not taken.
        assertNull(fix(55.7502, 0))
        // A stationary fix a metre away keeps the last position.
        assertEquals(55.75, fix(55.75001, 1_000)!!.lat, 0.0)
        // A far less accurate fix that moved less than its accuracy.
        assertNull(fix(55.7502, 2_000, accuracy = 60f))
        // A jump of 550 m is held back until the next fix lands next to it.
        assertNull(fix(55.755, 3_000))
        // About 5.6 m from the held fix, which confirms it; the new fix's own latitude comes back.
        assertEquals(55.75505, fix(55.75505, 4_000)!!.lat, 0.0)
    }

    @Test fun goalIsReachedByTwoFixesInReachOrByPassingItTowardTheNext() {
        val goals = JSONArray().put(point(55.75)).put(point(55.76))
        val progress = WaterRouteProgress()
        // The result is the next goal's index; every call starts from index 0 with the same trip
        // id.
        fun at(lat: Double, time: Long, accuracy: Float = 5f, lon: Double = 37.60) = progress.update("trip", goals, 0, WaterFix(lat, lon, time, accuracy))
        // One fix in reach is not enough.
        assertEquals(0, at(55.75, 0))
        // Under a second later: not counted; too inaccurate: progress starts over.
        assertEquals(0, at(55.75, 500))
        assertEquals(0, at(55.75, 1_000, accuracy = 40f))
        // This counts as the first fix again, after the inaccurate one reset progress.
        assertEquals(0, at(55.75, 2_000))
        // About 11 m away and a second after the previous fix: the goal is reached and the index
        // moves to 1.
        assertEquals(1, at(55.7501, 3_000))
        // 20 m abreast of the goal, never within reach, heading on to the next goal.
        progress.reset()
        // 0.00032° of longitude at this latitude is about 20 m; moving north from 33 m to 100 m
        // past the goal's latitude counts as passing it.
        assertEquals(0, at(55.7503, 10_000, lon = 37.60032))
        assertEquals(0, at(55.7506, 11_000, lon = 37.60032))
        assertEquals(1, at(55.7509, 12_000, lon = 37.60032))
    }

    @Test fun serviceKeepsOneSampleASecondDropsJumpsAndBreaksTheSegmentWhenGpsGoesOff() {
        val session = backend.signIn()
        shadowOf(backend.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val water = backend.app.repository(session.owner).db.water()
        // The trip is written first; startedService then waits for the start intent the app sends.
        runBlocking { beginWaterTrip(backend.app, session) }
        val service = startedService(backend.app)
        val trip = runBlocking { water.active()!! }
        val feed = FixFeed(backend.app)
        // Kept: the first fix, the one 1.1 s later, and 55.7504. Dropped: the fix only 500 ms
        // later and the 5.5 km jump to 55.80.
        feed.send(55.75, 37.60)
        feed.send(55.7502, 37.60)
        feed.send(55.7503, 37.60, after = 500)
        feed.send(55.80, 37.60)
        feed.send(55.7504, 37.60)
        awaitValue(read = { water.samples(trip.id) }) { it.size == 3 }
        val gps = shadowOf(backend.app.getSystemService(LocationManager::class.java))
        // Turning GPS off and on again makes the next sample open segment 2.
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        feed.send(55.7506, 37.60)
        val samples = awaitValue(read = { water.samples(trip.id) }) { it.size == 4 }
        assertEquals(listOf(55.75, 55.7502, 55.7504, 55.7506), samples.map { it.lat })
        assertEquals(listOf(1, 1, 1, 2), samples.map { it.segment })
        // Distance runs within a segment only.
        assertEquals(44.5, JSONObject(runBlocking { water.active()!!.payload }).getDouble("distance"), 0.5)
        service.destroy()
    }

    @Test fun freeTierKeepsOneRouteOfTwentyPointsThatMayShrinkButNotGrow() {
        val session = backend.signIn()
        val repo = backend.app.repository(session.owner)
        // n points 0.001° apart; prior is the stored entry being edited.
        fun points(n: Int) = JSONArray((1..n).map { point(55.0 + it * 0.001) })
        fun save(name: String, n: Int, prior: CacheEntry? = null) = runBlocking { saveWaterRoute(repo, session, name, points(n), prior) }
        fun refused(name: String, n: Int, prior: CacheEntry? = null) = assertThrows(IllegalArgumentException::class.java) { save(name, n, prior) }.message
        assertEquals("Бесплатный маршрут содержит до 20 целей.", refused("Длинный", 21))
        save("Плёс", 20)
        assertEquals("Бесплатно доступен один маршрут.", refused("Второй", 1))
        // A route of 25 points from paid days may lose points but not gain them.
        val id = runBlocking { repo.dao.waterLibrary().single().key }
        // Rewrites the stored route to 25 points, as a paid account could have left it.
        runBlocking { repo.dao.put(CacheEntry(id, JSONObject(repo.dao.cache(id)!!).put("points", points(25)).toString())) }
        fun stored() = runBlocking { CacheEntry(id, repo.dao.cache(id)!!) }
        // 26 is more than the stored 25, so it is refused; 22 is fewer, so it is saved even though
        // it is over 20.
        refused("Плёс", 26, stored())
        save("Плёс", 22, stored())
        // The stored route now has 22 points, so 23 counts as growing.
        refused("Плёс", 23, stored())
        backend.makePaid(session)
        // A paid account lifts both the point limit and the route limit.
        save("Второй", 30)
        assertEquals(2, runBlocking { repo.dao.waterLibrary() }.size)
    }

    @Test fun samplesGoUpInChunksOf500AheadOfTheirTripOnceAccessIsPaid() {
        val session = backend.signIn()
        val repo = backend.app.repository(session.owner)
        val account = backend.server.accounts.getValue(session.owner)
        // 1001 samples give chunks of 500, 500 and 1.
        val trip = finishedTrip(repo, session.device, samples = 1001)
        fun sync() = runBlocking { syncWaterLibrary(repo, backend.app.api, session.owner) }
        // Free tier: a new trip stays on the device.
        sync()
        assertTrue(account.library.isEmpty())
        assertTrue(runBlocking { repo.dao.cache("water-sync-notice") }!!.startsWith("Новый трек сохранён на устройстве"))
        backend.makePaid(session)
        sync()
        val chunks = account.library.values.filter { it.kind == "samples" }.sortedBy { it.part }
        assertEquals(listOf(500, 500, 1), chunks.map { it.payload.getJSONArray("samples").length() })
        // Each sample chunk got a lower server sequence than the trip's part 0, so the samples
        // landed first.
        assertTrue(chunks.all { it.seq < account.library.getValue("trip:${trip.id}:0").seq })
        // Nothing changed, nothing is sent again.
        val sequence = account.librarySeq
        sync()
        // An unchanged library sends nothing, so the server sequence stays where it was.
        assertEquals(sequence, account.librarySeq)
        // A device without them gets all samples back in order.
        runBlocking {
            // Removes the trip, its samples and every water- cache key, as on a device that never
            // had them.
            repo.dao.deleteCachePrefix("water-")
            repo.db.water().deleteSamples(trip.id)
            repo.db.water().deleteTrip(trip.id)
        }
        sync()
        assertEquals((1L..1001L).toList(), runBlocking { repo.db.water().samples(trip.id) }.map { it.sequence })
    }

    @Test fun mapDrawsAShownTrackPerSegmentAndTheGoalLineFromTheFix() {
        val view = MapView(backend.app)
        var style: Style? = null
        view.getMapAsync { map -> map.setStyle(Style.Builder().fromJson("{}")) { style = it } }
        fun lines(source: String) = style!!.getSourceAs<GeoJsonSource>(source)!!.features.map { feature ->
            (feature.geometry() as LineString).coordinates().map { it.latitude() }
        }
        // Sample n sits at 55.75 + n × 0.001 and belongs to segments 1, 1, 2, 3, 3.
        val samples = listOf(1 to 1, 2 to 1, 3 to 2, 4 to 3, 5 to 3).map { (n, segment) ->
            WaterSample("trip", n.toLong(), segment, 55.75 + n * 0.001, 37.60, n * 1_000L, 5f, null, null)
        }
        // A finished trip shown: one line per segment; a segment of one sample draws nothing.
        updateWaterLayers(view, mutableStateOf(null), mutableStateOf("trip"), mutableStateOf(samples), false)
        // Segment 2 holds only sample 3, so it draws no line.
        assertEquals(listOf(listOf(55.751, 55.752), listOf(55.754, 55.755)), lines("water-track"))
        // A trip under way: the line runs from the fix through the goals still ahead.
        val payload = JSONObject().put("fix_lat", 55.70).put("fix_lon", 37.60).put("goal_index", 1)
            .put("goals", JSONArray().put(point(55.60)).put(point(55.80)).put(point(55.90)))
        fun underWay() = updateWaterLayers(view, mutableStateOf(WaterTrip("trip", "recording", payload.toString())), mutableStateOf(null), mutableStateOf(samples), false)
        underWay()
        // While a trip is under way, the shown track is cleared.
        assertEquals(emptyList<List<Double>>(), lines("water-track"))
        assertEquals(listOf(listOf(55.70, 55.80, 55.90)), lines("water-goal"))
        // Returning: it runs back over the track from the sample reached.
        payload.put("returning", true).put("return_sequence", 3)
        underWay()
        // return_sequence 3 makes the line run from the fix back over samples 3, 2 and 1.
        assertEquals(listOf(listOf(55.70, 55.753, 55.752, 55.751)), lines("water-goal"))
    }

    @Test fun offlineFilesComeOnlyFromTheMapHostIntoTheirOwnFolder() {
        val root = File(backend.app.filesDir, "area")
        // Refused: any other host, and a path that climbs out of the folder with "..".
        assertThrows(IllegalArgumentException::class.java) { localResource(root, "https://example.com/offline/a.png") }
        assertThrows(IllegalArgumentException::class.java) { localResource(root, "https://tiles.openfreemap.org/../../shared_prefs/a.xml") }
        // %20 is decoded, and the canonical file keeps the URL's path under the root.
        assertEquals(
            File(root, "offline/fonts/Noto Sans Regular/0-255.pbf").canonicalFile,
            localResource(root, "https://tiles.openfreemap.org/offline/fonts/Noto%20Sans%20Regular/0-255.pbf"),
        )
    }
}
