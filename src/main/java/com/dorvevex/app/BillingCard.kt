/*
 * Renders the subscription purchase and auto-renewal panel for the session owner and talks to the
 * billing endpoints through app.api. On entry and on each period toggle it loads the plan, then
 * the price preview, then the renewal snapshot. Payments and card setups are started here, and
 * their ids are written to SharedPreferences before the browser opens. checkPayment later reads
 * those ids, on resume or on tap, to poll the result. Every coroutine shares the busy flag, which
 * disables the buttons while one request runs, and the error text, which shows the last failure.
 */
package com.dorvevex.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
fun BillingCard(
    app: FishingApplication,
    session: Session,
    repo: JournalRepository
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    // Holds the pending payment and setup ids under keys suffixed with the owner, so each owner on
    // the device tracks its own pending operations.
    val preferences = remember { context.getSharedPreferences("billing-intents", Context.MODE_PRIVATE) }
    val owner = session.owner
    // Set from the plan's checkout_enabled. It gates the whole checkout section, and refreshPeriod
    // skips the quote while it is false.
    val enabled = remember { mutableStateOf(false) }
    val recurringAvailable = remember { mutableStateOf(false) }
    val accepted = remember { mutableStateOf(false) }
    val renewalConsent = remember { mutableStateOf(false) }
    val yearly = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    val status = remember { mutableStateOf("") }
    val error = remember { mutableStateOf("") }
    val preview = remember { mutableStateOf("") }
    // Starts at the same literal the code sends as the renewal consent version, and is then
    // replaced by the server's offer_version.
    val offerVersion = remember { mutableStateOf("2026-10-19") }
    // Stays null until the first renewal fetch succeeds, and no renewal section is drawn while it
    // is null.
    val renewal = remember { mutableStateOf<JSONObject?>(null) }
    // Derived from the toggle, so a period switch changes the key of both effects and the value
    // sent in requests.
    val period = if (yearly.value) "year" else "month"
    // Keyed on yearly as well, so a period switch reloads the plan and quote, and the old load is
    // cancelled if it is still running.
    LaunchedEffect(owner, yearly.value) {
        try {
            val plan = JSONObject(app.api.request(owner, "billing/plan"))
            enabled.value = plan.optBoolean("checkout_enabled")
            recurringAvailable.value = plan.optBoolean("recurring_available")
            offerVersion.value = plan.optString("offer_version", "2026-10-19")
            // Runs after enabled is set, because refreshPeriod returns early when checkout is
            // disabled. A failure in any step skips the steps after it.
            refreshPeriod(app, owner, period, preview, enabled)
            refreshRenewal(app, owner, renewal)
        } catch (validationError: Exception) {
            // Cancellation from a key change or from leaving the composition is rethrown, so it is
            // not shown as an error.
            if (validationError is CancellationException) throw validationError
            error.value = errorText(validationError)
        }
    }
    // Keyed on the period the observer reads (not on busy, which re-added it after every check and
    // polled a pending payment without end). A newly added observer on a resumed lifecycle gets
    // ON_RESUME at once. checkPayment returns early while busy or when no id is stored.
    DisposableEffect(lifecycleOwner, owner, period) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) checkPayment(preferences, owner, scope, busy, app, repo, status, period, preview, enabled, renewal, error)
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        BillingCardDisposable(lifecycleOwner, observer)
    }

    Text("Основной — 199 ₽/месяц или 1 990 ₽/год")
    Text("Одинаковые функции. Год оплачивается целиком, экономия 398 ₽. При регистрации — 15 пробных дней без карты.")
    Row {
        // A period switch clears both checkboxes, so consent given for one period never carries
        // over to the other.
        TextButton({ yearly.value = false; accepted.value = false; renewalConsent.value = false }, enabled = !busy.value) { Text(if (!yearly.value) "● Месяц" else "Месяц") }
        // Yearly can only be chosen when the server's offer version equals the literal the app
        // sends.
        TextButton({ yearly.value = true; accepted.value = false; renewalConsent.value = false }, enabled = !busy.value && offerVersion.value == "2026-10-19") { Text(if (yearly.value) "● Год" else "Год") }
    }
    if (enabled.value) {
        if (preview.value.isNotEmpty()) Text(preview.value)
        Row { Checkbox(accepted.value, onCheckedChange = { accepted.value = it }); Text("Принимаю публичную оферту") }
        TextButton({ context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://offer.example/legal/#offer"))) }) { Text("Открыть действующую оферту") }
        if (recurringAvailable.value) {
            Row {
                Checkbox(renewalConsent.value, onCheckedChange = { renewalConsent.value = it })
                Text(
                    "Добровольное автопродление: " +
                        (if (yearly.value) "1 990 ₽ ежегодно" else "199 ₽ ежемесячно") +
                        ". ЮKassa сохранит способ оплаты. Отключение в профиле."
                )
            }
        }
        if (!renewalConsent.value) Text("Один платёж за выбранный срок, без автоматических списаний.")
        // Needs a non-empty preview. refreshPeriod clears the preview before each load, so the
        // button stays disabled until a quote for the current period has arrived.
        Button(
            { scope.launch {
                busy.value = true
                error.value = ""
                try {
                    // Captured once, so the version in the request body matches the one read at
                    // tap time.
                    val revision = offerVersion.value
                    // Each tap gets a fresh operation id. This differs from card setup, which
                    // reuses its stored request on retry.
                    val operation = UUID.randomUUID().toString()
                    val response = JSONObject(
                        app.api.request(
                            owner,
                            "billing/payments",
                            JSONObject()
                                .put("operation_id", operation)
                                .put("offer_accepted", true)
                                .put("offer_version", revision)
                                .put("renewal_consent_version", if (renewalConsent.value) "2026-10-19" else JSONObject.NULL)
                                .put("billing_period", period)
                        )
                    )
                    // getString throws if the server sends no id. The catch below then shows the
                    // error, and nothing is stored.
                    val payment = response.getString("id")
                    // commit writes synchronously before the browser opens, so the id survives
                    // even if the app process dies while the user pays. The server's operation_id
                    // takes precedence over the local one.
                    preferences.edit()
                        .putString("payment-$owner", payment)
                        .putString("operation-$owner", response.optString("operation_id", operation))
                        .putString("conditions-$owner", response.optString("conditions_digest"))
                        .commit()
                    // The confirmation URL is opened as returned, and the status is then polled by
                    // checkPayment on the next resume.
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(response.getString("confirmation_url"))))
                } catch (paymentError: Exception) {
                    if (paymentError is CancellationException) throw paymentError
                    error.value = errorText(paymentError)
                } finally {
                    busy.value = false
                }
            } },
            enabled = accepted.value && !busy.value && preview.value.isNotEmpty()
        ) { Text(if (busy.value) "Обрабатываем…" else if (yearly.value) "Оплатить год — 1 990 ₽" else "Оплатить месяц — 199 ₽") }
    } else {
        Text("Оплата пока недоступна. Сохранённые данные доступны.")
    }
    renewal.value?.let { current ->
        Text(if (current.optBoolean("enabled")) "Автопродление включено" else "Автопродление выключено")
        if (current.optBoolean("enabled")) {
            // Integer division drops kopecks, for example amount_minor 19990 shows as 199.
            Text("Следующее списание: ${current.getInt("amount_minor") / 100} ₽ · ${localTime(current.optString("next_charge_at"))}")
            TextButton(
                {
                    scope.launch {
                        busy.value = true
                        error.value = ""
                        try {
                            // Sends the revision of the snapshot currently shown and keeps that
                            // snapshot's own billing_period, not the toggle's.
                            app.api.update(
                                owner,
                                "billing/renewal",
                                JSONObject()
                                    .put("operation_id", UUID.randomUUID().toString())
                                    .put("expected_revision", current.getInt("revision"))
                                    .put("enabled", false)
                                    .put("billing_period", current.getString("billing_period"))
                            )
                            // Reloads the whole snapshot, so the buttons below redraw from the
                            // server's new state.
                            refreshRenewal(app, owner, renewal)
                        } catch (validationError: Exception) {
                            if (validationError is CancellationException) throw validationError
                            error.value = errorText(validationError)
                        } finally {
                            busy.value = false
                        }
                    }
                },
                enabled = !busy.value
            ) { Text("Отключить автопродление") }
        }
        if (current.optBoolean("payment_processing")) Text("Платёж уже обрабатывается. Отключение остановит будущие списания, текущий платёж проверяется отдельно.")
        // Enabling or changing the period uses the toggle's period and requires the renewal
        // checkbox.
        if (current.optBoolean("payment_method_available") && recurringAvailable.value) {
            TextButton(
                {
                    scope.launch {
                        busy.value = true
                        error.value = ""
                        try {
                            app.api.update(
                                owner,
                                "billing/renewal",
                                JSONObject()
                                    .put("operation_id", UUID.randomUUID().toString())
                                    .put("expected_revision", current.getInt("revision"))
                                    .put("enabled", true)
                                    .put("billing_period", period)
                                    .put("renewal_consent_version", "2026-10-19")
                            )
                            refreshRenewal(app, owner, renewal)
                        } catch (validationError: Exception) {
                            if (validationError is CancellationException) throw validationError
                            error.value = errorText(validationError)
                        } finally {
                            busy.value = false
                        }
                    }
                },
                enabled = !busy.value && renewalConsent.value
            ) { Text("Подтвердить продление: ${if (yearly.value) "год" else "месяц"}") }
            Text("Для включения или изменения периода отметьте добровольное автопродление выше и подтвердите здесь. Новый срок начнётся после оплаченного периода.")
        }
        if (current.optBoolean("setup_available")) {
            Text("Можно привязать или заменить карту без покупки периода. Отметьте добровольное автопродление выше; списание начнётся после уже оплаченного срока.")
            TextButton(
                {
                    scope.launch {
                        busy.value = true
                        error.value = ""
                        try {
                            // A retry reuses the stored request, including its operation_id. The
                            // stored intent is removed by checkPayment once a terminal status
                            // arrives, or below when the server refuses the request.
                            val pendingOperation = preferences.getString("setup-intent-$owner", null)
                            val setupRequest = if (pendingOperation != null) {
                                JSONObject(pendingOperation)
                            } else {
                                JSONObject()
                                    .put("operation_id", UUID.randomUUID().toString())
                                    .put("expected_revision", current.getInt("revision"))
                                    .put("billing_period", period)
                                    .put("renewal_consent_version", "2026-10-19")
                                    .put("accept_renewal", true)
                            }
                            // A saved intent for the other period throws here. The error is not an
                            // ApiFailure, so the intent is kept until the user switches back or
                            // checkPayment clears it.
                            require(setupRequest.getString("billing_period") == period) { "Сначала проверьте предыдущую привязку." }
                            // Saved before the network call, so a request that may have reached
                            // the server can be repeated with the same id.
                            preferences.edit().putString("setup-intent-$owner", setupRequest.toString()).commit()
                            val response = JSONObject(app.api.request(owner, "billing/payment-method/setup", setupRequest))
                            // Once stored, this setup id takes precedence over any payment id in
                            // checkPayment.
                            preferences.edit().putString("setup-$owner", response.getString("id")).commit()
                            if (!response.isNull("confirmation_url")) {
                                val confirmation = Uri.parse(response.getString("confirmation_url"))
                                // Only open the payment provider's own HTTPS pages
                                require(confirmation.scheme == "https" && confirmation.host in setOf("yoomoney.ru", "yookassa.ru") && confirmation.userInfo == null && confirmation.port in setOf(-1, 443))
                                context.startActivity(Intent(Intent.ACTION_VIEW, confirmation))
                            } else {
                                // An empty confirmation_url means no redirect is needed, so the
                                // snapshot is reloaded right away.
                                status.value = "Привязка проверяется сервером, оплаченный срок не меняется."
                                refreshRenewal(app, owner, renewal)
                            }
                        } catch (validationError: Exception) {
                            if (validationError is CancellationException) throw validationError
                            // A refused request (such as a stale revision) created no setup: a new
                            // tap builds a new one.
                            if (validationError is ApiFailure && validationError.status in 400..499) preferences.edit().remove("setup-intent-$owner").commit()
                            error.value = errorText(validationError)
                        } finally {
                            busy.value = false
                        }
                    }
                },
                enabled = !busy.value && renewalConsent.value
            ) { Text("Привязать/заменить карту") }
        }
        Text("Отключение сохраняет оплаченные дни. Для возврата обратитесь в поддержку.")
    }
    if (status.value.isNotEmpty()) Text(status.value)
    if (error.value.isNotEmpty()) Text(error.value)
    // Manual counterpart to the resume observer, using the same stored ids and early returns.
    TextButton(
        { checkPayment(preferences, owner, scope, busy, app, repo, status, period, preview, enabled, renewal, error) },
        enabled = !busy.value
    ) { Text("Проверить статус оплаты") }
}

