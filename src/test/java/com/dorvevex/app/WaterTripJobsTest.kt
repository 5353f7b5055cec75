package com.dorvevex.app

import android.Manifest
import android.app.Application
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.WindowManager
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.test.core.app.ActivityScenario
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config

/** Waits (real time: Room and the service work on their own threads) until [done] holds. */
internal fun <T> ComposeTestRule.awaitValue(read: suspend () -> T, done: (T) -> Boolean): T = awaitValue(::waitForIdle, read, done)

internal fun <T> awaitValue(idle: () -> Unit = { shadowOf(Looper.getMainLooper()).idle() }, read: suspend () -> T, done: (T) -> Boolean): T {
    val end = System.currentTimeMillis() + 30_000
    while (true) {
        idle()
        val value = runBlocking { read() }
        if (done(value)) return value
        check(System.currentTimeMillis() < end) { "timed out, last value: $value" }
        Thread.sleep(50)
    }
}

/** Location fixes for the service, through Robolectric's LocationManager shadow, with real times a second apart. */
internal class FixFeed(private val app: Application) {
    private var last = 0L
    private var count = 0L
    private val shadow = shadowOf(app.getSystemService(LocationManager::class.java))

    fun send(lat: Double, lon: Double, accuracy: Float = 5f, after: Long = 1_100) {
        // The filter takes fixes up to 2 s ahead of the clock; the service keeps one sample a second.
        val wait = last + after - System.currentTimeMillis() - 1_500
        if (wait > 0) Thread.sleep(wait)
        // Times may trail the clock a little (the filter takes fixes up to 20 s old), so a short step stays short.
        last = maxOf(System.currentTimeMillis() - 10_000, last + after)
        shadow.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat
            longitude = lon
            this.accuracy = accuracy
            time = last
            // The shadow keeps the service's 2 s request interval by this clock.
            elapsedRealtimeNanos = ++count * 2_000_000_000L
        })
        shadowOf(Looper.getMainLooper()).idle()
    }
}

/** Signs in, grants location and opens the app on the map; [block] runs with the account's repository. */
internal fun TestBackend.openApp(compose: ComposeTestRule, paid: Boolean = false, block: (Session, JournalRepository, ActivityScenario<MainActivity>) -> Unit) {
    val session = signIn()
    if (paid) makePaid(session)
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    ActivityScenario.launch(MainActivity::class.java).use { scenario ->
        compose.waitForIdle()
        block(session, app.repository(session.owner), scenario)
    }
}

/** Room's flows reach the screen from their own threads, so a text may come a moment later. */
internal fun ComposeTestRule.awaitText(text: String, substring: Boolean = true) =
    waitUntil(20_000) { onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty() }

/**
 * Taps the first (or last) enabled clickable node with [text]; headings share words with tabs, and
 * buttons stay disabled while the screen's previous action finishes.
 */
