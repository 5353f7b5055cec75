// Part of the stand-in for the app's backend (stubs/server): billing that answers unpaid (payments stay pending, card setups never complete).
package com.dorvevex.server

import java.time.Instant
import java.time.ZoneOffset
import java.util.UUID
import org.json.JSONObject

const val OFFER_VERSION = "2026-10-19"

// Kopecks, the prices the billing card shows.
private val prices = mapOf("month" to 19_900, "year" to 199_000)

/** A payment or card setup created by an operation; nothing here ever confirms it. */
class Payment(val id: String, val operation: String, val terms: String, val period: String, val createdAt: Instant) {
    // Only a test sets a final status, to follow the app past the confirmation.
    var status = "pending"
}

class Billing {
    val payments = linkedMapOf<String, Payment>()
    val setups = linkedMapOf<String, Payment>()
    val renewalOperations = mutableSetOf<String>()
    var renewalEnabled = false
    var renewalPeriod = "month"
    var revision = 1

    // The host is the one the app opens; a test may point it at another to check the app's rule.
    var confirmationPage = "https://yookassa.ru/checkout/stand-in/"
}

private fun period(value: Any?) = (value as? String)?.takeIf { it in prices } ?: throw ApiError(400, "validation_failed")

private fun Billing.pending() = payments.values.any { it.status == "pending" }

private fun Payment.json() = JSONObject().put("id", id).put("status", status).put("billing_period", period)
    .put("amount_minor", prices.getValue(period)).put("created_at", iso(createdAt))

// No confirmation page exists for a stand-in payment; the app only opens this host.
private fun Account.confirmation(id: String) = billing.confirmationPage + id

private fun renewal(account: Account) = account.billing.run {
    JSONObject().put("enabled", renewalEnabled).put("billing_period", renewalPeriod)
        .put("amount_minor", prices.getValue(renewalPeriod))
        .put("next_charge_at", if (renewalEnabled) iso(account.paidUntil) else JSONObject.NULL)
        .put("revision", revision).put("payment_processing", pending())
        // A card setup never completes here, so no payment method is ever on file.
        .put("payment_method_available", false).put("setup_available", true)
}

/** Creates a payment once per operation; the same operation with other terms is refused. */
private fun StubServer.payment(account: Account, operation: Any?, terms: String, period: String): Payment {
    if (!isUuid(operation)) throw ApiError(400, "validation_failed")
    account.billing.payments.values.firstOrNull { it.operation == operation }?.let {
        if (it.terms != terms) throw ApiError(409, "operation_conflict")
        return it
    }
    return Payment(UUID.randomUUID().toString(), operation as String, terms, period, now()).also { account.billing.payments[it.id] = it }
}

internal fun StubServer.billingRoutes() {
    route("GET", "billing/plan") { call ->
        call.account
        ok(JSONObject().put("checkout_enabled", true).put("recurring_available", true).put("offer_version", OFFER_VERSION))
    }
    route("GET", "billing/preview") { call ->
        val account = call.account
        val period = period(call.query("billing_period"))
        // A new term starts when the paid one ends, so the remaining days are kept.
        val start = maxOf(now(), account.paidUntil ?: now()).atOffset(ZoneOffset.UTC)
        val end = if (period == "month") start.plusMonths(1) else start.plusYears(1)
        ok(JSONObject().put("amount_minor", prices.getValue(period)).put("billing_period", period)
            .put("access_start", iso(start.toInstant())).put("access_end", iso(end.toInstant())))
    }
    route("POST", "billing/payments") { call ->
        val account = call.account
        val body = call.body
        val period = period(body.opt("billing_period"))
        val renewal = body.opt("renewal_consent_version")
        if (body.opt("offer_accepted") != true || (renewal != JSONObject.NULL && renewal != null && renewal != OFFER_VERSION)) {
            throw ApiError(400, "validation_failed")
        }
        if (body.opt("offer_version") != OFFER_VERSION) throw ApiError(409, "offer_changed")
        // The terms in the form the checkout helper compares with: period, auto-renewal, offer version.
        val terms = "$period:${renewal == OFFER_VERSION}:$OFFER_VERSION"
        val payment = payment(account, body.opt("operation_id"), terms, period)
        ok(payment.json().put("operation_id", payment.operation).put("conditions_digest", payment.terms)
            .put("confirmation_url", account.confirmation(payment.id)))
    }
    route("POST", "billing/checkout") { call ->
        val account = call.account
        val body = call.body
        val period = period(body.opt("billing_period"))
        val autoRenew = body.opt("auto_renew") as? Boolean
        if (body.opt("plan_code") != "standard" || body.opt("accept_offer") != true || autoRenew == null ||
            (autoRenew && body.opt("renewal_consent_version") != OFFER_VERSION)
        ) throw ApiError(400, "validation_failed")
        if (body.opt("offer_version") != OFFER_VERSION) throw ApiError(409, "offer_changed")
        val payment = payment(account, body.opt("operation_id"), "$period:$autoRenew:$OFFER_VERSION", period)
        ok(payment.json().put("operation_id", payment.operation).put("confirmation_url", account.confirmation(payment.id)))
    }
    route("GET", "billing/payments/([^/]+)") { call ->
        ok((call.account.billing.payments[call.path(1)] ?: throw ApiError(404, "not_found")).json())
    }
    route("GET", "billing/renewal") { call -> ok(renewal(call.account)) }
    route("PUT", "billing/renewal") { call ->
        val account = call.account
        val body = call.body
        val operation = body.opt("operation_id")
        val enabled = body.opt("enabled") as? Boolean
        val period = period(body.opt("billing_period"))
        if (!isUuid(operation) || enabled == null || body.opt("expected_revision") !is Int) throw ApiError(400, "validation_failed")
        val billing = account.billing
        // A repeated operation changes nothing and answers the current state.
        if (operation in billing.renewalOperations) return@route ok(renewal(account))
        if (body.getInt("expected_revision") != billing.revision) throw ApiError(409, "revision_conflict")
        if (enabled) {
            if (body.opt("renewal_consent_version") != OFFER_VERSION) throw ApiError(400, "validation_failed")
            throw ApiError(422, "payment_method_required")
        }
        billing.renewalOperations += operation as String
        billing.renewalEnabled = false
        billing.renewalPeriod = period
        billing.revision += 1
        ok(renewal(account))
    }
    route("POST", "billing/payment-method/setup") { call ->
        val account = call.account
        val body = call.body
        val operation = body.opt("operation_id")
        val period = period(body.opt("billing_period"))
        if (!isUuid(operation) || body.opt("expected_revision") !is Int || body.opt("accept_renewal") != true ||
            body.opt("renewal_consent_version") != OFFER_VERSION
        ) throw ApiError(400, "validation_failed")
        val billing = account.billing
        // The app re-sends a stored setup request unchanged until the setup ends: it answers the same setup.
        val setup = billing.setups.values.firstOrNull { it.operation == operation } ?: run {
            if (body.getInt("expected_revision") != billing.revision) throw ApiError(409, "revision_conflict")
            Payment(UUID.randomUUID().toString(), operation as String, "$period:true:$OFFER_VERSION", period, now())
                .also { billing.setups[it.id] = it }
        }
        ok(JSONObject().put("id", setup.id).put("status", setup.status).put("confirmation_url", account.confirmation(setup.id)))
    }
    route("GET", "billing/payment-method/setups/([^/]+)") { call ->
        val setup = call.account.billing.setups[call.path(1)] ?: throw ApiError(404, "not_found")
        ok(JSONObject().put("id", setup.id).put("status", setup.status))
    }
}