private suspend fun refreshPeriod(
    app: FishingApplication,
    owner: String,
    period: String,
    preview: androidx.compose.runtime.MutableState<String>,
    enabled: androidx.compose.runtime.MutableState<Boolean>
) {
    // Cleared first, so the pay button stays disabled while a quote loads or after a failed load.
    preview.value = ""
    if (!enabled.value) return
    // The period goes into the query string, and the quote fields are read with getters that throw
    // when absent, so the caller's catch reports them.
    val quote = JSONObject(app.api.request(owner, "billing/preview?billing_period=$period"))
    val formatter = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm")
    // Parses an ISO timestamp with an offset and shows it in the device zone, for example
    // 2025-01-01T00:00+00:00 shows as 01.01.2025 03:00 in a UTC+3 zone.
    fun date(field: String): String = OffsetDateTime.parse(quote.getString(field))
        .atZoneSameInstant(ZoneId.systemDefault())
        .format(formatter)
    // Integer division of amount_minor, for example 199000 gives 1990.
    preview.value =
        "К оплате ${quote.getInt("amount_minor") / 100} ₽ одним платежом. " +
        "Срок с ${date("access_start")} по ${date("access_end")}. " +
        "Оставшиеся дни сохраняются."
}

private suspend fun refreshRenewal(
    app: FishingApplication,
    owner: String,
    renewal: androidx.compose.runtime.MutableState<JSONObject?>
) {
    // Replaces the snapshot instead of merging, so fields the server drops also disappear from the
    // panel.
    renewal.value = JSONObject(app.api.request(owner, "billing/renewal"))
}

