package com.dorvevex.app

import android.Manifest
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.location.Location
import android.location.LocationManager
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

internal const val OTHER_DEVICE = "0b4c6a52-3f0e-4d4f-9a57-2f3d8c1e7a10"

/** A whole catch record as the form builds it, made on the session's device. */
internal fun catchRecord(
    session: Session,
    species: Int = 1,
    grams: Int = 1200,
    caughtAt: OffsetDateTime = OffsetDateTime.now(),
    fill: JSONObject.() -> Unit = {},
): JSONObject {
    val id = UUID.randomUUID().toString()
    return JSONObject().put("id", id).put("client_id", id).put("device_id", session.device)
        .put("client_created_at", OffsetDateTime.now().toString()).put("created_offline", false)
        .put("caught_at", caughtAt.toString()).put("caught_timezone", "Europe/Moscow")
        .put("latitude", 55.7).put("longitude", 37.6).put("weight_g", grams).put("quantity", 1)
        .put("fish_species_id", species).put("privacy", "private").apply(fill)
}

internal fun createOp(record: JSONObject) = JSONObject().put("operation_id", UUID.randomUUID().toString())
    .put("entity", "catch").put("entity_id", record.getString("id")).put("op", "upsert")
    .put("base_version", 0).put("payload", record)

internal fun updateOp(id: String, base: Int, patch: JSONObject) = JSONObject()
    .put("operation_id", UUID.randomUUID().toString()).put("entity", "catch").put("entity_id", id)
    .put("op", "upsert").put("base_version", base).put("payload", patch)

/** Another device of the same account sends its operations; each must be applied. */
internal fun TestBackend.push(session: Session, operations: List<JSONObject>) = runBlocking {
    val body = JSONObject().put("device_id", OTHER_DEVICE).put("operations", JSONArray(operations))
    val results = JSONObject(app.api.request(session.owner, "sync/push", body)).getJSONArray("results")
    (0 until results.length()).forEach { assertEquals("applied", results.getJSONObject(it).getString("status")) }
}

/** The transport SyncWorker hands the repository, with hooks around each call. */
internal fun TestBackend.transport(
    session: Session,
    after: (String) -> Unit = {},
    before: (String, JSONObject) -> Unit = { _, _ -> },
) = object : SyncTransport {
    override suspend fun request(path: String, body: JSONObject): JSONObject {
        before(path, body)
        return JSONObject(app.api.request(session.owner, path, body)).also { after(path) }
    }
}

/**
 * Runs the account's queued one-time syncs (a chain when several were scheduled) through
 * WorkManager's test driver, until none waits; returns the last run, or the one set to retry.
 */
internal fun TestBackend.runSync(owner: String, pause: () -> Unit = { Thread.sleep(20) }): WorkInfo {
    val work = WorkManager.getInstance(app)
    val driven = linkedSetOf<UUID>()
    val deadline = System.currentTimeMillis() + 30_000
    while (System.currentTimeMillis() < deadline) {
        val chain = work.getWorkInfosForUniqueWork("sync-$owner").get()
        val waiting = chain.filter { !it.state.isFinished }
        // A run set to retry waits as ENQUEUED again.
        val retried = waiting.firstOrNull { it.state == WorkInfo.State.ENQUEUED && it.runAttemptCount > 0 }
        // Enqueueing is asynchronous: a run scheduled just before may not be listed yet.
        if (driven.isNotEmpty() && (waiting.isEmpty() || retried != null)) return retried ?: chain.first { it.id == driven.last() }
        waiting.filter { it.state == WorkInfo.State.ENQUEUED && driven.add(it.id) }
            .forEach { WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(it.id) }
        pause()
    }
    error("Sync did not end: ${work.getWorkInfosForUniqueWork("sync-$owner").get().map { it.state to it.runAttemptCount }}")
}

