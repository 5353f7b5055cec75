/*
 * Drives the trip history screen against a freshly started server and a signed-in app.
 * finishedTrip writes a finished recorded trip straight into the water database, skipping the
 * recording service. The test then checks the list card, opens the map and reads its camera, and
 * exports GPX through a document picker mocked with Robolectric shadows. The GPX bytes are
 * captured in memory and counted.
 */
package com.dorvevex.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import java.io.ByteArrayOutputStream
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.maps.MapView
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** A finished, recorded trip as the service leaves it: two segments of samples a second apart. */
internal fun finishedTrip(repo: JournalRepository, device: String, name: String = "Утренний выход", samples: Int = 4): WaterTrip = runBlocking {
    // One id serves as both the row id and the payload's client_id.
    val id = UUID.randomUUID().toString()
    // Starts an hour ago and ends ten minutes later, so both times are in the past.
    val start = System.currentTimeMillis() - 3_600_000
    val trip = WaterTrip(id, "finished", JSONObject().put("client_id", id).put("name", name).put("device_id", device)
        .put("client_created_at", Instant.ofEpochMilli(start).toString()).put("record", true).put("distance", 1234.0)
        .put("start_lat", 55.75).put("start_lon", 37.60).put("started_at", start).put("ended_at", start + 600_000).toString())
    repo.db.water().put(trip)
    // The first half of the samples goes to segment 1 and the rest to segment 2. With 4 samples, n
    // = 1 and 2 fall in segment 1 and n = 3 and 4 in segment 2, at latitudes 55.751 to 55.754.
    // With an odd count the second segment gets the extra sample.
    for (n in 1..samples) {
        repo.db.water().add(WaterSample(id, n.toLong(), if (n <= samples / 2) 1 else 2, 55.75 + n * 0.001, 37.60, start + n * 1_000, 5f, null, null))
    }
    trip
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class WaterHistoryJobsTest {
    /**
     * The rule launches no activity; openApp hands the test body its session, repository and
     * activity scenario.
     */
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * A new server per test instance, stopped after every test, so accounts and mails never carry
     * over.
     */
    private val backend = TestBackend()

    @After fun stop() = backend.stop()

    /**
     * Depth-first search of the view tree. It returns the first MapView found, or null while none
     * is attached yet.
     */
    private fun View.mapView(): MapView? = this as? MapView ?: (this as? ViewGroup)?.let { group ->
        (0 until group.childCount).firstNotNullOfOrNull { group.getChildAt(it).mapView() }
    }

    @Test fun finishedTripIsListedShownOnTheMapAndExportedAsGpx() = backend.openApp(compose) { session, repo, scenario ->
        val trip = finishedTrip(repo, session.device)
        compose.tap("Маршруты")
        compose.awaitText("Утренний выход")
        // The 1234 m distance is shown rounded to one decimal in km, followed by the status.
        compose.awaitText("1.2 км · Завершён")
        compose.awaitText(localTime(JSONObject(trip.payload).getString("client_created_at")))
        // «На карте» opens the map fitted to the trip's track.
        compose.tap("На карте")
        // The latitude reads as 0.0 until the map is ready and the async callback has run. The
        // accepted range is the span of the sample latitudes, so it holds only once the camera
        // sits on the track.
        compose.awaitValue(read = {
            var target = 0.0
            scenario.onActivity { activity -> activity.window.decorView.mapView()?.getMapAsync { target = it.cameraPosition.target!!.latitude } }
            target
        }) { it in 55.751..55.754 }
        // «GPX» asks for a file, then writes one track segment per sample segment into it.
        compose.tap("Маршруты")
        compose.tap("GPX")
        // The picked document, as a provider would hand it over.
        val file = ByteArrayOutputStream()
        val picked = Uri.parse("content://documents/export.gpx")
        // Anything the app writes to this uri goes into the in-memory buffer read below.
        shadowOf(backend.app.contentResolver).registerOutputStream(picked, file)
        var activity: Activity? = null
        scenario.onActivity { activity = it }
        val shadow = shadowOf(activity)
        // The tap stores the trip's id first and asks for the file once that write is done.
        val request = compose.awaitValue(read = { shadow.nextStartedActivityForResult }) { it != null }
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.intent.action)
        // Hands back the chosen uri as a picker would, which triggers the write.
        shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(picked))
        compose.awaitText("GPX сохранён.")
        val gpx = file.toString(Charsets.UTF_8)
        assertEquals(2, Regex("<trkseg>").findAll(gpx).count())
        // Two segments and four points match the two segment numbers and four samples from
        // finishedTrip.
        assertEquals(4, Regex("<trkpt ").findAll(gpx).count())
        // Longitude 37.60 comes out as "37.6", with no trailing zero.
        assertTrue(gpx.contains("""<trkpt lat="55.751" lon="37.6">"""))
    }
}
