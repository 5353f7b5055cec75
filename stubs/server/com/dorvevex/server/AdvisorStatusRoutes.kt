// Part of the stand-in for the app's backend (stubs/server): advisor availability (advisor-v2/status).
package com.dorvevex.server

import org.json.JSONObject

internal fun StubServer.advisorStatusRoutes() {
    // The stand-in never suspends recommendations; the paid features themselves check access.
    route("GET", "advisor-v2/status") { call ->
        call.account
        ok(JSONObject().put("enabled", true).put("recommendations_suspended", false))
    }
}
