package com.dorvevex.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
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
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class ImportJobsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val backend = TestBackend()

    @After fun stop() = backend.stop()

    private fun file(name: String, text: String) = File(backend.app.cacheDir, name).apply { writeText(text) }

    private fun waitFor(text: String) = compose.waitUntil(TIMEOUT) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /** Taps a control once it is enabled: the screen enables it only after an action ends. */
    private fun tap(text: String) {
        compose.waitUntil(TIMEOUT) { compose.onAllNodes(hasText(text) and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.tapStill { compose.onNodeWithText(text) }
    }

    private fun launchImport(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java).also {
        // The stored session arrives after the first frame.
        waitFor("Профиль")
        compose.onAllNodesWithText("Профиль").onFirst().performClick()
        // The profile page grows as its billing card loads from the server; the renewal comes last.
        waitFor("Автопродление")
        tap("Импорт данных")
    }

    /** Answers the document picker the screen launched, as the system picker would. */
    private fun ActivityScenario<MainActivity>.answerPicker(file: File, action: String) = onActivity { activity ->
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(action, started.intent.action)
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    private fun ActivityScenario<MainActivity>.pick(file: File) {
        tap("Выбрать файл GPX / CSV / KML")
        answerPicker(file, Intent.ACTION_OPEN_DOCUMENT)
        compose.waitForIdle()
    }

    @Test fun importsPickedPointsAfterColumnMappingAndSkippingInvalidRows() {
        val session = backend.signIn()
        backend.makePaid(session)
        launchImport().use { scenario ->
            scenario.pick(file("points.csv", "Место;Ш;Д\nОмут;55,75;37,61\nКоряга;55,76;37,62\nЗа полюсом;91;37\n"))
            waitFor("Столбцы файла:")
            compose.onNodeWithText("Столбец широты").performTextInput("Ш")
            compose.onNodeWithText("Столбец долготы").performTextInput("Д")
            compose.onNodeWithText("Столбец имени (необязательно)").performTextInput("Место")
            compose.onNodeWithText("Разделитель CSV").performTextReplacement(";")
            tap("Применить столбцы")
            waitFor("Готово: 2 · ошибок: 1 · дубликатов: 0")
            // A good row carries no code after its status.
            compose.onNodeWithText("1. Омут · ok ").assertExists()
            compose.onNodeWithText("3. За полюсом · invalid invalid_coordinates").assertExists()
            // Invalid rows block the commit until the user chooses to skip them.
            compose.onNodeWithText("Подтвердить импорт").assertIsNotEnabled()
            tap("☐ Пропустить ошибочные строки")
            compose.onNodeWithText("Подтвердить импорт").assertIsEnabled()
            tap("Подтвердить импорт")
            waitFor("Импортировано: 2. Точки появятся на карте после синхронизации.")
            // The commit scheduled a sync: run it, and the points reach the device's store.
            val driver = WorkManagerTestInitHelper.getTestDriver(backend.app)!!
            WorkManager.getInstance(backend.app).getWorkInfosForUniqueWork("sync-${session.owner}").get()
                .forEach { driver.setAllConstraintsMet(it.id) }
            waitFor("Экспорт GPX · точек: 2")
            assertEquals(setOf("Омут", "Коряга"), runBlocking { backend.app.repository(session.owner).dao.allWaypoints() }
                .map { JSONObject(it.value).getString("name") }.toSet())
        }
    }

    @Test fun cancelsAnUploadOverTheLimitsAndAnImport() {
        val session = backend.signIn()
        backend.makePaid(session)
        val imports = backend.server.accounts.getValue(session.owner).imports
        launchImport().use { scenario ->
            // Over 1 MiB: refused on the device, before anything is kept or sent.
            scenario.pick(file("big.csv", "lat,lon\n" + "55.7,37.6\n".repeat(110_000)))
            waitFor("Проверьте поля формы и диапазоны значений.")
            assertTrue(imports.isEmpty())
            // 1001 rows: the upload is taken, its preview refused, and the file waits for a retry.
            scenario.pick(file("rows.csv", "lat,lon\n" + (1..1001).joinToString("\n") { "55.${it},37.6" }))
            waitFor("Проверьте данные. Действие не принято сервером.")
            tap("Отменить загрузку файла")
            waitFor("Загрузка отменена.")
            // Picking is unlocked again (pick waits for the button to be enabled).
            // The screen lists the first 30 rows of all the server sends.
            scenario.pick(file("many.gpx", (1..35).joinToString("", "<gpx>", "</gpx>") { """<wpt lat="55.$it" lon="37.6"/>""" }))
            waitFor("Готово: 35 · ошибок: 0 · дубликатов: 0")
            compose.onNodeWithText("Показаны первые 30 строк из 35.").assertExists()
            assertTrue(compose.onAllNodesWithText("31. Точка 31", substring = true).fetchSemanticsNodes().isEmpty())
            tap("Отменить импорт")
            compose.waitUntil(TIMEOUT) { compose.onAllNodesWithText("Готово:", substring = true).fetchSemanticsNodes().isEmpty() }
            assertEquals(listOf("pending", "cancelled"), imports.values.map { it.status })
        }
    }

    @Test fun freeTierStopsAtTheSubscriptionAndExportsPointsAsGpx() {
        val session = backend.signIn()
        runBlocking { backend.app.repository(session.owner).saveWaypoint(session.device, "Омут & <Яма>", 55.7, 37.6) }
        val target = file("export.gpx", "")
        launchImport().use { scenario ->
            waitFor("Экспорт GPX · точек: 1")
            compose.onNodeWithText("Массовый импорт точек доступен по подписке", substring = true).assertExists()
            compose.onNodeWithText("Выбрать файл GPX / CSV / KML").assertIsNotEnabled()
            tap("Экспорт GPX · точек: 1")
            scenario.answerPicker(target, Intent.ACTION_CREATE_DOCUMENT)
            compose.waitUntil(TIMEOUT) { target.length() > 0 }
            assertTrue(target.readText().contains("""<wpt lat="55.7" lon="37.6"><name>Омут &amp; &lt;Яма&gt;</name></wpt></gpx>"""))
        }
    }

    @Test fun previewParsesGpxKmlAndCsvRows() {
        val session = backend.signIn()
        backend.makePaid(session)
        val repo = backend.app.repository(session.owner)
        fun preview(name: String, text: String): JSONObject {
            var result = JSONObject()
            runBlocking { previewPickedFile(repo, backend.app, session, backend.app, Uri.fromFile(file(name, text)), { result = it }, {}, {}) }
            return result
        }
        // A repeated point in one file is a duplicate; a latitude past the pole is invalid.
        val gpx = preview("a.gpx", """<gpx><wpt lat="55.7" lon="37.6"><name>Омут</name></wpt><wpt lat="55.7" lon="37.6"><name>Омут</name></wpt><wpt lat="95" lon="37.6"/></gpx>""")
        assertEquals(listOf(1, 1, 1), listOf(gpx.getInt("ready"), gpx.getInt("invalid"), gpx.getInt("duplicates")))
        // KML gives longitude first; a line is not a point.
        val kml = preview("b.kml", """<kml><Document><Placemark><name>Яма</name><Point><coordinates>37.61,55.75,0</coordinates></Point></Placemark><Placemark><LineString><coordinates>37,55 38,56</coordinates></LineString></Placemark></Document></kml>""")
        val point = kml.getJSONArray("rows").getJSONObject(0).getJSONObject("point")
        assertEquals(listOf(1, 55.75, 37.61), listOf(kml.getJSONArray("rows").length(), point.getDouble("latitude"), point.getDouble("longitude")))
        // Semicolons and decimal commas are read; a row with no name gets one by its number.
        val csv = preview("c.csv", "широта;долгота\n55,75;37,61\n")
        assertEquals("Точка 1", csv.getJSONArray("rows").getJSONObject(0).getJSONObject("point").getString("name"))
        assertFalse(csv.getBoolean("needs_mapping"))
        // Unknown headers wait for the column form and cannot be committed yet.
        val unknown = preview("d.csv", "a,b\n1,2\n")
        assertTrue(unknown.getBoolean("needs_mapping") && unknown.isNull("preview_token"))
    }
}

// Generous: the machine is shared, and a wait ends as soon as its condition holds.
private const val TIMEOUT = 30_000L
