/*
 * Launches MainActivity under Robolectric on a fixed screen size, with accounts signed in through
 * TestBackend. One test taps each bottom-bar label in turn and checks that text from that route
 * appears. The other saves a catch for one account and opens Журнал. It then signs in a second
 * account while the activity stays open, and waits for the first account's weight text to
 * disappear.
 */
package com.dorvevex.app

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class AccountShellTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val backend = TestBackend()

    /**
     * Shuts down the backend after each test.
     */
    @After fun stop() = backend.stop()

    @Test fun signedInSessionOpensEachRouteOfTheBar() {
        // Signing in before launch lets the activity find a stored session on start.
        backend.signIn()
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForIdle()
            // The bar shows once the stored session has been read, on its own thread: each tap waits for its label.
            for ((label, text) in listOf("Маршруты" to "Ваши пути, планы", "Журнал" to "Места, рыбы и детали", "Советы" to "совет", "Профиль" to "Доступ, данные и настройки", "Карта" to "Улов")) {
                compose.tapStill { compose.onAllNodesWithText(label).onFirst() }
                compose.onAllNodesWithText(text, substring = true).onFirst().assertExists()
            }
        }
    }

    @Test fun anotherAccountSignedInOverTheOpenScreenGetsItsOwnJournal() {
        val first = backend.signIn()
        // Stores one catch for the first account, whose weight is expected to show as "1,20 кг".
        runBlocking { backend.app.repository(first.owner).saveEntry(catchRecord(first), 0) }
        fun shown(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.tapStill { compose.onAllNodesWithText("Журнал").onFirst() }
            compose.waitUntil(30_000) { shown("1,20 кг") }
            // The stored session turns to another account while the account screen stays open.
            backend.signIn("second@example.com")
            // The weight disappearing shows that the screen switched to the second account's
            // journal.
            compose.waitUntil(30_000) { !shown("1,20 кг") }
        }
    }
}
