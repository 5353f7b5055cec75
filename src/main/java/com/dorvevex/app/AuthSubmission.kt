/*
 * Runs one auth request, chosen by the mode text: sign-in, registration, or password recovery. The
 * results go back into the caller's MutableState holders. The notice holds messages, the password
 * and token are cleared on success, and busy is set false in every outcome.
 */
package com.dorvevex.app

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import org.json.JSONObject

internal suspend fun submitAuth(app: FishingApplication, onDone: (() -> Unit)?, mode: MutableState<String>, token: MutableState<String>, email: MutableState<String>, password: MutableState<String>, nickname: MutableState<String>, acceptedTerms: MutableState<Boolean>, notice: MutableState<String>, busy: MutableState<Boolean>) {
    try {
        // "Вход" first verifies the email token if one is present, then logs in, schedules for the
        // session owner, clears the secrets and calls onDone. "Регистрация" registers and sets a
        // notice. Any other mode falls to recovery: a blank token requests a reset email, and a
        // non-blank token resets the password with it.
        when (mode.value) {
            "Вход" -> { if (token.value.isNotBlank()) app.api.publicRequest("auth/verify-email", JSONObject().put("token", token.value)); val session = app.api.login(email.value.trim(), password.value, app.sessions.installation()); app.schedule(session.owner); password.value = ""; token.value = ""; onDone?.invoke() }
            "Регистрация" -> { app.api.publicRequest("auth/register-with-terms", JSONObject().put("email", email.value.trim()).put("password", password.value).put("nickname", nickname.value.trim()).put("accept_terms", acceptedTerms.value).put("terms_version", "2026-10-19")); notice.value = "Проверьте почту и подтвердите email. Затем войдите."; password.value = "" }
            else -> { if (token.value.isBlank()) app.api.publicRequest("auth/forgot-password", JSONObject().put("email", email.value.trim())) else app.api.publicRequest("auth/reset-password", JSONObject().put("token", token.value).put("password", password.value)); notice.value = if (token.value.isBlank()) "Если аккаунт существует, письмо отправлено." else "Пароль обновлён. Войдите снова."; password.value = ""; token.value = "" }
        }
    } catch (e: Exception) {
        // Rethrowing lets coroutine cancellation propagate instead of being shown as an error.
        if (e is CancellationException) throw e
        // Fields are cleared only after a request returns, so on failure the user's input stays.
        notice.value = errorText(e)
    } finally {
        // Runs on success, failure and cancellation alike.
        busy.value = false
    }
}
