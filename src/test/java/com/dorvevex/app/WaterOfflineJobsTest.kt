/*
 * Runs the offline-map download end to end through the Compose UI: the test saves the visible
 * bounds, schedules a download from the offline-maps screen, then runs that job's unique work
 * itself with driveWork after every tap that queues it again. The job's state lives in one library
 * entry keyed "water-offline:<id>", whose JSON carries status, error, resources and style_path.
 * Its files go into a folder named by that id, and the style in use is the cache value
 * "water-offline-active".
 */
package com.dorvevex.app

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performTextInput
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class WaterOfflineJobsTest {
    /**
     * Empty rule, because openApp launches MainActivity itself through ActivityScenario.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val backend = TestBackend()

    @After fun stop() = backend.stop()

    @Test fun areaIsDownloadedOnPaidAccessCheckedUsedAndDeleted() = backend.openApp(compose) { session, repo, _ ->
        // The visible area, as the map keeps it when its camera settles.
        runBlocking { saveWaterMapBounds(repo, LatLngBounds.Builder().includes(listOf(LatLng(55.75, 37.60), LatLng(55.76, 37.62))).build()) }
        // single throws unless exactly one offline entry exists, so each read also checks that no
        // second job was created.
        suspend fun entry() = repo.dao.waterLibrary().single { it.key.startsWith("water-offline:") }
        // Unique work name built from owner and entry id; driveWork returns once every run under
        // it has finished.
        fun work(id: String) = compose.driveWork(backend.app, "water-map-${session.owner}-$id")
        compose.tap("Маршруты")
        compose.tap("Офлайн-карты")
        compose.onAllNodes(hasSetTextAction()).onFirst().performTextInput("Омут")
        compose.tap("Скачать текущую область")
        compose.awaitText("Загрузка запланирована")
        // done accepts any value, so this idles once and reads once; the entry has to exist by
        // then or single throws.
        val id = compose.awaitValue(read = { entry() }) { true }.key.removePrefix("water-offline:")
        val folder = File(waterOfflineRoot(backend.app, session.owner), id)
        // Free tier: the worker pauses the job before any request.
        work(id)
        val paused = JSONObject(runBlocking { entry() }.value)
        assertEquals("paused", paused.getString("status"))
        assertTrue(paused.getString("error").startsWith("Новые загрузки доступны по подписке"))
        // No folder means nothing was written before the pause.
        assertFalse(folder.exists())
        backend.makePaid(session)
        compose.tap("Продолжить загрузку")
        work(id)
        val ready = JSONObject(compose.awaitValue(read = { entry() }) { JSONObject(it.value).getString("status") == "ready" }.value)
        val count = ready.getJSONArray("resources").length()
        // The card counts resources, for example "3 / 3" when the entry lists three.
        compose.awaitText("Готово на устройстве · $count / $count ресурсов")
        val style = JSONObject(File(ready.getString("style_path")).readText())
        assertTrue(style.getJSONObject("sources").getJSONObject("area").getJSONArray("tiles").getString(0).startsWith("file://${folder.absolutePath}/"))
        // A file changed on disk fails the check before use; continuing fetches it again.
        val tile = localResource(folder, ready.getJSONArray("resources").getString(0))
        tile.writeText("испорчено")
        compose.tap("Использовать")
        compose.awaitText("Карта неполная — повторите загрузку")
        // A failed check must leave no style active.
        assertEquals(null, runBlocking { repo.dao.cache("water-offline-active") })
        compose.tap("Продолжить загрузку")
        work(id)
        compose.awaitValue(read = { JSONObject(entry().value).getString("status") }) { it == "ready" }
        compose.tap("Использовать")
        compose.awaitValue(read = { repo.dao.cache("water-offline-active") }) { it == ready.getString("style_path") }
        // «Удалить данные карты» removes the files, the entry and the active style.
        compose.tap("Маршруты")
        compose.tap("Офлайн-карты")
        compose.tap("Удалить данные карты")
        // last picks the dialog's confirming «Удалить»; the first match is the screen's own
        // button.
        compose.tap("Удалить", last = true)
        // Both conditions are combined in read, so done just passes the Boolean through.
        compose.awaitValue(read = { repo.dao.waterLibrary().isEmpty() && repo.dao.cache("water-offline-active") == null }) { it }
        assertFalse(folder.exists())
    }
}