internal fun ComposeTestRule.tap(text: String, substring: Boolean = false, last: Boolean = false) {
    val matcher = hasText(text, substring = substring) and hasClickAction() and isEnabled()
    waitUntil(20_000) { onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
    tapStill { onAllNodes(matcher).let { if (last) it.onLast() else it.onFirst() } }
}

/** Runs the account's queued sync (SyncWorker) through WorkManager's test driver, to its end. */
internal fun ComposeTestRule.driveSync(app: Application, owner: String) = driveWork(app, "sync-$owner")

/** Runs the queued work of one unique name through WorkManager's test driver, to its end. */
internal fun ComposeTestRule.driveWork(app: Application, name: String) {
    val work = WorkManager.getInstance(app)
    val driver = WorkManagerTestInitHelper.getTestDriver(app)!!
    awaitValue(read = { work.getWorkInfosForUniqueWork(name).get() }) { infos ->
        infos.filter { it.state == WorkInfo.State.ENQUEUED }.forEach { driver.setAllConstraintsMet(it.id) }
        infos.isNotEmpty() && infos.all { it.state.isFinished }
    }
}

/** The service the app asked to start, run under Robolectric. */
internal fun ComposeTestRule.startedService(app: Application) = startedService(app, ::waitForIdle)

internal fun startedService(app: Application, idle: () -> Unit = { shadowOf(Looper.getMainLooper()).idle() }): ServiceController<WaterNavigationService> {
    // The app starts it once the trip is written, on its own coroutine.
    val intent: Intent = awaitValue(idle, read = { shadowOf(app).nextStartedService }) { it != null }
    assertEquals(WaterNavigationService::class.java.name, intent.component?.className)
    return Robolectric.buildService(WaterNavigationService::class.java, intent).create().startCommand(0, 1)
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class WaterTripJobsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val backend = TestBackend()

    @After fun stop() = backend.stop()

    @Test fun recordingATrackStoresFixesAndKeepsTheScreenOn() = backend.openApp(compose) { session, repo, scenario ->
        val water = repo.db.water()
        compose.tap("Маршруты")
        compose.tap("Начать запись трека выхода")
        val trip = compose.awaitValue(read = { water.active() }) { it != null }!!
        val service = compose.startedService(backend.app)
        assertEquals(session.owner, WaterNavigationService.runningOwner.value)
        // The map opens with the running trip in its water card, and the window stays awake.
        compose.awaitText("Идёт запись")
        scenario.onActivity { assertTrue(it.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0) }
        val feed = FixFeed(backend.app)
        feed.send(55.75, 37.60)
        feed.send(55.7502, 37.60)
        feed.send(55.7504, 37.60)
        val samples = compose.awaitValue(read = { water.samples(trip.id) }) { it.size == 3 }
        assertEquals(listOf(55.75, 55.7502, 55.7504), samples.map { it.lat })
        assertEquals(44.0, JSONObject(water.let { runBlocking { it.active()!!.payload } }).getDouble("distance"), 1.0)
        service.destroy()
        compose.waitForIdle()
        scenario.onActivity { assertEquals(0, it.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) }
    }

    @Test fun tripControlsPauseReturnRouteToAPointReachFinishAndCancel() = backend.openApp(compose) { session, repo, _ ->
        val water = repo.db.water()
        runBlocking { repo.saveWaypoint(session.device, "Яма", 55.76, 37.61) }
        compose.tap("Маршруты")
        compose.tap("Начать запись трека выхода")
        val trip = compose.awaitValue(read = { water.active() }) { it != null }!!
        compose.startedService(backend.app)
        val feed = FixFeed(backend.app)
        feed.send(55.75, 37.60)
        feed.send(55.7502, 37.60)
        compose.awaitValue(read = { water.samples(trip.id) }) { it.size == 2 }
        fun payload() = runBlocking { JSONObject(water.trip(trip.id)!!.payload) }
        // Return along the track: the goal walks back from the last sample.
        compose.tap("Маршруты")
        compose.tap("Вернуться по треку")
        compose.awaitValue(read = { payload() }) { it.optBoolean("returning") && it.optLong("return_sequence") == 2L }
        // Pause: fixes are not stored, and the track goes on in a new segment after resuming.
        compose.tap("Маршруты")
        compose.tap("Пауза")
        compose.awaitValue(read = { water.trip(trip.id)!!.status }) { it == "paused" }
        feed.send(55.7504, 37.60)
        // The service has taken the fix (its payload shows it) before the trip resumes.
        compose.awaitValue(read = { payload().optDouble("fix_lat") }) { it == 55.7504 }
        compose.tap("Продолжить")
        compose.awaitValue(read = { water.trip(trip.id)!!.status }) { it == "recording" }
        feed.send(55.7506, 37.60)
        val samples = compose.awaitValue(read = { water.samples(trip.id) }) { it.size == 3 }
        assertEquals(listOf(1, 1, 2), samples.map { it.segment })
        // To a saved point instead, then «Дошёл» marks it reached and the trip can end.
        compose.tap("Маршруты")
        compose.tap("До: Яма")
        compose.awaitValue(read = { payload() }) { !it.optBoolean("returning") && it.getJSONArray("goals").getJSONObject(0).optString("name") == "Яма" }
        compose.tap("Маршруты")
        compose.tap("Дошёл")
        compose.awaitValue(read = { payload().optInt("goal_index") }) { it == 1 }
        val queued = WorkManager.getInstance(backend.app).getWorkInfosForUniqueWork("sync-${session.owner}").get().size
        compose.tap("Дошли")
        compose.awaitValue(read = { water.trip(trip.id)!!.status }) { it == "finished" }
        assertEquals(trip.id, runBlocking { repo.dao.cache("water-preview") })
        // The sync is queued after the trip is written.
        compose.awaitValue(read = { WorkManager.getInstance(backend.app).getWorkInfosForUniqueWork("sync-${session.owner}").get().size }) { it == queued + 1 }
        // A cancelled trip leaves nothing behind.
        compose.tap("Начать запись трека выхода")
        val second = compose.awaitValue(read = { water.active() }) { it != null }!!
        compose.tap("Маршруты")
        compose.tap("Отменить")
        compose.awaitValue(read = { water.trip(second.id) }) { it == null }
        assertEquals(null, runBlocking { water.active() })
    }
}
