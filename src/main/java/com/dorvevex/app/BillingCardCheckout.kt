/*
 * Starts a paid checkout for one owner and drives Compose state while it runs. An operation id and
 * the checkout conditions are kept in SharedPreferences, and a checkout with different conditions
 * is refused while an earlier one is recorded. The order is posted, the returned payment id is
 * saved, and then the confirmation page opens in a browser or a status message is set. `busy`
 * stays raised for the whole call and is lowered in finally, and failures are shown through
 * `error`.
 */
package com.dorvevex.app

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri

import androidx.compose.runtime.MutableState

import java.util.UUID
import java.util.concurrent.CancellationException

import org.json.JSONObject

internal suspend fun startCheckout(
    period: String,
    preferences: SharedPreferences,
    owner: String,
    app: FishingApplication,
    context: Context,
    busy: MutableState<Boolean>,
    error: MutableState<String>,
    autoRenew: MutableState<Boolean>,
    version: MutableState<String>,
    status: MutableState<String>
) {
    busy.value = true
    error.value = ""
    try {
        // For example, period "month", auto-renew on and version "3" give "month:true:3".
        val conditions = "$period:${autoRenew.value}:${version.value}"
        var operation = preferences.getString("operation-$owner", null)
        // A stored operation whose saved conditions differ blocks any change of period, renewal or
        // version while that record exists.
        if (operation != null && preferences.getString("conditions-$owner", null) != conditions) {
            throw IllegalArgumentException("Сначала проверьте предыдущую оплату; её условия уже зафиксированы.")
        }
        // commit() writes synchronously, so the new id is stored before the network call, and a
        // retry reuses the same operation id.
        if (operation == null) {
            operation = UUID.randomUUID().toString()
            preferences.edit().putString("operation-$owner", operation)
                .putString("conditions-$owner", conditions).commit()
        }
        val payload = JSONObject().put("operation_id", operation).put("plan_code", "standard")
            .put("offer_version", version.value).put("accept_offer", true)
            .put("billing_period", period).put("auto_renew", autoRenew.value)
        if (autoRenew.value) {
            payload.put("renewal_consent_version", "2026-10-19")
        }
        val response = app.api.request(owner, "billing/checkout", payload)
        val payment = JSONObject(response)
        // getString throws if "id" is missing, and that exception goes to the generic error text.
        preferences.edit().putString("payment-$owner", payment.getString("id")).commit()
        if (!payment.isNull("confirmation_url")) {
            val uri = Uri.parse(payment.getString("confirmation_url"))
            // The link opens only when it uses https, has one of the two listed hosts, has no user
            // info and uses the default port or 443; otherwise require throws
            // IllegalArgumentException, which the catch below shows by its message.
            require(
                uri.scheme == "https" && uri.host in listOf("yoomoney.ru", "yookassa.ru") &&
                    uri.userInfo == null && uri.port in listOf(-1, 443)
            )
            context.startActivity(Intent(Intent.ACTION_VIEW, uri))
        } else {
            status.value = "Платёж обработан. Проверьте состояние доступа."
        }
    } catch (failure: Exception) {
        // Coroutine cancellation is rethrown, so the caller's scope cancels normally instead of
        // showing an error.
        if (failure is CancellationException) throw failure
        error.value =
            if (failure is IllegalArgumentException) failure.message ?: "Проверьте предыдущую оплату"
            else errorText(failure)
    } finally { busy.value = false }
}
