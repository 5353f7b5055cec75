/*
 * Shows AuthScreen as a navigation destination. It hands the screen a callback that pops the back
 * stack, which returns to whichever screen opened sign-in.
 */
package com.dorvevex.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

/** Navigation destination content showing the sign-in screen; finishing it pops back. */
internal class AccountLoginDestination(
    private val app: FishingApplication,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        animatedScope: AnimatedContentScope,
        navEntry: NavBackStackEntry
    ) {
        // The pop callback is remembered per controller, so AuthScreen gets a stable lambda across
        // recompositions.
        AuthScreen(app, remember(navController) { { navController.popBackStack() } })
    }
}
