/*
 * Walks a saved route through its whole life in the UI. It is created from two stored waypoints,
 * edited in place, followed until the goal ends the trip, and deleted. Each step is checked
 * against the repository rather than only the screen. awaitValue polls the stored routes, the
 * active trip or cache keys until the expected state appears.
 */
package com.dorvevex.app

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class WaterLibraryJobsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val backend = TestBackend()

    @After fun stop() = backend.stop()

    @Test fun routeIsCreatedEditedFollowedToItsGoalAndDeleted() = backend.openApp(compose) { session, repo, _ ->
        runBlocking {
            // The two points are 0.01° of latitude apart, about 1.1 km.
            repo.saveWaypoint(session.device, "Яма", 55.76, 37.61)
            repo.saveWaypoint(session.device, "Коряга", 55.77, 37.61)
        }
        // Routes live in the water library under keys with this prefix; the rest of the key
        // identifies the route.
        suspend fun routes() = repo.dao.waterLibrary().filter { it.key.startsWith("water-route:") }
        compose.tap("Маршруты")
        // Two taps on the same label reach the route list, and the same pair is used again before
        // deleting.
        compose.tap("Маршруты")
        compose.tap("Создать маршрут")
        compose.onAllNodes(hasSetTextAction()).onFirst().performTextInput("Плёс")
        // The points are picked in this order, and the saved list keeps it.
        compose.tap("Яма", substring = true)
        compose.tap("Коряга", substring = true)
        compose.tap("Сохранить маршрут")
        // The card reads the points it was saved with: two legs of about 1.1 km.
        compose.awaitText("1.1 км")
        // Waits until exactly one route is stored, then takes it.
        val saved = compose.awaitValue(read = { routes() }) { it.size == 1 }.single()
        assertEquals(listOf("Яма", "Коряга"), JSONObject(saved.value).getJSONArray("points").let { p -> List(p.length()) { p.getJSONObject(it).getString("name") } })
        // Edit: drop the second goal and rename; the same route is rewritten.
        compose.tap("Изменить")
        compose.tap("2. ", substring = true)
        compose.onAllNodes(hasSetTextAction()).onFirst().performTextReplacement("Плёс у ямы")
        compose.tap("Сохранить маршрут")
        val edited = compose.awaitValue(read = { routes() }) { it.singleOrNull()?.value?.contains("Плёс у ямы") == true }.single()
        // The key is unchanged, so the edit replaced the route instead of adding a second one.
        assertEquals(saved.key, edited.key)
        assertEquals(1, JSONObject(edited.value).getJSONArray("points").length())
        // Follow it: two fixes at the goal reach it and end the trip.
        compose.tap("Путь по воде")
        val trip = compose.awaitValue(read = { repo.db.water().active() }) { it != null }!!
        compose.startedService(backend.app)
        val feed = FixFeed(backend.app)
        // Only "Яма" is left after the edit, so both fixes are at the goal; the second one is
        // about 2 m north.
        feed.send(55.76, 37.61)
        feed.send(55.76002, 37.61)
        compose.awaitValue(read = { repo.db.water().trip(trip.id)!!.status }) { it == "finished" }
        // The finished trip's id is left under "water-preview".
        assertEquals(trip.id, runBlocking { repo.dao.cache("water-preview") })
        // Delete, confirmed in the dialog: the route goes and a deletion waits for the sync.
        compose.tap("Маршруты")
        compose.tap("Маршруты")
        compose.tap("Удалить")
        // The second "Удалить" is the confirm button in the dialog, hence the last match.
        compose.tap("Удалить", last = true)
        compose.awaitValue(read = { routes() }) { it.isEmpty() }
        // The deletion marker's key is built from the route key with its "water-route:" prefix
        // removed.
        assertNotNull(runBlocking { repo.dao.cache("water-delete:route:" + saved.key.removePrefix("water-route:")) })
    }
}
