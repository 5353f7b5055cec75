// Part of the stand-in for the app's backend (stubs/server): the HTTP base, router and start.
package com.dorvevex.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.UUID
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** An error answered as {"error":{"code":…}}, the only envelope the app parses. */
class ApiError(val status: Int, val code: String) : Exception(code)

/** What a handler answers: a JSON object or array, raw bytes (offline map files), or no body (204). */
class Reply(val status: Int, val body: Any?)

fun ok(body: Any, status: Int = 200) = Reply(status, body)
val noContent = Reply(204, null)

class Call(private val server: StubServer, private val exchange: HttpExchange, val match: MatchResult) {
    /** The request body as sent: imports upload raw file bytes. */
    val bytes: ByteArray = exchange.requestBody.use { it.readBytes() }
    private val raw = bytes.toString(Charsets.UTF_8)
    private val params = exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
        val (key, value) = (it.split('=', limit = 2) + "").take(2).map { part -> URLDecoder.decode(part, "UTF-8") }
        key to value
    }

    /** The request's JSON object; a missing or malformed body is a validation error. */
    val body: JSONObject by lazy {
        try { JSONObject(raw.ifBlank { "{}" }) } catch (e: JSONException) { throw ApiError(400, "invalid_json") }
    }

    fun query(name: String): String? = params[name]
    fun path(group: Int): String = match.groupValues[group]

    /** The account of a valid, unexpired Bearer access token; anything else is a 401. */
    val account: Account by lazy {
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
        val grant = token?.let { server.accessTokens[it] } ?: throw ApiError(401, "unauthorized")
        if (!grant.expiresAt.isAfter(server.clock())) {
            server.accessTokens.remove(token)
            throw ApiError(401, "token_expired")
        }
        server.accounts[grant.accountId] ?: throw ApiError(401, "unauthorized")
    }

    /** The account, when its entitlements give paid access; a paid feature answers 403 otherwise. */
    fun paidAccount(): Account = account.also { if (!it.paid(server.now())) throw ApiError(403, "entitlement_required") }
}

private class Route(val method: String, val pattern: Regex, val handler: (Call) -> Reply)

class StubServer(val clock: () -> Instant = { Instant.now() }) {
    val accounts = linkedMapOf<String, Account>()
    internal val accessTokens = mutableMapOf<String, Grant>()
    internal val refreshTokens = mutableMapOf<String, Grant>()
    internal val codes = mutableMapOf<String, MailCode>()
    private val sent = mutableListOf<Mail>()
    private val routes = mutableListOf<Route>()
    private var http: HttpServer? = null
    internal val random = SecureRandom()

    /** The service stops giving out recommendations while this is set; no endpoint changes it. */
    var recommendationsSuspended = false

    val mails: List<Mail> get() = synchronized(this) { sent.toList() }
    val baseUrl: String get() = "http://127.0.0.1:${requireNotNull(http) { "Not started" }.address.port}/api/v1/"

    init {
        authRoutes()
        accountRoutes()
        notificationRoutes()
        referenceRoutes()
        syncRoutes()
        advisorStatusRoutes()
        weatherRoutes()
        adviceRoutes()
        libraryRoutes()
        offlineRoutes()
        importRoutes()
        billingRoutes()
    }

    /** Registers a handler for a method and a path (relative to api/v1/) that must match whole. */
    fun route(method: String, path: String, handler: (Call) -> Reply) {
        routes += Route(method, Regex(path), handler)
    }

    fun start(): StubServer = apply {
        http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/") { exchange ->
                try { synchronized(this@StubServer) { dispatch(exchange) } } finally { exchange.close() }
            }
            start()
        }
    }

    fun stop() {
        http?.stop(0)
        http = null
    }

    fun now(): Instant = clock()

    internal fun token(): String = ByteArray(32).also(random::nextBytes)
        .joinToString("") { "%02x".format(it) }

    internal fun mail(to: String, subject: String, body: String, code: String) {
        val mail = Mail(to, subject, body, code)
        sent += mail
        println("[mail] to=$to subject=$subject\n$body")
    }

    internal fun accountByEmail(email: String) = accounts.values.firstOrNull { it.email == email }

    private fun dispatch(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val reply = try {
            if (!path.startsWith("/api/v1/")) throw ApiError(404, "not_found")
            val relative = path.removePrefix("/api/v1/")
            val matching = routes.mapNotNull { route -> route.pattern.matchEntire(relative)?.let { route to it } }
            val (route, match) = matching.firstOrNull { it.first.method == exchange.requestMethod }
                ?: throw ApiError(if (matching.isEmpty()) 404 else 405, if (matching.isEmpty()) "not_found" else "method_not_allowed")
            route.handler(Call(this, exchange, match))
        } catch (e: ApiError) {
            Reply(e.status, JSONObject().put("error", JSONObject().put("code", e.code)))
        } catch (e: Exception) {
            // A fault of the stand-in itself answers 500, which the app retries.
            e.printStackTrace()
            Reply(500, JSONObject().put("error", JSONObject().put("code", "internal_error")))
        }
        if (reply.body == null) {
            exchange.sendResponseHeaders(reply.status, -1)
        } else if (reply.body is ByteArray) {
            exchange.responseHeaders.add("Content-Type", "application/octet-stream")
            exchange.sendResponseHeaders(reply.status, reply.body.size.toLong())
            exchange.responseBody.write(reply.body)
        } else {
            val bytes = reply.body.toString().toByteArray(Charsets.UTF_8)
            exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            exchange.sendResponseHeaders(reply.status, bytes.size.toLong())
            exchange.responseBody.write(bytes)
        }
    }
}

// One uniform UTC format, because the app sorts created_at as text.
private val utc = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZone(ZoneOffset.UTC)

fun iso(instant: Instant?): Any = instant?.let(utc::format) ?: JSONObject.NULL

fun isUuid(value: Any?): Boolean =
    value is String && runCatching { UUID.fromString(value).toString() == value.lowercase() }.getOrDefault(false)

fun JSONObject.requireString(name: String): String =
    (opt(name) as? String) ?: throw ApiError(400, "validation_failed")

fun jsonArray(items: List<Any>) = JSONArray().apply { items.forEach { put(it) } }

fun main() {
    val server = StubServer().start()
    println(server.baseUrl)
    Thread.currentThread().join()
}
