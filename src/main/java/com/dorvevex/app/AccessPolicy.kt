/*
 * Decides from stored subscription JSON whether paid features are open. A blocked state always
 * denies, and any parse or date error gives false.
 */
package com.dorvevex.app

import java.time.Instant

import org.json.JSONObject

fun paidAccess(raw: String?, now: Instant = Instant.now()): Boolean = runCatching {
    val state = JSONObject(raw ?: return false)
    if (state.optString("subscription_state") == "blocked") return false
    val trial = state.optBoolean("trial_active")
    if (!trial && state.optString("subscription_state") != "active") return false
    val key = if (trial) "trial_ends_at" else "subscription_ends_at"
    val perpetual =
        if (state.has("subscription_is_perpetual"))
            state.optBoolean("subscription_is_perpetual")
        else
            state.optJSONObject("capabilities")?.optBoolean("external_ai_plan") ?: false
    // An absent or null end date grants access only to a perpetual non-trial plan. For example,
    // active with subscription_ends_at null and perpetual true gives true.
    if (!state.isNull(key)) Instant.parse(state.getString(key)).isAfter(now) else !trial && perpetual
}.getOrDefault(false)
