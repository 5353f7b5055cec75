/*
 * Drives the library sync through the UI against TestBackend's server: routes, finished trips and
 * their samples go up as items of kind route, trip and samples, and come back to a device that has
 * lost them. Edits made on both sides, and a server restore, appear as conflict or recovery cards.
 * Each round taps «Синхронизировать» and then runs the owner's sync work to its end. The asserts
 * read the server account's library directly.
 */
package com.dorvevex.app

import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class WaterSyncJobsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val backend = TestBackend()

    @After fun stop() = backend.stop()

    private val points = JSONArray().put(JSONObject().put("lat", 55.76).put("lon", 37.61).put("name", "Яма"))

    /**
     * Names of the stored routes, as a set because library order is not checked.
     */
    private suspend fun routeNames(repo: JournalRepository) =
        repo.dao.waterLibrary().filter { it.key.startsWith("water-route:") }.map { JSONObject(it.value).getString("name") }.toSet()

    private fun sync(session: Session) {
        compose.tap("Синхронизировать")
        compose.driveSync(backend.app, session.owner)
    }

    /**
     * paid, since on the free tier a new trip stays on the device.
     */
    @Test fun libraryGoesToTheServerComesBackAndAConflictKeepsACopy() = backend.openApp(compose, paid = true) { session, repo, _ ->
        runBlocking { saveWaterRoute(repo, session, "Плёс", points, null) }
        val trip = finishedTrip(repo, session.device)
        compose.tap("Маршруты")
        sync(session)
        val library = backend.server.accounts.getValue(session.owner).library.values
        // One sample chunk is enough for finishedTrip's trip, which has four samples.
        assertEquals(listOf("route", "samples", "trip"), library.map { it.kind }.sorted())
        // Another device: nothing of it locally, all of it after a sync.
        runBlocking {
            // Wipes every local trace of the trip and the route, as on another device.
            repo.dao.deleteCachePrefix("water-")
            repo.db.water().deleteSamples(trip.id)
            repo.db.water().deleteTrip(trip.id)
        }
        sync(session)
        compose.awaitText("Утренний выход")
        assertEquals(4, runBlocking { repo.db.water().samples(trip.id) }.size)
        val route = runBlocking { repo.dao.waterLibrary().single { it.key.startsWith("water-route:") } }
        // The route changes elsewhere while this device edits it too: the device's edit stays as a copy.
        runBlocking {
            // Pushes a rename based on version 1 from elsewhere, then saves a local edit of the
            // same old entry, so the next sync finds a conflict.
            backend.app.api.request(session.owner, "navigation/library/push", JSONObject().put("kind", "route")
                .put("id", route.key.removePrefix("water-route:")).put("part", 0).put("base_version", 1).put("deleted", false)
                .put("payload", JSONObject(route.value).put("name", "Плёс с телефона")))
            saveWaterRoute(repo, session, "Плёс дома", points, route)
        }
        sync(session)
        compose.awaitText("Конфликт")
        // The server's name stays under the original entry, and the local edit survives as a copy.
        assertEquals(setOf("Плёс с телефона", "Плёс дома (копия)"), runBlocking { routeNames(repo) })
        // A trip deleted here goes on the server too, with its samples.
        compose.tap("Удалить")
        compose.tap("Удалить", last = true)
        // The local delete runs on Room's thread: sync once it has landed.
        compose.waitUntil(30_000) { runBlocking { repo.db.water().trip(trip.id) } == null }
        compose.driveSync(backend.app, session.owner)
        // Trip and sample items share the trip's id, and each must now be marked deleted on the
        // server.
        assertTrue(library.filter { it.id == trip.id }.all { it.deleted })
    }

    @Test fun afterAServerRestoreTheCardsKeepTheLocalCopyOrTakeTheServers() = backend.openApp(compose, paid = true) { session, repo, _ ->
        runBlocking { saveWaterRoute(repo, session, "Плёс", points, null) }
        val trip = finishedTrip(repo, session.device)
        compose.tap("Маршруты")
        sync(session)
        // The server is restored from a backup that holds an older name of the route.
        val account = backend.server.accounts.getValue(session.owner)
        account.library.values.single { it.kind == "route" }.payload.put("name", "Плёс из копии")
        // A new epoch tells the device the server library was restored.
        account.libraryEpoch = UUID.randomUUID().toString()
        sync(session)
        compose.awaitText("На сервере: Плёс из копии")
        fun card(button: String, server: String) {
            // Matches an enabled button whose sibling shows this server name, so each card's own
            // button is tapped.
            val matcher = hasText(button) and hasAnySibling(hasText("На сервере: $server")) and isEnabled()
            compose.tapStill { compose.onAllNodes(matcher).onFirst() }
        }
        card("Сохранить в библиотеку", "Плёс из копии")
        // Saving the server's version keeps the local route as "(копия)".
        compose.awaitValue(read = { routeNames(repo) }) { it == setOf("Плёс из копии", "Плёс (копия)") }
        // Declining to resend clears every recovery candidate but leaves the local trip and its
        // four samples.
        card("Не отправлять заново", "Утренний выход")
        compose.awaitValue(read = { repo.dao.cachePrefix("water-recovery-candidate:") }) { it.isEmpty() }
        assertEquals(1, runBlocking { repo.db.water().allTrips() }.size)
        assertEquals(4, runBlocking { repo.db.water().samples(trip.id) }.size)
        // The restore is settled: the next sync sends a new route again.
        runBlocking { saveWaterRoute(repo, session, "Плёс вечером", points, null) }
        sync(session)
        assertTrue(account.library.values.any { it.kind == "route" && it.payload.optString("name") == "Плёс вечером" })
    }
}
