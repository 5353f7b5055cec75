/*
 * Renders MapScreen as a navigation destination. It reads current values from state owned outside
 * the class and wires callbacks that either write that state or navigate. Selected coordinates,
 * the expanded flag and the edit id are written back into the shared MutableState objects, so
 * other destinations holding them see the change. The advice, routes and catch screens are reached
 * through the controller.
 */
package com.dorvevex.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

/** Navigation destination content showing the map screen of the account graph. */
internal class AccountMapDestination(
    private val app: FishingApplication,
    private val session: Session,
    private val repository: JournalRepository,
    private val navController: NavHostController,
    private val selectedLat: MutableState<Double?>,
    private val selectedLon: MutableState<Double?>,
    private val mapExpanded: MutableState<Boolean>,
    private val editId: MutableState<String?>,
    private val catches: State<List<LocalCatch>>,
    private val iceMode: State<Boolean>,
    private val advisorAvailability: MutableState<String?>,
    private val advisorCacheLoaded: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(
        animatedScope: AnimatedContentScope,
        navEntry: NavBackStackEntry
    ) {
        // The advice callback first tries to pop back to an existing advice entry, keeping that
        // entry on top. It navigates only when no advice entry is on the stack, so the advisor is
        // never stacked twice.
        MapScreen(
            app, session, catches.value, repository,
            advisorAvailability.value, advisorCacheLoaded.value,
            remember(navController) { { if (!navController.popBackStack("advice", false)) navController.navigate("advice") } }, iceMode.value, selectedLat.value, selectedLon.value,
            remember(selectedLat, selectedLon) {{ lat: Double, lon: Double ->
                selectedLat.value = lat
                selectedLon.value = lon
            } }, remember(navController) {{ navController.navigate("routes") } }, mapExpanded.value, remember(mapExpanded) {{ expanded: Boolean -> mapExpanded.value = expanded } }, remember(editId, navController) {{
                // editId is cleared before the catch route opens, so that route sees no id left
                // from an earlier selection.
                editId.value = null
                navController.navigate("catch")
            } }
        )
    }
}
