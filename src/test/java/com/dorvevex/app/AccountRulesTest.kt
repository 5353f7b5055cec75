/*
 * Runs Robolectric tests of the account rules against two servers: TestBackend, whose app supplies
 * sessions, api and deleteAccount, and the local HttpServer in fake. A test shapes fake's replies
 * by swapping answer, and fake logs each request as "METHOD path" in calls. Each test starts with
 * app.sessionData cleared, and stop shuts down both servers. The first test moves one
 * SessionStorage through refresh, a refused retry, a refused deletion, cancellation, logout and a
 * refused refresh. Each step leaves tokens that the next step starts from, so the order of its
 * steps matters.
 */
package com.dorvevex.app

import androidx.compose.runtime.mutableStateOf
import androidx.datastore.preferences.core.edit
import com.dorvevex.app.TestBackend.Companion.EMAIL
import com.dorvevex.app.TestBackend.Companion.PASSWORD
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules sign-in, token refresh, deletion and the session store rest on, and their error paths. */
@RunWith(RobolectricTestRunner::class)
class AccountRulesTest {
    private val backend = TestBackend()
    private val app = backend.app
    /**
     * A random owner per instance keeps each run's account id, and so the "journal-$owner.db"
     * name, apart from other runs.
     */
    private val owner = UUID.randomUUID().toString()

