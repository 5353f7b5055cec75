/*
 * Shows the water routes screen for one navigation destination, passing the shared app objects,
 * the current ice mode and a callback that opens the map route.
 */
package com.dorvevex.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

internal class WaterRoutesContent(
    private val app: FishingApplication,
    private val session: Session,
    private val repository: JournalRepository,
    private val navController: NavHostController,
    private val iceMode: State<Boolean>,
) {
    @Composable
    fun AnimatedContentScope.Content(
        backStackEntry: NavBackStackEntry,
    ) {
        WaterRoutesScreen(
            app = app,
            session = session,
            repository = repository,
            iceMode = iceMode.value,
            onOpenMap = {
                navController.navigate("map") {
                    // Avoids adding a second map entry if map is already on top of the back stack.
                    launchSingleTop = true
                }
            },
        )
    }
}
