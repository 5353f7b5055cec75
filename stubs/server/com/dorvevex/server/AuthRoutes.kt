// Part of the stand-in for the app's backend (stubs/server): registration, email codes, tokens.
package com.dorvevex.server

import java.time.Duration
import java.util.UUID
import org.json.JSONObject

private val accessLife = Duration.ofMinutes(15)
private val refreshLife = Duration.ofDays(30)
private val verifyLife = Duration.ofHours(24)
private val resetLife = Duration.ofMinutes(30)

// The app's registration form asks for a password "от 12 символов".
private const val MIN_PASSWORD = 12

private fun email(body: JSONObject): String = body.optString("email").trim().lowercase()
    .takeIf { it.length <= 254 && Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(it) }
    ?: throw ApiError(400, "invalid_email")

private fun password(body: JSONObject): String = body.requireString("password")
    .takeIf { it.length in MIN_PASSWORD..128 } ?: throw ApiError(400, "password_too_short")

internal fun StubServer.revokeTokens(accountId: String) {
    accessTokens.values.removeIf { it.accountId == accountId }
    refreshTokens.values.removeIf { it.accountId == accountId }
}

private fun StubServer.issueTokens(accountId: String): JSONObject {
    val access = token()
    val refresh = token()
    accessTokens[access] = Grant(accountId, now() + accessLife)
    refreshTokens[refresh] = Grant(accountId, now() + refreshLife)
    return JSONObject().put("access_token", access).put("refresh_token", refresh)
        .put("token_type", "Bearer").put("expires_in", accessLife.seconds)
}

private fun StubServer.sendCode(account: Account, purpose: String) {
    codes.values.removeIf { it.accountId == account.id && it.purpose == purpose }
    var code: String
    do code = "%06d".format(random.nextInt(1_000_000)) while (code in codes)
    val verify = purpose == "verify"
    codes[code] = MailCode(account.id, purpose, now() + if (verify) verifyLife else resetLife)
    if (verify) {
        mail(account.email, "Подтвердите email", "Код подтверждения: $code. Введите его в поле кода при первом входе.", code)
    } else {
        mail(account.email, "Сброс пароля", "Код для сброса пароля: $code. Он действует 30 минут.", code)
    }
}

/**
 * Takes a mailed code (a reset code once); an unknown, expired or foreign-purpose code is a
 * validation error. A confirmation code stays valid until it expires: the app sends it again with
 * each sign-in attempt until one succeeds, and confirming twice changes nothing.
 */
private fun StubServer.useCode(body: JSONObject, purpose: String): Account {
    val token = body.requireString("token").trim()
    val code = codes[token]?.takeIf { it.purpose == purpose && it.expiresAt.isAfter(now()) }
        ?: throw ApiError(400, "invalid_token")
    if (purpose != "verify") codes.remove(token)
    return accounts[code.accountId] ?: throw ApiError(400, "invalid_token")
}

internal fun StubServer.authRoutes() {
    route("POST", "auth/register-with-terms") { call ->
        val body = call.body
        if (body.opt("accept_terms") != true || body.optString("terms_version").isBlank()) {
            throw ApiError(400, "terms_not_accepted")
        }
        val email = email(body)
        val password = password(body)
        val nickname = body.optString("nickname").trim().takeIf { it.length in 1..64 }
            ?: throw ApiError(400, "validation_failed")
        if (accountByEmail(email) != null) throw ApiError(409, "email_taken")
        val account = Account(UUID.randomUUID().toString(), email, nickname, password, now())
        accounts[account.id] = account
        account.notify("Добро пожаловать в «Код Водоёма»", "$nickname, ваш журнал готов. Места и уловы приватны по умолчанию.", now())
        sendCode(account, "verify")
        ok(JSONObject().put("email", email).put("email_verified", false), 201)
    }
    route("POST", "auth/verify-email") { call ->
        val account = useCode(call.body, "verify")
        if (!account.emailVerified) {
            account.emailVerified = true
            account.notify("Email подтверждён", "Адрес ${account.email} подтверждён. Можно входить.", now())
        }
        ok(JSONObject().put("email_verified", true))
    }
    route("POST", "auth/login") { call ->
        val email = call.body.optString("email").trim().lowercase()
        val account = accountByEmail(email)
        if (account == null || !account.checkPassword(call.body.optString("password"))) {
            throw ApiError(401, "invalid_credentials")
        }
        if (!account.emailVerified) throw ApiError(403, "email_verification_required")
        ok(issueTokens(account.id))
    }
    route("POST", "auth/refresh") { call ->
        // Rotation: the presented refresh token is spent whether or not it is still valid.
        val grant = refreshTokens.remove(call.body.requireString("token"))
            ?.takeIf { it.expiresAt.isAfter(now()) && it.accountId in accounts }
            ?: throw ApiError(401, "invalid_refresh_token")
        ok(issueTokens(grant.accountId))
    }
    route("POST", "auth/logout") { call ->
        refreshTokens.remove(call.body.optString("token"))
        noContent
    }
    route("POST", "auth/forgot-password") { call ->
        // Always the same answer, so the form does not tell whether an account exists.
        runCatching { email(call.body) }.getOrNull()?.let(::accountByEmail)?.let { sendCode(it, "reset") }
        noContent
    }
    route("POST", "auth/reset-password") { call ->
        val password = password(call.body)
        val account = useCode(call.body, "reset")
        account.setPassword(password)
        // The code arrived by mail, which proves the address as well.
        account.emailVerified = true
        revokeTokens(account.id)
        account.notify("Пароль изменён", "Пароль аккаунта изменён. Все сеансы завершены, войдите снова.", now())
        noContent
    }
}