private fun checkPayment(
    preferences: android.content.SharedPreferences,
    owner: String,
    scope: kotlinx.coroutines.CoroutineScope,
    busy: androidx.compose.runtime.MutableState<Boolean>,
    app: FishingApplication,
    repo: JournalRepository,
    status: androidx.compose.runtime.MutableState<String>,
    period: String,
    preview: androidx.compose.runtime.MutableState<String>,
    enabled: androidx.compose.runtime.MutableState<Boolean>,
    renewal: androidx.compose.runtime.MutableState<JSONObject?>,
    error: androidx.compose.runtime.MutableState<String>
) {
    // When both ids are stored, for example setup s1 and payment p1, s1 is checked and p1 waits
    // until the setup reaches a terminal status.
    val pendingSetup = preferences.getString("setup-$owner", null)
    val payment = pendingSetup ?: preferences.getString("payment-$owner", null) ?: return
    // Checked after the id lookup, so with nothing stored the call returns before it even looks at
    // busy.
    if (busy.value) return
    scope.launch {
        busy.value = true
        try {
            val path = if (pendingSetup != null) "billing/payment-method/setups/$payment" else "billing/payments/$payment"
            val response = JSONObject(checkPayment(app, owner, path))
            // Any status not listed, such as a pending one, shows the "still checking" text and
            // keeps the stored ids for the next poll.
            status.value = when (response.getString("status")) {
                "succeeded" -> "Оплачено. Доступ обновлён."
                "active" -> "Способ оплаты подтверждён. Состояние автопродления показано ниже."
                "inactive" -> "Привязка не завершена. Автопродление не включено."
                "canceled" -> "Платёж отменён."
                "refunded" -> "Платёж возвращён."
                else -> "Платёж проверяется. Не оплачивайте повторно до результата."
            }
            // Only these five statuses clear the stored keys. The setup branch also drops the
            // saved intent, so the next setup tap builds a new request.
            if (response.getString("status") in setOf("succeeded", "canceled", "refunded", "active", "inactive")) {
                if (pendingSetup != null) {
                    preferences.edit()
                        .remove("setup-$owner")
                        .remove("setup-intent-$owner")
                        .commit()
                } else {
                    preferences.edit()
                        .remove("operation-$owner")
                        .remove("conditions-$owner")
                        .remove("payment-$owner")
                        .commit()
                }
                // Passes a fetcher bound to this owner, then refreshes the quote and the renewal
                // snapshot, since access dates and renewal state may have changed.
                repo.refreshCaches { path -> app.api.request(owner, path) }
                refreshPeriod(app, owner, period, preview, enabled)
                refreshRenewal(app, owner, renewal)
            }
        } catch (validationError: Exception) {
            if (validationError is CancellationException) throw validationError
            error.value = errorText(validationError)
        } finally {
            busy.value = false
        }
    }
}