/** The journal jobs, each started where the program starts it, against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class JournalJobsTest {
    // Effects run on a standard test dispatcher, so a coroutine resumed by Room goes on on the
    // main thread, as in the app (the older rule resumes it on Room's thread).
    @get:Rule val compose = createEmptyComposeRule()
    private val backend = TestBackend()
    private val app = backend.app
    private val session = backend.signIn()
    private val repo = app.repository(session.owner)

    @After fun stop() = backend.stop()

    private fun text(value: String, exact: Boolean = false) = compose.onAllNodesWithText(value, substring = !exact).onFirst()
    private fun shown(value: String) = compose.onAllNodesWithText(value, substring = true).fetchSemanticsNodes().isNotEmpty()
    /** Waits for each text to be on screen (the database answers in the background); a failure prints the screen's texts. */
    private fun see(vararg values: String) = values.forEach {
        if (runCatching { compose.waitUntil(30_000) { shown(it) } }.isFailure) {
            fail("«$it» missing in ${compose.onAllNodes(isRoot()).onFirst().printToString(Int.MAX_VALUE).lines().filter { l -> "Text = " in l }}")
        }
    }
    private fun gone(value: String) = compose.waitUntil(30_000) { !shown(value) }
    private fun click(value: String, exact: Boolean = false) {
        compose.tapStill { text(value, exact) }
        settle()
    }
    private fun top(value: String) = text(value).fetchSemanticsNode().positionInRoot.y
    private fun field(label: String): SemanticsNodeInteraction =
        compose.onNode(hasSetTextAction() and hasText(label, substring = true)).performScrollTo()
    // Room's flows answer from their own threads; a short pause lets them reach the screen.
    private fun settle() { compose.waitForIdle(); Thread.sleep(100); compose.waitForIdle() }
    // While a sync runs, the screen's own coroutines (notification polling shares a lock with the
    // worker) must go on: they run only when the test dispatcher is pumped.
    private fun pump() { compose.waitForIdle(); Thread.sleep(20) }
    private fun save(record: JSONObject) = runBlocking { repo.saveEntry(record, 0) }
    private fun sync() = backend.runSync(session.owner, ::pump).also { settle() }
    private fun launch(block: () -> Unit) = ActivityScenario.launch(MainActivity::class.java).use {
        settle()
        block()
    }

    @Test fun workerPushesPullsAndRefreshesThenRetriesWhenOffline() {
        val record = catchRecord(session)
        save(record)
        // A finished advisor session waits to be sent after the journal.
        runBlocking { repo.dao.put(CacheEntry("advisor-v2-session:s1", JSONObject().put("state", "pending").put("value", JSONObject().put("id", "s1")).toString())) }
        app.schedule(session.owner)
        assertEquals(WorkInfo.State.SUCCEEDED, backend.runSync(session.owner).state)
        val saved = runBlocking { repo.dao.findCatch(record.getString("id")) }!!
        assertEquals(1, saved.version)
        assertEquals(1, backend.server.accounts.getValue(session.owner).records.values.single().version)
        assertTrue("s1" in backend.server.accounts.getValue(session.owner).advisorSessions)
        // The caches come last, after the water library.
        runBlocking {
            assertNull(repo.dao.operation(record.getString("id")))
            assertEquals("saved", JSONObject(repo.dao.cache("advisor-v2-session:s1")!!).getString("state"))
            assertEquals("Щука", JSONArray(repo.dao.cache("fish")).getJSONObject(0).getString("localized_name_ru"))
            assertNotNull(repo.dao.cache("lures"))
            assertNotNull(repo.dao.cache("entitlements"))
            assertNotNull(repo.dao.cache("last-sync"))
        }
        // Without the server the run is retried, not failed.
        backend.stop()
        app.schedule(session.owner)
        val offline = backend.runSync(session.owner)
        assertEquals(WorkInfo.State.ENQUEUED, offline.state)
        assertEquals(1, offline.runAttemptCount)
    }

    @Test fun addACatchFromTheMapThenEditItFromTheJournal() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val locations = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // Ice mode, with one ice hole saved on the map.
        runBlocking {
            app.sessions.setFishingMode(session.owner, true)
            repo.saveIceHole(session.device, "яма", 55.7, 37.6)
        }
        launch {
            sync()
            click("Улов", exact = true)
            see("Новый улов")
            shadowOf(locations).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                latitude = 55.75; longitude = 37.61; accuracy = 8f; time = System.currentTimeMillis()
            })
            settle()
            see("Точность: 8 м")
            // No species and no weight: the rules stop the save.
            click("Сохранить улов")
            see("Проверьте поля формы")
            // The species chips scroll sideways inside the page: bring their section into view first.
            text("Рыба и время").performScrollTo()
            click("Окунь")
            field("Вес, кг").performTextInput("1,25")
            field("Заметка").performTextInput("у коряги")
            // The catch time is picked as a user does: a date two days ago, then 06:45.
            val picked = LocalDate.now().minusDays(2).atTime(6, 45).atZone(ZoneId.systemDefault())
            click("Время улова")
            (ShadowDialog.getLatestDialog() as DatePickerDialog).apply { updateDate(picked.year, picked.monthValue - 1, picked.dayOfMonth) }
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            // A dialog's button answers through the main looper.
            settle()
            (ShadowDialog.getLatestDialog() as TimePickerDialog).apply { updateTime(6, 45) }.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            settle()
            val pickedText = picked.format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm"))
            see("Время улова: $pickedText")
            click("Выбрать лунку")
            compose.onNode(hasText("яма") and hasClickAction()).performClick()
            settle()
            see("Лунка: яма")
            click("Отмена")
            see("Выйти без сохранения?")
            click("Продолжить")
            click("Сохранить улов")
            // Saved to the journal at once, then sent by the sync.
            see("Места, рыбы и детали")
            see("Подлёдная рыбалка", "1,25 кг", "Лунка: яма", "На устройстве", pickedText)
            click("Фильтры и порядок")
            click("За 30 дней")
            see("1,25 кг")
            sync()
            see("В вашем аккаунте")
            val record = backend.server.accounts.getValue(session.owner).records.values.single { it.entity == "catch" }
            assertEquals(
                listOf<Any>(2, 1250, 55.75, "у коряги", "Лунка: яма", "Подлёдная ловля"),
                listOf("fish_species_id", "weight_g", "latitude", "note", "sonar_point_name", "fishing_method").map { record.payload!!.get(it) },
            )
            assertEquals(picked.toInstant(), Instant.parse(record.payload!!.getString("caught_at")))

            // Another device adds the water depth, which this form has no field for: an edit keeps it.
            backend.push(session, listOf(updateOp(record.id, 1, JSONObject().put("water_depth_cm", 300))))
            app.schedule(session.owner)
            sync()
            click("Изменить")
            see("Изменить улов")
            field("Вес, кг").performTextClearance()
            field("Вес, кг").performTextInput("2")
            click("Сохранить улов")
            see("2,00 кг")
            sync()
            assertEquals(listOf(3, 2000, 300), listOf(record.version, record.payload!!.getInt("weight_g"), record.payload!!.optInt("water_depth_cm")))
        }
    }

    @Test fun journalSearchesFiltersAndSortsByMode() {
        launch {
            click("Журнал", exact = true)
            see("Уловов пока нет")
            sync()
            // The form writes a blank hole as JSON null.
            save(catchRecord(session, species = 1, grams = 2000) { put("note", "у коряги").put("sonar_point_name", JSONObject.NULL) })
            save(catchRecord(session, species = 2, grams = 2500, caughtAt = OffsetDateTime.now().minusDays(40)) { put("sonar_point_name", "Бровка") })
            save(catchRecord(session, species = 5, grams = 300) { put("fishing_method", "Подлёдная ловля") })
            settle()
            // Open water hides the ice catch.
            see("Щука", "Окунь", "Личная GPS-точка")
            gone("Плотва")
            // Newest first by default, heaviest first when sorted by weight.
            assertTrue(top("2,00 кг") < top("2,50 кг"))
            click("Фильтры и порядок")
            click("По весу")
            click("Скрыть фильтры")
            assertTrue(top("2,50 кг") < top("2,00 кг"))
            click("Фильтры и порядок")
            click("За 30 дней")
            gone("2,50 кг")
            click("За 30 дней")
            click("Вид: выбрать")
            compose.onNode(hasText("Окунь") and hasClickAction()).performClick()
            settle()
            gone("2,00 кг")
            click("Вид: Окунь")
            click("Не выбрано")
            field("Поиск по уловам").performTextInput("коряг")
            settle()
            gone("2,50 кг")
            see("2,00 кг")
            field("Поиск по уловам").performTextClearance()
            field("Поиск по уловам").performTextInput("бровка")
            settle()
            gone("2,00 кг")
            see("2,50 кг")
            field("Поиск по уловам").performTextInput(" нет такой")
            settle()
            see("Ничего не найдено")
            field("Поиск по уловам").performTextClearance()
            runBlocking { app.sessions.setFishingMode(session.owner, true) }
            settle()
            see("Подлёдная рыбалка", "Плотва")
            gone("Щука")
        }
    }

    @Test fun deleteDropsAnUnsentCatchAtOnceAndASentOneAfterSync() {
        launch {
            val sent = catchRecord(session, species = 1, caughtAt = OffsetDateTime.now().minusHours(2))
            save(sent)
            sync()
            save(catchRecord(session, species = 2))
            click("Журнал", exact = true)
            see("Щука", "Окунь")
            // Newest first: the unsent perch holds the first delete button.
            click("Удалить", exact = true)
            see("Удалить улов?")
            compose.onAllNodesWithText("Удалить", substring = false).onLast().performClick()
            settle()
            gone("Окунь")
            assertTrue(runBlocking { repo.dao.allOperations() }.isEmpty())
            click("Удалить", exact = true)
            compose.onAllNodesWithText("Удалить", substring = false).onLast().performClick()
            settle()
            see("Щука", "На устройстве")
            sync()
            gone("Щука")
            assertNull(backend.server.accounts.getValue(session.owner).records.values.single().payload)
        }
    }

    @Test fun conflictsOfCatchesAndPointsAreSettledInTheJournal() {
        launch {
            val first = catchRecord(session, species = 1, caughtAt = OffsetDateTime.now().minusHours(1))
            val second = catchRecord(session, species = 2, caughtAt = OffsetDateTime.now().minusHours(2))
            save(first)
            save(second)
            sync()
            // Another phone changes both catches; this one edits them from the older version.
            backend.push(session, listOf(first, second).map { updateOp(it.getString("id"), 1, JSONObject().put("note", "с другого телефона")) })
            runBlocking {
                listOf(first, second).forEach { repo.saveEntry(JSONObject(it.toString()).put("note", "с этого телефона"), 1) }
            }
            app.schedule(session.owner)
            sync()
            click("Журнал", exact = true)
            see("Нужен ваш выбор", "На сервере: 1200 г · с другого телефона")
            click("Принять версию сервера")
            // The choice runs in the screen's scope; the first card leaves its conflict when done.
            compose.waitUntil(30_000) { compose.onAllNodesWithText("Принять версию сервера").fetchSemanticsNodes().size == 1 }
            click("Повторить с этими данными")
            // The sync sends the retried catch only once the choice is written and its card has left the conflict.
            gone("Повторить с этими данными")
            sync()
            val notes = runBlocking { repo.dao.allCatches() }.map { JSONObject(it.payload).getString("note") }.sorted()
            assertEquals(listOf("с другого телефона", "с другого телефона", "с этого телефона"), notes)
            assertEquals(3, backend.server.accounts.getValue(session.owner).records.size)
            assertTrue(runBlocking { repo.dao.allOperations() }.isEmpty())

            // A point the restored server no longer has is found by recovery.
            val point = UUID.randomUUID().toString()
            runBlocking {
                repo.dao.put(CacheEntry("waypoint:$point", JSONObject().put("id", point).put("client_id", point)
                    .put("device_id", session.device).put("client_created_at", OffsetDateTime.now().toString())
                    .put("latitude", 55.7).put("longitude", 37.6).put("name", "Лунка: яма").put("privacy", "private")
                    .put("version", 1).toString()))
                repo.dao.put(CacheEntry("sync-epoch", "before-restore"))
            }
            app.schedule(session.owner)
            sync()
            // The card comes in above the list's first row: scroll up to it, as a user would.
            compose.onNode(hasScrollToIndexAction()).performScrollToIndex(0)
            settle()
            see("Точки: нужен ваш выбор", "Этой точки нет на сервере.")
            click("Сохранить приватную копию")
            sync()
            gone("Точки: нужен ваш выбор")
            val names = backend.server.accounts.getValue(session.owner).records.values.mapNotNull { it.payload?.optString("name") }
            assertEquals(listOf("Лунка: яма"), names.filter { it.isNotEmpty() })
        }
    }

    @Test fun statisticsShowTheLastThirtyDaysOnTheFreeTier() {
        save(catchRecord(session, species = 1, grams = 2000))
        save(catchRecord(session, species = 2, grams = 2500, caughtAt = OffsetDateTime.now().minusDays(40)))
        launch {
            sync()
            click("Журнал", exact = true)
            click("Статистика", exact = true)
            see("Бесплатная статистика за 30 дней", "Последние 30 дней", "2,00 кг", "Щука")
            gone("Окунь")
            gone("Время суток")
            backend.makePaid(session)
            settle()
            see("Весь журнал", "4,50 кг", "Окунь", "Время суток", "Приманки")
        }
    }
}
