package com.dorvevex.app

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.dorvevex.server.StubServer
import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.runBlocking
import org.json.JSONObject

/**
 * Test support: the server stand-in started for one test, and an account signed in through the
 * app's own ApiClient (the session lands in SessionStore as after a real sign-in).
 */
class TestBackend {
    val server = StubServer().start()
    val app: FishingApplication = ApplicationProvider.getApplicationContext()

    init {
        System.setProperty("api.url", server.baseUrl)
        // Work waits for the test: a sync runs only when a test drives it (WorkManager's test driver).
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
    }

    /** Registers and confirms an account on the stand-in, without signing in. */
    fun register(email: String = EMAIL, password: String = PASSWORD, nickname: String = "Рыбак") = runBlocking {
        app.api.publicRequest("auth/register-with-terms", JSONObject().put("email", email).put("password", password)
            .put("nickname", nickname).put("accept_terms", true).put("terms_version", "2026-10-19"))
        app.api.publicRequest("auth/verify-email", JSONObject().put("token", server.mails.last { it.to == email }.code))
    }

    fun signIn(email: String = EMAIL, password: String = PASSWORD): Session = runBlocking {
        if (server.accountByEmail(email) == null) register(email, password)
        app.api.login(email, password, app.sessions.installation())
    }

    /** Paid access for a test only: no endpoint of the stand-in can do this. */
    fun makePaid(session: Session) = runBlocking {
        server.accounts.getValue(session.owner).paidUntil = Instant.now().plus(30, ChronoUnit.DAYS)
        app.repository(session.owner).refreshCaches { app.api.request(session.owner, it) }
    }

    fun stop() = server.stop()

    companion object {
        const val EMAIL = "angler@example.com"
        const val PASSWORD = "correct horse battery"
    }
}

/**
 * Taps [node] once it is shown and holds still. Cards that load above a control move it, and a tap
 * whose pointer is lifted off the moved control is dropped: its place is read again, a frame apart,
 * until it stays the same.
 */
internal fun ComposeTestRule.tapStill(node: () -> SemanticsNodeInteraction) {
    var last: Rect? = null
    var same = 0
    waitUntil(30_000) {
        // Page content scrolls into view first; the bar and dialogs do not scroll.
        val bounds = runCatching { node().apply { runCatching { performScrollTo() } }.fetchSemanticsNode().boundsInRoot }.getOrNull()
        mainClock.advanceTimeByFrame()
        same = if (bounds != null && bounds == last) same + 1 else 0
        last = bounds
        same >= 2
    }
    node().performClick()
    waitForIdle()
}
