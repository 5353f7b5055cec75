/*
 * Wraps the HTTP API: it sends requests with bearer tokens, turns failures into ApiFailure and
 * user messages, and keeps the stored session current. Login, authenticated calls and logout run
 * under one mutex, so a refresh after a 401 is stored before the next call reads the session.
 * authenticated looks up the owner's session, refreshes once on an expired token and retries.
 * publicRequest and offlineResource take no lock, which lets login and authenticated call
 * publicRequest while holding the non-reentrant Mutex.
 */
package com.dorvevex.app

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import retrofit2.Retrofit

internal val Context.sessionData by preferencesDataStore("session")

/**
 * Order matters: specific codes are checked before status ranges, so a 403 with
 * entitlement_required gets its own message. An ApiFailure with an unlisted status, such as an
 * unfollowed 3xx, reaches the final message.
 */
internal fun errorText(error: Throwable): String = when {
    error is ApiFailure && error.code == "recommendations_suspended" ->
        RECOMMENDATIONS_SUSPENDED_MESSAGE
    error is LocalVersionConflict ->
        "Запись обновилась на сервере. Вернитесь в журнал и откройте актуальную версию перед правкой."
    error is ApiFailure && error.code == "email_verification_required" ->
        "Подтвердите email по ссылке из письма."
    error is ApiFailure && error.status == 401 ->
        "Войдите снова. Локальные уловы сохранены."
    error is ApiFailure && error.code == "free_limit_exceeded" ->
        "Достигнут лимит бесплатного тарифа: 20 точек или 1 маршрут до 20 целей. Ваши данные сохранены."
    error is ApiFailure && error.code == "entitlement_required" ->
        "Эта возможность доступна в пробном периоде или по подписке."
    error is ApiFailure && error.status == 403 -> "Доступ ограничен сервером."
    error is ApiFailure && error.status == 429 -> "Слишком много запросов. Повторите позже."
    error is ApiFailure && error.status == 409 ->
        "Данные обновились. Обновите совет и повторите действие."
    error is ApiFailure && error.status >= 500 -> "Не удалось обработать запрос. Повторите ещё раз."
    error is ApiFailure && error.status in 400..499 ->
        "Проверьте данные. Действие не принято сервером."
    error is IllegalArgumentException -> "Проверьте поля формы и диапазоны значений."
    else -> "Нет связи с сервером. Локальные уловы сохранены; повторите позже."
}

class ApiClient(private val sessions: SessionStorage, baseUrl: String = "https://api.service.example/api/v1/") {
    /**
     * Prevents two requests from refreshing with the same refresh token at the same time.
     */
    private val lock = Mutex()
    /**
     * Retries and redirects are off, so a redirect reply fails as an ApiFailure carrying its 3xx
     * status.
     */
    private val http = Retrofit.Builder()
        .baseUrl(baseUrl)
        .client(OkHttpClient.Builder()
            .callTimeout(70, TimeUnit.SECONDS)
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .retryOnConnectionFailure(false)
            .followRedirects(false)
            .followSslRedirects(false)
            .build())
        .build()
        .create(HttpApi::class.java)

    private suspend fun send(
        path: String,
        body: RequestBody?,
        access: String? = null,
        delete: Boolean = false,
        put: Boolean = false
    ): String {
        val authorization = access?.let { "Bearer $it" }
        // The verb is chosen by flags. put requires a body, and delete sends one only if given.
        // Otherwise no body means GET and a body means POST.
        val response = when {
            put -> http.put(path, authorization, requireNotNull(body))
            delete && body != null -> http.deleteWithBody(path, authorization, body)
            delete -> http.delete(path, authorization)
            body == null -> http.get(path, authorization)
            else -> http.post(path, authorization, body)
        }
        if (!response.isSuccessful) {
            // Error bodies shaped as {"error":{"code":...}} supply the code; anything else becomes
            // service_unavailable.
            val code = response.errorBody()?.use {
                runCatching { JSONObject(it.string()).getJSONObject("error").getString("code") }.getOrNull()
            }
            throw ApiFailure(response.code(), code ?: "service_unavailable")
        }
        // A deletion counts only with 204; any other success status becomes
        // deletion_not_confirmed.
        if (delete && response.code() != 204) {
            response.body()?.close()
            throw ApiFailure(502, "deletion_not_confirmed")
        }
        // An empty body returns {} so callers can still parse a JSONObject.
        return response.body()?.use { it.string() } ?: "{}"
    }

    private fun json(value: JSONObject): RequestBody = value.toString()
        .toRequestBody("application/json".toMediaType())

    suspend fun publicRequest(path: String, body: JSONObject): JSONObject =
        JSONObject(send(path, json(body)))

