/*
 * Turns a status JSON object into a stored availability string, which is either the suspended
 * marker or the text form of the status's enabled flag.
 */
package com.dorvevex.app

import org.json.JSONObject

const val ADVISOR_AVAILABILITY_KEY = "advisor-v2-enabled"
const val RECOMMENDATIONS_SUSPENDED = "suspended"
const val RECOMMENDATIONS_SUSPENDED_MESSAGE = "Выдача персональных рекомендаций приостановлена."

// Без явного флага приостановки ранее установленная приостановка сохраняется.
fun updateRecommendationAvailability(status: JSONObject, previous: String?): String = when {
    // opt returns an untyped value, so only a real Boolean true matches here; a string "true" does
    // not.
    status.opt("recommendations_suspended") == true -> RECOMMENDATIONS_SUSPENDED
    status.opt("recommendations_suspended") == false || previous != RECOMMENDATIONS_SUSPENDED ->
        status.getBoolean("enabled").toString()
    else -> previous
}
