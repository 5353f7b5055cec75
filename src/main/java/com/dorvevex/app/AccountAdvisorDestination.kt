/*
 * Renders the advisor screen as one navigation destination, passing AdvisorEntry the current
 * coordinate, ice-mode and advisor status values, which are held in state objects owned outside
 * the class. Both callbacks lead to the map route. One opens the map as it is. The other first
 * stores the picked latitude and longitude in the shared state so the map can read them.
 */
package com.dorvevex.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

/** Navigation destination content showing the advisor; picking a spot opens the map. */
internal class AccountAdvisorDestination(
    private val app: FishingApplication,
    private val session: Session,
    private val repository: JournalRepository,
    private val navController: NavHostController,
    private val selectedLat: MutableState<Double?>,
    private val selectedLon: MutableState<Double?>,
    private val iceMode: State<Boolean>,
    private val advisorAvailability: MutableState<String?>,
    private val advisorCacheLoaded: MutableState<Boolean>,
    private val advisorStatusError: MutableState<String>,
) {
    @Composable
    operator fun invoke(
        animatedScope: AnimatedContentScope,
        navEntry: NavBackStackEntry
    ) {
        // Each callback is remembered against the objects it captures, so recomposition reuses the
        // same lambda. launchSingleTop stops a second map entry being stacked when map is already
        // on top.
        AdvisorEntry(app, session, repository, selectedLat.value, selectedLon.value, iceMode.value, advisorAvailability.value, advisorCacheLoaded.value, advisorStatusError.value.orEmpty(), remember(navController) {{ navController.navigate("map") { launchSingleTop = true } } }, remember(selectedLat, selectedLon, navController) {{ lat: Double, lon: Double ->
            selectedLat.value = lat
            selectedLon.value = lon
            // The coordinates are written before navigating, so the map destination reads the new
            // spot when it composes.
            navController.navigate("map") { launchSingleTop = true }
        } })
    }
}
