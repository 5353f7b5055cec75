/*
 * Narrows the shared catch list to the current fishing mode, then hands it to StatisticsScreen
 * along with the fish, lure and rights JSON strings.
 */
package com.dorvevex.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry

import org.json.JSONObject

/** Navigation destination content showing statistics for catches of the current fishing mode. */
internal class AccountStatisticsDestination(
    private val catches: State<List<LocalCatch>>,
    private val iceMode: State<Boolean>,
    private val fishJson: State<String?>,
    private val lureJson: State<String?>,
    private val rightsJson: State<String?>,
) {
    @Composable
    operator fun invoke(
        animatedScope: AnimatedContentScope,
        navEntry: NavBackStackEntry
    ) {
        // Each payload is parsed anew. A catch matches ice mode only when fishing_method equals
        // the fixed string. A missing field reads as empty and so lands in non-ice mode. A
        // malformed payload makes JSONObject throw.
        StatisticsScreen(catches.value.filter {
            (JSONObject(it.payload).optString("fishing_method") == "Подлёдная ловля") == iceMode.value
        }, fishJson.value, lureJson.value, rightsJson.value)
    }
}
