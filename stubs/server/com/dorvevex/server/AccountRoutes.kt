// Part of the stand-in for the app's backend (stubs/server): profile, devices, entitlements, export, consent, deletion.
package com.dorvevex.server

import java.util.UUID
import org.json.JSONObject

internal fun StubServer.accountRoutes() {
    route("GET", "me") { call -> ok(call.account.profile()) }
    route("DELETE", "me") { call ->
        val account = call.account
        if (call.body.optString("confirmation") != "DELETE MY ACCOUNT") throw ApiError(400, "confirmation_required")
        // This 401 code is the one the app shows as a wrong password instead of refreshing tokens.
        if (!account.checkPassword(call.body.optString("password"))) throw ApiError(401, "password_incorrect")
        accounts.remove(account.id)
        revokeTokens(account.id)
        codes.values.removeIf { it.accountId == account.id }
        noContent
    }
    route("POST", "devices") { call ->
        val account = call.account
        val key = call.body.optString("device_key").trim().takeIf { it.length in 1..200 }
            ?: throw ApiError(400, "validation_failed")
        val known = account.devices.firstOrNull { it.key == key }
        val device = known ?: Device(UUID.randomUUID().toString(), key, "", "", now()).also {
            account.devices += it
            // The first device is the registration itself, not a sign-in to warn about.
            if (account.devices.size > 1) {
                account.notify("Вход с нового устройства", "В аккаунт вошли с нового устройства. Если это были не вы, смените пароль.", now())
            }
        }
        device.platform = call.body.optString("platform", device.platform)
        device.appVersion = call.body.optString("app_version", device.appVersion)
        ok(device.json(), if (known == null) 201 else 200)
    }
    route("GET", "me/entitlements") { call ->
        // No trial and no purchase: an account is paid only if a test set paidUntil.
        val until = call.account.paidUntil
        val state = when {
            until == null -> "none"
            until.isAfter(now()) -> "active"
            else -> "expired"
        }
        ok(JSONObject().put("subscription_state", state).put("trial_active", false)
            .put("trial_ends_at", JSONObject.NULL).put("subscription_ends_at", iso(until))
            .put("subscription_is_perpetual", false)
            .put("capabilities", JSONObject().put("external_ai_plan", state == "active")))
    }
    route("GET", "me/export") { call ->
        val account = call.account
        val live = account.records.values.filter { it.payload != null }
        ok(JSONObject().put("exported_at", iso(now())).put("account", account.profile())
            .put("devices", jsonArray(account.devices.map { it.json() }))
            .put("catches", jsonArray(live.filter { it.entity == "catch" }.mapNotNull { it.payload }))
            .put("waypoints", jsonArray(live.filter { it.entity == "waypoint" }.mapNotNull { it.payload }))
            .put("external_ai", account.externalAi)
            .put("notifications", jsonArray(account.notices.map { it.json() })))
    }
    route("GET", "me/external-ai") { call -> ok(call.account.externalAi) }
    route("POST", "me/external-ai") { call ->
        val account = call.account
        val body = call.body
        val operation = body.optString("operation_id")
        val allowed = body.opt("allowed") as? Boolean
        val version = body.optString("document_version")
        if (!isUuid(operation) || allowed == null || (allowed && version.isBlank())) throw ApiError(400, "validation_failed")
        // A repeated operation changes nothing and answers the current state.
        if (account.consentOperations.add(operation)) {
            account.externalAi = JSONObject().put("allowed", allowed)
                .put("document_version", version.ifBlank { JSONObject.NULL }).put("updated_at", iso(now()))
        }
        ok(account.externalAi)
    }
}
