/*
 * Drives MainActivity under Robolectric through sign-in, account, settings, notification, export
 * and deletion flows, backed by a TestBackend that owns both the app and its server. Helpers wrap
 * the compose rule: they poll for text, tap the nth node with a label, replace text in labelled
 * fields, and find the switch drawn on the same row as a label. pickedFile answers the app's
 * create-document request with a file in the cache directory. Each test prepares server or local
 * state first, then launches the activity, mostly through launchSignedIn and openAccount. It
 * checks both what is shown and what the session store, database, WorkManager or server hold
 * afterwards.
 */
package com.dorvevex.app

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ActivityScenario
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.dorvevex.app.TestBackend.Companion.EMAIL
import com.dorvevex.app.TestBackend.Companion.PASSWORD
import java.io.File
import java.io.FileOutputStream
import java.time.Instant
import java.util.UUID
import kotlin.concurrent.thread
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The account jobs of issue 5, each from MainActivity against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class AccountJobsTest {
    // Effects resume on the test's main thread, as on a device, not on the thread a load ran on.
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * Every test gets a fresh backend; app and server are the objects it exposes.
     */
    private val backend = TestBackend()
    private val app = backend.app
    private val server = backend.server

    // The session DataStore is one instance per process: each test starts signed out.
    @Before fun signedOut() { runBlocking { app.sessionData.edit { it.clear() } } }

    /**
     * Stops the backend after every test, whether it passed or not.
     */
    @After fun stop() = backend.stop()

    /**
     * Checks once and returns at once. Callers that need to wait use waitFor or waitText.
     */
    private fun shows(text: String, substring: Boolean = false) =
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

    /**
     * Polls for up to 30 seconds. waitUntil throws if the condition is still false by then, which
     * fails the test.
     */
    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(30_000, condition)

    private fun waitText(text: String, substring: Boolean = false) = waitFor { shows(text, substring) }

    private fun SemanticsNodeInteraction.tap() = compose.tapStill { this }

    /**
     * index picks among nodes with the same text in semantics order. tap("Вход", 1) hits the
     * second "Вход", not the first.
     */
    private fun tap(text: String, index: Int = 0) = compose.onAllNodesWithText(text)[index].tap()

    /**
     * The field is found by its label text together with a set-text action. The scroll is
     * attempted, and its failure is ignored when no scrollable parent exists. The whole content is
     * then replaced, not appended to.
     */
    private fun type(label: String, value: String) =
        compose.onNode(hasSetTextAction() and hasText(label)).apply { runCatching { performScrollTo() } }.performTextReplacement(value)

    /** The switch or box drawn in the same row as a label. */
    private fun toggleBeside(label: String): SemanticsNodeInteraction {
        // -1 means no toggle found yet. The waitFor loop keeps measuring until a real semantics id
        // is set.
        var id = -1
        // Measured again until a switch or box lies on the row; tap() then waits for it to hold still.
        waitFor {
            compose.onNodeWithText(label).performScrollTo()
            val row = compose.onNodeWithText(label).fetchSemanticsNode().boundsInRoot
            // A toggle counts as beside the label when its vertical span overlaps the label's row.
            // Zero-height nodes are skipped, and the first match in tree order wins.
            id = compose.onAllNodes(isToggleable()).fetchSemanticsNodes()
                .firstOrNull { it.boundsInRoot.height > 0 && it.boundsInRoot.top < row.bottom && it.boundsInRoot.bottom > row.top }?.id ?: -1
            id >= 0
        }
        // Matches by the semantics id captured above, not by text, because switches carry no label
        // of their own.
        return compose.onNode(SemanticsMatcher("beside $label") { it.id == id })
    }

    /**
     * Returns once "Профиль" is shown, so it is used only where a session already exists.
     */
    private fun launchSignedIn(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java)
        .also { waitText("Профиль") }

    private fun openAccount() {
        tap("Профиль")
        waitText("Доступ, данные и настройки — в одном месте.")
        // The page grows as the billing card loads from the server; the renewal comes last.
        waitText("Автопродление", substring = true)
    }

    /**
     * Every test access to server state holds the server object's monitor.
     */
    private fun <T> onServer(block: () -> T): T = synchronized(server) { block() }

    private fun pickedFile(scenario: ActivityScenario<MainActivity>, name: String): File {
        // The file name is the one the app asks for, placed in the app's cache directory.
        val target = File(app.cacheDir, name)
        // Other screens may have asked for permissions before: the picker is the document request.
        var request: Intent? = null
        waitFor {
            // Each poll drains the activities started for a result and keeps the first
            // create-document intent. Any other intent drained on the way is dropped.
            scenario.onActivity { activity ->
                generateSequence { shadowOf(activity).nextStartedActivityForResult }.map { it.intent }
                    .firstOrNull { it.action == Intent.ACTION_CREATE_DOCUMENT }?.let { request = it }
            }
            request != null
        }
        val uri = Uri.fromFile(target)
        // Robolectric cannot close a file descriptor on this JDK: the picked file gets a plain stream.
        shadowOf(app.contentResolver).registerOutputStreamSupplier(uri) { FileOutputStream(target) }
        // Delivers RESULT_OK with the file's uri to the waiting request, as a document picker
        // would.
        scenario.onActivity { shadowOf(it).receiveResult(request, Activity.RESULT_OK, Intent().setData(uri)) }
        return target
    }

    /**
     * Registers on the server only, then signs in through the UI, recreates the activity and
     * checks that the same owner is still stored.
     */
    @Test fun startShowsSignInThenTheAccountAndTheSessionSurvivesARestart() {
        backend.register()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            waitText("С возвращением.")
            type("Email", EMAIL)
            type("Пароль", PASSWORD)
            // Index 1 is the second "Вход" node, the one tapped to submit the form.
            tap("Вход", 1)
            waitText("Профиль")
            val owner = runBlocking { app.sessions.read() }!!.owner
            scenario.recreate()
            waitText("Профиль")
            assertFalse(shows("С возвращением."))
            assertEquals(owner, runBlocking { app.sessions.read() }?.owner)
        }
    }

    @Test fun registerConfirmSignInWrongPasswordAndReset() {
        ActivityScenario.launch(MainActivity::class.java).use {
            tap("Регистрация")
            type("Email", EMAIL)
            type("Пароль", PASSWORD)
            type("Как к вам обращаться", "Рыбак")
            // The submit button stays disabled until the one toggle on the form, tapped next, is
            // switched on.
            compose.onAllNodesWithText("Регистрация")[1].assert(isEnabled().not())
            compose.onNode(isToggleable()).tap()
            tap("Регистрация", 1)
            waitText("Проверьте почту и подтвердите email. Затем войдите.")
            // The code from the mail log; a wrong password keeps it in the field for the next try.
            tap("Вход")
            tap("Ввести код")
            // The confirmation code is taken from the newest mail the server recorded.
            type("Код подтверждения email", onServer { server.mails.last() }.code)
            type("Пароль", "wrong password 1")
            tap("Вход", 1)
            // The expected message comes from errorText itself, so the check follows the app's own
            // wording for a 401 invalid_credentials error.
            waitText(errorText(ApiFailure(401, "invalid_credentials")))
            type("Пароль", PASSWORD)
            tap("Вход", 1)
            waitText("Профиль")
            openAccount()
            tap("Выйти")
            // Matches only the "Выйти" inside the dialog, not the account-screen button that
            // opened it.
            compose.onNode(hasText("Выйти") and hasAnyAncestor(isDialog())).performClick()
            waitText("С возвращением.")
            tap("Сброс")
            type("Email", EMAIL)
            tap("Сброс", 1)
            waitText("Если аккаунт существует, письмо отправлено.")
            tap("Ввести код")
            // The reset code comes from the newest mail with that subject.
            type("Код для смены пароля", onServer { server.mails.last { it.subject == "Сброс пароля" } }.code)
            type("Пароль", "new password 2026")
            tap("Сброс", 1)
            waitText("Пароль обновлён. Войдите снова.")
            tap("Вход")
            type("Пароль", "new password 2026")
            tap("Вход", 1)
            waitText("Профиль")
        }
    }

    @Test fun expiredTokenIsRefreshedAndLogoutAsksShowsTheQueueAndEndsTheServerSession() {
        val session = backend.signIn()
        // Saved before launch, so the logout dialog has exactly one queued record to report.
        runBlocking { app.repository(session.owner).saveWaypoint(session.device, "Бровка", 55.7, 37.6) }
        // The access token ends on the server: the account screen's first calls refresh it once.
        onServer { server.accessTokens.remove(session.access) }
        launchSignedIn().use {
            // Waits until the stored access token is non-empty and differs from the original one.
            waitFor { runBlocking { app.sessions.read() }!!.access.let { it.isNotEmpty() && it != session.access } }
            // The refresh token is replaced as well when the session is refreshed.
            assertNotEquals(session.refresh, runBlocking { app.sessions.read() }!!.refresh)
            openAccount()
            tap("Выйти")
            waitText("Выйти из аккаунта?")
            compose.onNodeWithText("1 записей в очереди", substring = true).assertExists()
            compose.onNode(hasText("Выйти") and hasAnyAncestor(isDialog())).performClick()
            waitText("С возвращением.")
            assertNull(runBlocking { app.sessions.read() })
            // Logging out must leave the server with no refresh tokens.
            waitFor { onServer { server.refreshTokens.isEmpty() } }
        }
    }

    /**
     * Native graphics mode makes view.draw render real pixels, so the sampled colour can be
     * compared.
     */
    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun themeChoiceRecoloursTheAppAndIsKept() {
        backend.signIn()
        launchSignedIn().use { scenario ->
            openAccount()
            fun background(): Int {
                compose.waitForIdle()
                var pixel = 0
                scenario.onActivity {
                    val view = it.window.decorView
                    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                    view.draw(Canvas(bitmap))
                    // Samples one pixel 4 pixels from the left edge, halfway down the window.
                    pixel = bitmap.getPixel(4, view.height / 2)
                }
                return pixel
            }
            // Before the toggle, the background is anything but the dark palette's background.
            assertNotEquals(DarkPalette.background.toArgb(), background())
            toggleBeside("Тёмная").tap()
            assertEquals(DarkPalette.background.toArgb(), background())
            // The choice is kept in the "appearance" preferences under "theme".
            assertEquals("dark", app.getSharedPreferences("appearance", Context.MODE_PRIVATE).getString("theme", null))
            scenario.recreate()
            waitText("Профиль")
            // Recreating the activity keeps the dark background.
            assertEquals(DarkPalette.background.toArgb(), background())
        }
    }

    @Test fun iceModeIsKeptPerAccountAndReachesTheJournal() {
        val session = backend.signIn()
        launchSignedIn().use {
            openAccount()
            // Tapping the switch beside the open-water text turns ice mode on.
            toggleBeside("Открытая вода: журнал, статистика и карта показывают уловы с воды.").tap()
            waitText("Новые уловы записываются как подлёдная ловля", substring = true)
            assertTrue(runBlocking { app.sessions.fishingMode(session.owner).first() })
            // A random owner still reads false, which shows that the mode is stored per account.
            assertFalse(runBlocking { app.sessions.fishingMode(UUID.randomUUID().toString()).first() })
            tap("Журнал")
            waitText("Подлёдная рыбалка")
        }
    }

    @Test fun devicePermissionSwitchesAreKeptAndReadByTheCatchForm() {
        // The system permissions are granted, so only the in-app switches decide what the app may
        // use.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        backend.signIn()
        launchSignedIn().use {
            openAccount()
            waitText("Доступ разрешён системой")
            toggleBeside("Использовать геопозицию").tap()
            toggleBeside("Использовать компас").tap()
            val access = DeviceAccess(app)
            // DeviceAccess reads the stored switches, and both are now off.
            assertFalse(access.geoEnabled)
            assertFalse(access.compassEnabled)
            tap("Карта")
            waitText("Улов")
            tap("Улов")
            // The catch form reports that geolocation is off in the profile.
            waitText("Включите геопозицию в профиле")
        }
    }

    @Test fun externalAiConsentIsReadFromAndSentToTheServer() {
        val session = backend.signIn()
        // The server starts with consent allowed, so the screen must read its state from there.
        onServer { server.accounts.getValue(session.owner).externalAi.put("allowed", true) }
        launchSignedIn().use {
            openAccount()
            // The switch appears only after the server's answer arrives, so the loop waits until
            // it is both on and enabled.
            waitFor { runCatching { toggleBeside("Разрешаю внешние AI-пояснения").assertIsOn().assert(isEnabled()) }.isSuccess }
            toggleBeside("Разрешаю внешние AI-пояснения").tap()
            waitText("Разрешение отозвано на сервере.")
            toggleBeside("Разрешаю внешние AI-пояснения").assertIsOff()
            // Turning the switch off must be stored on the server too.
            assertFalse(onServer { server.accounts.getValue(session.owner).externalAi.getBoolean("allowed") })
        }
    }

    @Test fun recommendationNoticeOpensTheRulesAndItsButtonsAct() {
        val rules = JSONObject(app.assets.open("recommendation-rules.json").use { String(it.readBytes()) })
        ActivityScenario.launch(MainActivity::class.java).use {
            // The notice is shown without signing in first.
            waitText(RECOMMENDATION_NOTICE)
            tap("Правила рекомендаций")
            waitText(rules.getString("statutoryStatement"))
            tap("Сайт")
            // Each link button starts a view intent, and the intent's data string is compared.
            assertEquals("https://fishing-app.example/legal/recommendations/", shadowOf(app).nextStartedActivity.dataString)
            tap("Контакты")
            assertEquals("https://fishing-app.example/contacts/", shadowOf(app).nextStartedActivity.dataString)
            tap("Закрыть")
            assertFalse(shows("Рекомендательные технологии"))
        }
    }

    @Test fun licenceViewerListsOpensAndSavesTheSource() {
        val catalog = JSONObject(app.assets.open("third-party-notices/catalog.json").use { String(it.readBytes()) }).getJSONArray("documents")
        val documents = List(catalog.length()) { catalog.getJSONObject(it) }
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            tap("Лицензии компонентов")
            waitText("Gson")
            // Scrolling to every title fails the test if any document from the catalog is missing
            // from the list.
            documents.forEach { compose.onNodeWithText(it.getString("title")).performScrollTo() }
            val notice = documents.first { it.getString("kind") == "notice" }
            tap(notice.getString("title"))
            val text = app.assets.open("third-party-notices/${notice.getString("file")}").use { String(it.readBytes()) }
            // The document view must show the first line of the notice file.
            waitText(text.trim().lineSequence().first().trim(), substring = true)
            tap("К списку")
            val source = documents.first { it.getString("kind") == "source" }
            tap(source.getString("title"))
            tap("Сохранить файл")
            val target = pickedFile(scenario, source.getString("downloadName"))
            waitText("Файл сохранён.")
            // The saved file must match the bundled source asset byte for byte.
            assertArrayEquals(app.assets.open("third-party-notices/${source.getString("file")}").use { it.readBytes() }, target.readBytes())
        }
    }

    @Test fun licenceCardShowsWhatTheServerGrants() {
        val session = backend.signIn()
        launchSignedIn().use {
            // The sync work that fills the entitlements cache, run as WorkManager would.
            val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("sync-${session.owner}").get().single()
            // Meeting its constraints lets the test driver run that work.
            WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(work.id)
            openAccount()
            waitText("Trial до: —", substring = true)
            compose.onNodeWithText("Бесплатный тариф", substring = true).assertExists()
            // Off the main thread: the app's calls resume there while this one waits for them.
            val paid = thread { backend.makePaid(session) }
            // Waits without blocking the main thread, so the app's calls made while upgrading can
            // still resume there.
            waitFor { !paid.isAlive }
            waitText("Возможности подписки доступны")
        }
    }

    @Test fun bellCountFollowsRefreshReadAndHide() {
        val session = backend.signIn()
        launchSignedIn().use {
            openAccount()
            // Registration and the confirmed email each left a message.
            waitText("2")
            // A third message is added on the server, which the app does not see until it
            // refreshes.
            onServer { server.accounts.getValue(session.owner).notify("Лёд окреп", "Проверьте толщину льда.", Instant.now()) }
            compose.onNodeWithContentDescription("Уведомления").performClick()
            // The inbox still says 2 new, because nothing has been refreshed yet.
            waitText("Новых: 2")
            tap("Действия"); tap("Обновить")
            waitText("Новых: 3"); waitText("3")
            tap("Прочитано")
            waitText("Новых: 2"); waitText("2")
            tap("Действия"); tap("Прочитать все")
            waitText("Все прочитано")
            // With everything read, neither count appears anywhere.
            assertFalse(shows("2") || shows("3"))
            tap("Действия"); tap("Скрыть прочитанные")
            waitText("Сообщений пока нет")
            // Hiding read messages marks every notice deleted on the server.
            waitFor { onServer { server.accounts.getValue(session.owner).notices.all { it.deletedAt != null } } }
        }
    }

    @Test fun phoneNotificationsArePostedCancelledAndOpenTheInbox() {
        // Granted before, so the map asks for nothing: Android takes one permission request at a time.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val session = backend.signIn()
        // The shadow notification manager lets the test see what the app posted.
        val manager = shadowOf(app.getSystemService(NotificationManager::class.java))
        val tap = launchSignedIn().use { scenario ->
            waitText("2")
            compose.onNodeWithContentDescription("Уведомления").performClick()
            tap("Уведомления на телефоне: отключены")
            tap("Включить на телефоне")
            scenario.onActivity {
                // The request must ask for POST_NOTIFICATIONS and nothing else.
                val request = shadowOf(it).lastRequestedPermission
                assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions.toList())
                shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
                // The grant is delivered through the activity's result callback, as the system
                // would deliver it.
                it.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
            }
            waitText("Уведомления на телефоне: включены")
            // One phone notification is posted for each of the two unread messages.
            waitFor { manager.allNotifications.size == 2 }
            assertTrue(manager.allNotifications.all { it.channelId == "messages" })
            // The intent behind the first notification is kept to check it after the activity
            // closes.
            val intent = shadowOf(manager.allNotifications.first().contentIntent).savedIntent
            tap("Действия"); tap("Прочитать все")
            // Reading all messages cancels all the posted notifications.
            waitFor { manager.allNotifications.isEmpty() }
            tap("Закрыть")
            intent
        }
        assertTrue(tap.getBooleanExtra("open_notifications", false))
        assertEquals(MainActivity::class.java.name, tap.component?.className)
        // Launching with that intent opens the inbox, and the session is still there.
        ActivityScenario.launch<MainActivity>(tap).use {
            waitText("Все прочитано")
            assertEquals(session.owner, runBlocking { app.sessions.read() }?.owner)
        }
    }

    @Test fun exportWritesServerAndLocalDataToThePickedFile() {
        val session = backend.signIn()
        // A waypoint saved only on the device must still reach the archive's local section.
        runBlocking { app.repository(session.owner).saveWaypoint(session.device, "Коряжник", 55.7, 37.6) }
        launchSignedIn().use { scenario ->
            openAccount()
            tap("Скачать все данные")
            val target = pickedFile(scenario, "export.json")
            waitText("Архив сохранён. Храните его в безопасном месте.")
            val archive = JSONObject(target.readText())
            assertEquals("vodocode-account", archive.getString("format"))
            assertEquals(EMAIL, archive.getJSONObject("server").getJSONObject("account").getString("email"))
            // The archive holds a server section with the account's email and a local section with
            // the device's data.
            assertEquals("Коряжник", archive.getJSONObject("local").getJSONArray("waypoints").getJSONObject(0).getString("name"))
        }
    }

    // Robolectric loops on a text field in a dialog wider than 320dp (robolectric/robolectric#8460).
    @Test @Config(qualifiers = "w320dp-h891dp-xhdpi")
    fun deleteAccountNeedsPasswordAndWordThenCleansAndReturnsToSignIn() {
        val session = backend.signIn()
        launchSignedIn().use {
            openAccount()
            // Each owner's journal database is its own file, journal-<owner>.db.
            val database = app.getDatabasePath("journal-${session.owner}.db")
            assertTrue(database.exists())
            tap("Удалить аккаунт")
            type("Текущий пароль", "wrong password 1")
            type("Введите УДАЛИТЬ", "удалить")
            // The lowercase word keeps the button disabled; only the exact uppercase word enables
            // it.
            compose.onNodeWithText("Удалить навсегда").assert(isEnabled().not())
            type("Введите УДАЛИТЬ", "УДАЛИТЬ")
            tap("Удалить навсегда")
            // With a wrong password nothing is deleted, and the dialog stays open for another try.
            waitText("Неверный пароль. Аккаунт и локальные данные сохранены.")
            type("Текущий пароль", PASSWORD)
            tap("Удалить навсегда")
            waitText("С возвращением.")
            // After deletion, the server account, the local database file, the session and the
            // pending-cleanup list are all gone.
            assertFalse(onServer { session.owner in server.accounts })
            assertFalse(database.exists())
            assertNull(runBlocking { app.sessions.read() })
            assertTrue(runBlocking { app.sessions.deletedAccounts.first() }.isEmpty())
            // Every WorkManager job tagged for the account is in a finished state.
            assertTrue(WorkManager.getInstance(app).getWorkInfosByTag("account-${session.owner}").get().all { it.state.isFinished })
        }
    }

    @Test fun failedCleanupAfterDeletionIsRetried() {
        val session = backend.signIn()
        // The server confirmed the deletion, but the local database could not be removed.
        runBlocking { app.sessions.markDeleted(session.owner) }
        // A non-empty directory now sits at the database path, which blocks the file from being
        // removed.
        val blocked = app.getDatabasePath("journal-${session.owner}.db").apply { mkdirs(); File(this, "open").writeText("") }
        ActivityScenario.launch(MainActivity::class.java).use {
            // On launch the app shows the cleanup failure and offers a retry.
            waitText("Не удалось очистить данные на этом устройстве. Повторите очистку.")
            // Removing the blocking directory lets the retry succeed.
            blocked.deleteRecursively()
            tap("Повторить очистку")
            waitText("С возвращением.")
            assertNull(runBlocking { app.sessions.read() })
            assertTrue(runBlocking { app.sessions.deletedAccounts.first() }.isEmpty())
        }
    }
}
