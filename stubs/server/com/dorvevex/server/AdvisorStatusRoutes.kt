// Part of the stand-in for the app's backend (stubs/server): advisor availability (advisor-v2/status).
package com.dorvevex.server

import org.json.JSONObject

internal fun StubServer.advisorStatusRoutes() {
    // Availability is the account's advisor version and the service-wide suspension; the paid features themselves check access.
    route("GET", "advisor-v2/status") { call ->
        ok(JSONObject().put("enabled", call.account.advisorV2).put("recommendations_suspended", recommendationsSuspended))
    }
}