    /**
     * Makes three calls in order: login for tokens, me for id and nickname, then device
     * registration. The session is stored only after all three succeed.
     */
    suspend fun login(email: String, password: String, installation: String): Session = lock.withLock {
        val login = publicRequest("auth/login", JSONObject().put("email", email).put("password", password))
        val access = login.getString("access_token")
        val me = JSONObject(send("me", null, access))
        val device = JSONObject(send("devices", JSONObject()
            .put("device_key", installation)
            .put("platform", "android")
            .put("app_version", BuildConfig.VERSION_NAME).let(::json), access))
        Session(me.getString("id"), me.getString("nickname"), device.getString("id"),
            access, login.getString("refresh_token")).also { sessions.write(it) }
    }

    suspend fun request(owner: String, path: String, body: JSONObject? = null): String =
        authenticated(owner, path, body?.let(::json))

    suspend fun update(owner: String, path: String, body: JSONObject): String =
        authenticated(owner, path, body.let(::json), put = true)

    suspend fun offlineResource(owner: String, path: String): ByteArray = withContext(Dispatchers.IO) {
        // Allows only 36-character hex-or-hyphen job ids and one- to four-digit resource numbers;
        // anything else throws IllegalArgumentException.
        require(path.matches(Regex("""navigation/offline/jobs/[0-9a-f-]{36}/resources/[0-9]{1,4}""")))
        // There is no token refresh here, so an expired token surfaces as ApiFailure(401,
        // offline_unavailable).
        val session = sessions.read()?.takeIf { it.owner == owner && it.access.isNotBlank() }
            ?: throw ApiFailure(401, "login_required")
        val response = http.get(path, "Bearer ${session.access}")
        if (!response.isSuccessful) {
            response.errorBody()?.close()
            throw ApiFailure(response.code(), "offline_unavailable")
        }
        response.body()?.use { bounded ->
            require(bounded.contentLength() <= 4L * 1024 * 1024)
            bounded.bytes().also { require(it.size <= 4 * 1024 * 1024) }
        } ?: throw IllegalStateException("Empty map resource")
    }

    suspend fun deleteResource(owner: String, path: String): String =
        authenticated(owner, path, null, delete = true)

    /**
     * The body is non-null and no flag is set, so send posts the raw bytes.
     */
    suspend fun upload(owner: String, path: String, bytes: ByteArray): String =
        authenticated(owner, path, bytes.toRequestBody("application/octet-stream".toMediaType()))

    suspend fun deleteAccount(owner: String, password: String, onConfirmed: suspend () -> Unit) {
        // onConfirmed runs only after the server answers 204; the session is then cleared.
        authenticated(owner, "me", JSONObject()
            .put("password", password)
            .put("confirmation", "DELETE MY ACCOUNT")
            .let(::json), delete = true, onConfirmed = onConfirmed)
    }

    private suspend fun authenticated(
        owner: String,
        path: String,
        body: RequestBody?,
        delete: Boolean = false,
        onConfirmed: (suspend () -> Unit)? = null,
        put: Boolean = false
    ): String = lock.withLock {
        // A session blanked by a failed refresh also ends here with login_required.
        val current = sessions.read()?.takeIf { it.owner == owner && it.access.isNotEmpty() }
            ?: throw ApiFailure(401, "login_required")
        try {
            send(path, body, current.access, delete, put)
        } catch (error: ApiFailure) {
            // password_incorrect is excluded, so a wrong password in deleteAccount is rethrown
            // without a refresh.
            if (error.status != 401 || error.code == "password_incorrect") {
                throw error
            }
            // Expired access token: drop the stored tokens, refresh them and retry once. The
            // clearing, refresh and store finish even if the caller is cancelled meanwhile (a
            // screen keyed on the access token restarts when it is cleared), so the rotated
            // tokens are not lost.
            val renewed = withContext(NonCancellable) {
                // The tokens are blanked first, so if the refresh then throws, no stale access
                // token remains stored.
                sessions.write(current.copy(access = "", refresh = ""))
                val refreshed = publicRequest("auth/refresh", JSONObject().put("token", current.refresh))
                current.copy(
                    access = refreshed.getString("access_token"),
                    refresh = refreshed.getString("refresh_token")
                ).also { sessions.write(it) }
            }
            // Retried once only; a second failure propagates.
            send(path, body, renewed.access, delete, put)
        }.also {
            // Runs only when send returned normally on either attempt. The session is cleared only
            // if it still belongs to the same owner.
            onConfirmed?.let {
                withContext(NonCancellable) {
                    it()
                    if (sessions.read()?.owner == owner) {
                        sessions.write(null)
                    }
                }
            }
        }
    }

    suspend fun logout() {
        lock.withLock {
            val current = sessions.read()
            // NonCancellable: the cleared session closes the screen that started the logout, which
            // cancels its scope (even before the write returns), and the server must still hear of it.
            withContext(NonCancellable) {
                // The local session is cleared before the server call, so the user is signed out
                // even if the request fails.
                sessions.write(null)
                current?.takeIf { it.refresh.isNotEmpty() }?.let {
                    try {
                        // ApiFailure extends IOException, so server error replies are ignored here
                        // as well.
                        publicRequest("auth/logout", JSONObject().put("token", it.refresh))
                    } catch (ignored: IOException) {
                    }
                }
            }
        }
    }
}
