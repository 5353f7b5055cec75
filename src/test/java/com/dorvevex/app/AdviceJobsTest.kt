package com.dorvevex.app

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.arch.core.executor.ArchTaskExecutor
import androidx.arch.core.executor.DefaultTaskExecutor
import androidx.arch.core.executor.TaskExecutor
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import androidx.work.workDataOf
import java.time.Duration
import java.time.LocalDate
import java.time.OffsetDateTime
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.style.sources.GeoJsonSource
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The advice jobs from MainActivity against the server stand-in: entry, older advice, advisor v2 plan, questions, session. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class AdviceJobsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val backend = TestBackend()
    private lateinit var session: Session
    private val repo get() = backend.app.repository(session.owner)
    private val account get() = backend.server.accounts.getValue(session.owner)

    /**
     * The compose test runs effects on an unconfined dispatcher, so an advisor action that navigates
     * after a cache write resumes on Room's thread ("arch_disk_io_…"), where the app's UI dispatcher
     * would have brought it back to the main thread. The lifecycle's main-thread check counts that thread.
     */
    @Before fun roomThreadActsAsMain() = ArchTaskExecutor.getInstance().setDelegate(object : TaskExecutor() {
        private val default = DefaultTaskExecutor()
        override fun executeOnDiskIO(runnable: Runnable) = default.executeOnDiskIO(runnable)
        override fun postToMainThread(runnable: Runnable) = default.postToMainThread(runnable)
        override fun isMainThread() = default.isMainThread || Thread.currentThread().name.startsWith("arch_disk_io")
    })

    @After fun stop() {
        ArchTaskExecutor.getInstance().setDelegate(null)
        backend.stop()
    }

    private fun signIn(paid: Boolean) {
        session = backend.signIn()
        if (paid) backend.makePaid(session)
    }

    /** A synced catch (the advice reads the account's catches on the server). */
    private fun catchAt(lat: Double, lon: Double, species: Int, at: OffsetDateTime): String {
        val id = UUID.randomUUID().toString()
        runBlocking {
            repo.save(JSONObject().put("id", id).put("client_id", id).put("device_id", session.device)
                .put("client_created_at", at.toString()).put("caught_at", at.toString()).put("caught_timezone", "Asia/Tbilisi")
                .put("latitude", lat).put("longitude", lon).put("fish_species_id", species).put("weight_g", 900).put("quantity", 1))
        }
        sync()
        return id
    }

    private fun sync() = runBlocking {
        TestListenableWorkerBuilder<SyncWorker>(backend.app).setInputData(workDataOf("owner" to session.owner)).build().doWork()
    }

    private fun cache(key: String) = runBlocking { repo.dao.cache(key) }

    private fun node(text: String, whole: Boolean = false): SemanticsNodeInteraction =
        compose.onAllNodesWithText(text, substring = !whole).onFirst()

    private fun tap(text: String, whole: Boolean = false) {
        waitFor(text)
        compose.tapStill { node(text, whole) }
    }

    private fun waitFor(text: String) = compose.waitUntil(30_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /** Lets the app's 60-second availability poll run again (its wait is on the main looper). */
    private fun nextPoll() {
        compose.mainClock.advanceTimeBy(61_000)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        compose.waitForIdle()
    }

    private fun launchAdvisor(block: (ActivityScenario<MainActivity>) -> Unit) {
        // The advisor asks the server only over a validated network.
        val manager = backend.app.getSystemService(ConnectivityManager::class.java)
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, capabilities)
        // The area the map's «Подобрать места здесь» stores: a square around the map point.
        runBlocking { repo.dao.put(CacheEntry("advisor-v2-area", advisorSquare(LAT, LON))) }
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForIdle()
            tap("Советы")
            waitFor("AI-советник")
            block(it)
        }
    }

    private fun generate() {
        tap("Сгенерировать рекомендации")
        waitFor("План сохранён на устройстве.")
    }

    @Test fun advisorEntryFollowsThePolledAvailability() {
        signIn(paid = false)
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForIdle()
            tap("Советы")
            waitFor("AI-советник")
            assertEquals("true", cache(ADVISOR_AVAILABILITY_KEY))
            backend.server.recommendationsSuspended = true
            nextPoll()
            waitFor(RECOMMENDATIONS_SUSPENDED_MESSAGE)
            backend.server.recommendationsSuspended = false
            account.advisorV2 = false
            nextPoll()
            waitFor("Оценить условия")
            assertEquals("false", cache(ADVISOR_AVAILABILITY_KEY))
        }
    }

    @Test fun olderAdviceScoresASyncedWaypointOncePaid() {
        signIn(paid = false)
        account.advisorV2 = false
        runBlocking { repo.saveWaypoint(session.device, "Бровка", LAT, LON) }
        sync()
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForIdle()
            tap("Советы")
            waitFor("Оценить условия")
            // The free tier stops at the app's own check.
            node("Новые персональные рекомендации доступны по подписке").assertExists()
            node("Оценить условия").assertIsNotEnabled()
            backend.makePaid(session)
            compose.waitForIdle()
            tap("Бровка")
            // The new access reaches the screen from the database after the tap.
            compose.waitUntil(30_000) { runCatching { node("Оценить условия").assertIsEnabled() }.isSuccess }
            tap("Оценить условия")
            waitFor("/ 100 · уверенность")
            node("У точки «Бровка»").assertExists()
            tap("Источники и ограничения")
            node("Действует:").assertExists()
            assertEquals(JSONObject().put("lat", LAT).put("lon", LON).toString(), cache("recommendation-point"))
        }
    }

    @Test fun advisorPlanRanksPlacesPerDayAndMovesBetweenAdviceAndMap() {
        signIn(paid = true)
        val yesterday = OffsetDateTime.now().minusDays(1).withHour(7)
        repeat(2) { catchAt(LAT + 0.001 * it, LON, 1, yesterday) }
        catchAt(LAT + 0.009, LON + 0.012, 2, yesterday)
        launchAdvisor { scenario ->
            tap("3 дня")
            generate()
            // One request per day, each run kept for its own date.
            val plan = JSONArray(cache("advisor-v2-plan")).objects()
            assertEquals((0L..2L).map { LocalDate.now().plusDays(it).toString() }, plan.map { it.getJSONObject("query").getString("date") })
            assertEquals(3, account.advisorRuns.size)
            waitFor("№1 · ")
            tap("Показать на карте")
            waitFor("Подобрать места здесь")
            // The ranked places are drawn on the map.
            compose.waitUntil(30_000) { runCatching { scenario.map().style!!.getSourceAs<GeoJsonSource>("advisor-v2")!!.features.isNotEmpty() }.getOrDefault(false) }
            // The map shows the shown candidate's species plan.
            val mapPlan = JSONArray(cache("advisor-v2-map-plan")).getJSONObject(0)
            assertEquals(1, mapPlan.getJSONArray("recommendations").objects().map { it.getInt("species_id") }.toSet().size)
            tap("Советы")
            waitFor("Изменить участок")
            tap("Изменить участок")
            waitFor("Подобрать места здесь")
            // A new area is picked on the map: the old one and its places are dropped.
            assertNull(cache("advisor-v2-area"))
            assertEquals("[]", cache("advisor-v2-map-plan"))
        }
    }

    @Test fun advisorAnswersQuestionsOnlyFromTheConsentedAi() {
        signIn(paid = true)
        repeat(2) { catchAt(LAT, LON + 0.001 * it, 1, OffsetDateTime.now().minusDays(2).withHour(8)) }
        launchAdvisor {
            generate()
            waitFor("ИИ сейчас недоступен")
            // Without consent the server answers by its rules, and the app keeps no such answer.
            tap("Почему именно тут?")
            compose.waitUntil(30_000) { account.advisorAnswers.values.any { it.getString("source") == "rules" } }
            compose.waitForIdle()
            assertTrue(compose.onAllNodesWithText("Вопрос: Почему именно тут?", substring = true).fetchSemanticsNodes().isEmpty())
            compose.tapStill { compose.onNode(isToggleable()) }
            waitFor("Разрешение сохранено на сервере.")
            generate()
            waitFor("начните с приманки")
            tap("Почему именно тут?")
            waitFor("Вопрос: Почему именно тут?")
            // A follow-up that the AI leaves unanswered keeps the answer before it.
            account.externalAi.put("allowed", false)
            val answered = account.advisorAnswers.size
            tap("Какую приманку выбрать?")
            compose.waitUntil(30_000) { account.advisorAnswers.size > answered }
            compose.waitForIdle()
            waitFor("Вопрос: Почему именно тут?")
            account.externalAi.put("allowed", true)
            node("Уточнить: только ближе к тростнику").performScrollTo().performTextInput("ближе к тростнику")
            tap("Уточнить рекомендацию")
            waitFor("По вопросу «ближе к тростнику»")
            tap("Оценить рекомендацию")
            tap("Подходит", whole = true)
            waitFor("Оценка принята")
            assertEquals(listOf("helpful"), account.advisorFeedback.values.map { it.getString("event") })
            // A ranked place opens on the map.
            tap("Открыть место №1 на карте")
            waitFor("Подобрать места здесь")
        }
    }

    @Test fun fishingSessionLinksNewCatchesAndIsUploadedBySync() {
        signIn(paid = true)
        catchAt(LAT, LON, 1, OffsetDateTime.now().minusDays(1))
        launchAdvisor {
            generate()
            tap("Начать рыбалку")
            waitFor("Рыбалка идёт")
            val active = JSONObject(cache("advisor-v2-active")!!)
            assertEquals(JSONObject(cache("advisor-v2-active-feedback")!!).getString("candidate_id"), active.getString("candidate_id"))
            val fresh = catchAt(LAT, LON, 1, OffsetDateTime.now())
            waitFor("Вид 1 · ")
            tap("Привязать новые уловы")
            tap("Завершить сессию")
            waitFor("Сессия сохранена")
            val stored = JSONObject(cache("advisor-v2-session:${active.getString("id")}")!!)
            assertEquals("pending", stored.getString("state"))
            // Only the catch made during the session is linked.
            assertEquals(listOf(fresh), stored.getJSONObject("value").getJSONArray("catch_ids").texts())
            assertNull(cache("advisor-v2-active"))
            // The finish schedules the upload; WorkManager runs it once the network constraint holds.
            val driver = WorkManagerTestInitHelper.getTestDriver(backend.app)!!
            WorkManager.getInstance(backend.app).getWorkInfosForUniqueWork("sync-${session.owner}").get().forEach { driver.setAllConstraintsMet(it.id) }
            compose.waitUntil(30_000) { JSONObject(cache("advisor-v2-session:${active.getString("id")}")!!).getString("state") == "saved" }
            assertEquals(listOf(fresh), account.advisorSessions.getValue(active.getString("id")).getJSONArray("catch_ids").texts())
            assertEquals("used", account.advisorFeedback.values.single().getString("event"))
            // A second session finishes with an explicit zero result.
            tap("Начать рыбалку")
            waitFor("Рыбалка идёт")
            val second = JSONObject(cache("advisor-v2-active")!!).getString("id")
            // The start resets the outcome when it ends; the controls come back then.
            compose.waitUntil(30_000) { runCatching { node("0 поимок", whole = true).assertIsEnabled() }.isSuccess }
            tap("0 поимок", whole = true)
            tap("Завершить сессию")
            waitFor("Сессия сохранена")
            val zero = JSONObject(cache("advisor-v2-session:$second")!!).getJSONObject("value")
            assertTrue(zero.getBoolean("zero_result"))
            assertEquals(0, zero.getJSONArray("catch_ids").length())
        }
    }

    companion object {
        const val LAT = 41.7
        const val LON = 44.8
    }
}