    // A server whose answers a test chooses, for replies the stand-in never gives; it logs each call.
    private val calls = mutableListOf<String>()
    /**
     * Gets the method, the path without "/api/v1/", and the Authorization header. Until a test
     * replaces it, every request gets 404 with no body.
     */
    private var answer: (method: String, path: String, auth: String?) -> Pair<Int, String?> = { _, _, _ -> 404 to null }
    /**
     * Port 0 lets the OS pick a free loopback port, and fakeUrl reads it back. start() runs at
     * construction, so the server is live before any test body.
     */
    private val fake = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { exchange ->
            val path = exchange.requestURI.path.removePrefix("/api/v1/")
            // The handler runs on the server's own thread while the test reads calls, hence the
            // lock.
            synchronized(calls) { calls += "${exchange.requestMethod} $path" }
            val (status, body) = answer(exchange.requestMethod, path, exchange.requestHeaders.getFirst("Authorization"))
            val bytes = body?.toByteArray()
            // Length -1 tells HttpServer there is no body; 0 would mean a chunked body.
            exchange.sendResponseHeaders(status, bytes?.size?.toLong() ?: -1)
            bytes?.let(exchange.responseBody::write)
            exchange.close()
        }
        start()
    }
    private val fakeUrl = "http://127.0.0.1:${fake.address.port}/api/v1/"

    /**
     * Builds {"error":{"code":…}}, the body whose code the assertions expect back in
     * ApiFailure.code.
     */
    private fun error(code: String) = JSONObject().put("error", JSONObject().put("code", code)).toString()

    /**
     * If the block does not throw, null is cast to ApiFailure; that throws and fails the test, as
     * does any other exception type.
     */
    private fun failure(block: suspend () -> Unit) = runCatching { runBlocking { block() } }.exceptionOrNull() as ApiFailure

    @Before fun signedOut() { runBlocking { app.sessionData.edit { it.clear() } } }

    @After fun stop() {
        fake.stop(0)
        backend.stop()
    }

    @Test fun expiredTokensAreRefreshedOnceAndLogoutAlwaysReachesTheServer() {
        val store = object : SessionStorage {
            var value: Session? = Session(owner, "Рыбак", UUID.randomUUID().toString(), "old", "r1")
            var onWrite: (Session?) -> Unit = {}
            override suspend fun read() = value
            // Suspends like DataStore's edit, where a cancelled caller stops.
            override suspend fun write(session: Session?) { value = session; onWrite(session); yield() }
        }
        val api = ApiClient(store, fakeUrl)
        // Only GET me with "Bearer new" succeeds. DELETE gets password_incorrect, and every other
        // call gets token_expired.
        answer = { method, path, auth ->
            when {
                path == "auth/refresh" -> 200 to JSONObject().put("access_token", "new").put("refresh_token", "r2").toString()
                method == "GET" && path == "me" && auth == "Bearer new" -> 200 to """{"id":"$owner"}"""
                method == "DELETE" -> 401 to error("password_incorrect")
                else -> 401 to error("token_expired")
            }
        }
        assertEquals("""{"id":"$owner"}""", runBlocking { api.request(owner, "me") })
        // The old token gets token_expired, one refresh follows, and the retry carries "new".
        assertEquals(listOf("GET me", "POST auth/refresh", "GET me"), calls)
        assertEquals("new" to "r2", store.value!!.access to store.value!!.refresh)

        // Still refused after the refresh: no second refresh.
        calls.clear()
        // Even with "new", notifications keeps getting token_expired: one refresh and one retry,
        // then the 401 reaches the caller.
        assertEquals(401, failure { api.request(owner, "notifications") }.status)
        assertEquals(listOf("GET notifications", "POST auth/refresh", "GET notifications"), calls)

        // A wrong password on deletion is a 401 too, but no expired token: the session stays.
        calls.clear()
        val kept = store.value
        var confirmed = false
        // The callback passed to deleteAccount must stay uncalled when the server refuses.
        assertEquals("password_incorrect", failure { api.deleteAccount(owner, "wrong") { confirmed = true } }.code)
        assertEquals(listOf("DELETE me"), calls)
        assertEquals(kept, store.value)
        assertFalse(confirmed)

        // A screen keyed on the token closes when the tokens are cleared and cancels its call: the
        // refresh it started still ends with the rotated tokens stored.
        answer = { _, path, auth ->
            when {
                path == "auth/refresh" -> 200 to JSONObject().put("access_token", "newer").put("refresh_token", "r3").toString()
                auth == "Bearer newer" -> 200 to "{}"
                else -> 401 to error("token_expired")
            }
        }
        // Setting access back to "old" forces the next request through a refresh again.
        store.value = store.value!!.copy(access = "old")
        runBlocking {
            lateinit var call: Job
            // The cancel fires inside write when a session with an empty access token is written.
            // The yield in write is where the cancellation lands.
            store.onWrite = { if (it?.access == "") call.cancel() }
            // runCatching absorbs the cancellation, so join returns normally.
            call = launch { runCatching { api.request(owner, "me") } }
            call.join()
        }
        assertEquals("newer" to "r3", store.value!!.access to store.value!!.refresh)

        // Logging out closes the screen that asked for it; the server still hears of it.
        calls.clear()
        runBlocking {
            lateinit var call: Job
            // Cancels the caller as soon as logout writes a null session.
            store.onWrite = { if (it == null) call.cancel() }
            call = launch { api.logout() }
            call.join()
        }
        assertNull(store.value)
        // The POST went out even though its caller was cancelled.
        assertEquals(listOf("POST auth/logout"), calls)
        // Restores tokens for the next step, and clears onWrite so later writes cancel nothing.
        store.value = Session(owner, "Рыбак", UUID.randomUUID().toString(), "newer", "r3")
        store.onWrite = {}

        // A refused refresh leaves no tokens, and later calls stop before the network.
        answer = { _, _, _ -> 401 to error("invalid_refresh_token") }
        failure { api.request(owner, "me") }
        // The session itself is kept; only its access token is emptied.
        assertEquals("", store.value!!.access)
        calls.clear()
        assertEquals("login_required", failure { api.request(owner, "me") }.code)
        assertTrue(calls.isEmpty())
    }

    @Test fun deletionWithoutA204IsNotConfirmedAndNothingIsCleaned() {
        // Points the app's own client at fake, so app.deleteAccount reaches answer.
        System.setProperty("api.url", fakeUrl)
        runBlocking { app.sessions.write(Session(owner, "Рыбак", UUID.randomUUID().toString(), "a1", "r1")) }
        // A 200 with "{}" instead of 204 is what must count as unconfirmed.
        answer = { method, path, _ -> if (method == "DELETE" && path == "me") 200 to "{}" else 404 to null }
        val refused = failure { app.deleteAccount(owner, PASSWORD) }
        assertEquals(502 to "deletion_not_confirmed", refused.status to refused.code)
        // Session, deletion marks and the owner's journal database all remain.
        assertEquals(owner, runBlocking { app.sessions.read() }?.owner)
        assertTrue(runBlocking { app.sessions.deletedAccounts.first() }.isEmpty())
        assertTrue(app.getDatabasePath("journal-$owner.db").exists())
    }

    @Test fun signInNeedsAConfirmedEmail() {
        runBlocking {
            // Registers without any confirmation step, so the account stays unconfirmed.
            app.api.publicRequest("auth/register-with-terms", JSONObject().put("email", EMAIL).put("password", PASSWORD)
                .put("nickname", "Рыбак").put("accept_terms", true).put("terms_version", "2026-10-19"))
        }
        val notice = mutableStateOf("")
        val busy = mutableStateOf(true)
        runBlocking {
            // busy starts true; the refused sign-in must reset it to false and store no session.
            submitAuth(app, null, mutableStateOf("Вход"), mutableStateOf(""), mutableStateOf(EMAIL), mutableStateOf(PASSWORD),
                mutableStateOf(""), mutableStateOf(false), notice, busy)
        }
        assertEquals("Подтвердите email по ссылке из письма.", notice.value)
        assertFalse(busy.value)
        assertNull(runBlocking { app.sessions.read() })
    }

    @Test fun finishingADeletionClearsOnlyThatAccount() = runBlocking {
        val other = UUID.randomUUID().toString()
        val store = app.sessions
        store.write(Session(owner, "Рыбак", UUID.randomUUID().toString(), "a1", "r1"))
        store.setFishingMode(owner, true)
        store.markDeleted(owner)
        store.markDeleted(other)
        // Finishing other's deletion must leave owner's session and mark intact.
        store.finishDeletion(other)
        assertEquals(owner, store.read()?.owner)
        assertEquals(listOf(owner), store.deletedAccounts.first())
        // Finishing owner's deletion drops the session, resets fishing mode to false and empties
        // the marks.
        store.finishDeletion(owner)
        assertNull(store.read())
        assertFalse(store.fishingMode(owner).first())
        assertTrue(store.deletedAccounts.first().isEmpty())
    }
}
