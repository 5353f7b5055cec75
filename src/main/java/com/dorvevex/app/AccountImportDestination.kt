/*
 * Passes the application, session and journal repository straight to ImportScreen. The animation
 * scope and back-stack entry that navigation supplies are not used.
 */
package com.dorvevex.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

/** Navigation destination content showing the import screen. */
internal class AccountImportDestination(
    private val app: FishingApplication,
    private val session: Session,
    private val repository: JournalRepository,
) {
    @Composable
    operator fun invoke(
        animatedScope: AnimatedContentScope,
        navEntry: NavBackStackEntry
    ) {
        ImportScreen(app, session, repository)
    }
}
