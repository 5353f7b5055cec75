package com.dorvevex.app

import android.content.Intent
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class BillingJobsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val backend = TestBackend()

    @After fun stop() = backend.stop()

    private fun waitFor(text: String) = compose.waitUntil(TIMEOUT) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /** Taps a control once it is enabled: the screen enables it only after an action ends. */
    private fun tap(text: String) {
        compose.waitUntil(TIMEOUT) { compose.onAllNodes(hasText(text) and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.tapStill { compose.onNodeWithText(text) }
    }

    /** Ticks the checkbox on the row of a label. */
    private fun check(label: String) {
        val text = compose.onNodeWithText(label, substring = true).performScrollTo().fetchSemanticsNode().boundsInRoot
        val box = compose.onAllNodes(isToggleable()).fetchSemanticsNodes()
            .single { it.boundsInRoot.right <= text.left + 1 && it.boundsInRoot.top < text.bottom && it.boundsInRoot.bottom > text.top }
        compose.tapStill { compose.onNode(SemanticsMatcher("the row's checkbox") { it.id == box.id }) }
    }

    /** The page the app sent to the browser, if any. */
    private fun opened(): String? = shadowOf(backend.app).nextStartedActivity?.takeIf { it.action == Intent.ACTION_VIEW }?.dataString

    private fun awaitOpened(): String {
        var page: String? = null
        compose.waitUntil(TIMEOUT) { page = opened(); page != null }
        return page!!
    }

    private fun launchProfile(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java).also {
        // The stored session arrives after the first frame.
        waitFor("Профиль")
        compose.onAllNodesWithText("Профиль").onFirst().performClick()
        compose.waitForIdle()
    }

    @Test fun paysForAYearChecksThePendingPaymentAndRereadsAccessOnAFinalStatus() {
        val session = backend.signIn()
        val account = backend.server.accounts.getValue(session.owner)
        launchProfile().use { scenario ->
            waitFor("К оплате 199 ₽ одним платежом.")
            tap("Год")
            waitFor("К оплате 1990 ₽ одним платежом.")
            check("Принимаю публичную оферту")
            tap("Оплатить год — 1 990 ₽")
            val page = awaitOpened()
            val payment = account.billing.payments.values.single()
            assertEquals("year", payment.period)
            assertEquals("https://yookassa.ru/checkout/stand-in/${payment.id}", page)
            // Back from the page: the payment is checked and stays pending here.
            scenario.moveToState(Lifecycle.State.STARTED)
            scenario.moveToState(Lifecycle.State.RESUMED)
            waitFor("Платёж проверяется. Не оплачивайте повторно до результата.")
            compose.onNodeWithText("Бесплатный тариф", substring = true).assertExists()
            // Only a test settles a payment; the app then reads the access again.
            payment.status = "succeeded"
            account.paidUntil = Instant.now().plus(365, ChronoUnit.DAYS)
            tap("Проверить статус оплаты")
            waitFor("Оплачено. Доступ обновлён.")
            waitFor("Возможности подписки доступны")
        }
    }

    @Test fun turnsRenewalOffAndLinksACardOnlyThroughTheProvidersPages() {
        val session = backend.signIn()
        val billing = backend.server.accounts.getValue(session.owner).billing
        // Renewal as another device left it; no card setup ever completes here.
        billing.renewalEnabled = true
        launchProfile().use {
            waitFor("Автопродление включено")
            tap("Отключить автопродление")
            waitFor("Автопродление выключено")
            assertEquals(2, billing.revision)
            check("Добровольное автопродление")
            // Another device turns renewal on meanwhile: this page's setup is refused, and once the
            // page has read the renewal again a tap is a new request.
            billing.renewalEnabled = true
            billing.revision++
            tap("Привязать/заменить карту")
            waitFor("Данные обновились")
            tap("Год")
            tap("Месяц")
            waitFor("Автопродление включено")
            check("Добровольное автопродление")
            tap("Привязать/заменить карту")
            val page = awaitOpened()
            val setup = billing.setups.values.single()
            assertEquals("https://yookassa.ru/checkout/stand-in/${setup.id}", page)
            // A retry re-sends the stored setup; a page off the provider's HTTPS hosts is never opened.
            for (bad in listOf("http://yookassa.ru/", "https://yookassa.ru.example.com/", "https://user@yoomoney.ru/", "https://yoomoney.ru:8443/")) {
                billing.confirmationPage = bad
                tap("Привязать/заменить карту")
                compose.waitUntil(TIMEOUT) { compose.onAllNodes(hasText("Привязать/заменить карту") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
                waitFor("Проверьте поля формы и диапазоны значений.")
                assertNull(bad, opened())
            }
            billing.confirmationPage = "https://yoomoney.ru/checkout/"
            tap("Привязать/заменить карту")
            assertEquals("https://yoomoney.ru/checkout/${setup.id}", awaitOpened())
            assertEquals(1, billing.setups.size)
            tap("Проверить статус оплаты")
            waitFor("Платёж проверяется.")
        }
    }

    @Test fun renewalChangeWithAStaleRevisionIsRefused() = runBlocking {
        val session = backend.signIn()
        fun change(operation: String, revision: Int) = runBlocking {
            JSONObject(backend.app.api.update(session.owner, "billing/renewal", JSONObject().put("operation_id", operation)
                .put("expected_revision", revision).put("enabled", false).put("billing_period", "month"))).getInt("revision")
        }
        val first = UUID.randomUUID().toString()
        assertEquals(2, change(first, 1))
        val stale = runCatching { change(UUID.randomUUID().toString(), 1) }.exceptionOrNull() as ApiFailure
        assertEquals(409 to "revision_conflict", stale.status to stale.code)
        // The same operation again changes nothing and answers the current state.
        assertEquals(2, change(first, 1))
        assertEquals(2, JSONObject(backend.app.api.request(session.owner, "billing/renewal")).getInt("revision"))
    }
}

// Generous: the machine is shared, and a wait ends as soon as its condition holds.
private const val TIMEOUT = 30_000L
