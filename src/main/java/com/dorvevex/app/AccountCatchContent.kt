/*
 * Renders the catch form route by finding the catch to edit in the shared catch list through
 * editId, then giving CatchScreen two callbacks. One only pops back; the one run after a save
 * schedules work for the session owner, clears the shared message and reopens the journal.
 */
package com.dorvevex.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

internal class AccountCatchContent(private val session: Session, private val repo: JournalRepository, private val nav: NavHostController, private val app: FishingApplication, private val catches: State<List<LocalCatch>>, private val editId: MutableState<String?>, private val iceMode: State<Boolean>, private val message: MutableState<String>) {
    @Composable
    operator fun invoke(animatedScope: AnimatedContentScope, navEntry: NavBackStackEntry) {
        val editedCatch = catches.value.firstOrNull { it.id == editId.value }
        // When an id is set but the list has no matching catch yet, a loading text is shown
        // instead of the form; otherwise the form gets editedCatch, which is null when no row
        // matched.
        if (editId.value != null && editedCatch == null) { Text("Загрузка записи…") } else { 
            val onDismiss: () -> Unit = remember(nav) {
                { nav.popBackStack() }
            }
            val onSaved = remember(app, session, nav) {
                { scheduleAndOpenJournal(app, session, nav, message) }
            }
            // Ice mode is not a read-only flag: the form reads the mode itself for new catches.
            CatchScreen(session, repo, editedCatch, onDismiss = onDismiss, onSaved = onSaved)
        }
    }

    private fun scheduleAndOpenJournal(
        app: FishingApplication,
        session: Session,
        nav: NavHostController,
        message: MutableState<String>
    ) {
        app.schedule(session.owner)
        // The shared message is emptied before the journal is shown again.
        message.value = ""
        // Popping the form first means that, when journal is the entry beneath it, launchSingleTop
        // reuses that entry instead of stacking a second journal.
        nav.popBackStack()
        nav.navigate("journal") {
            launchSingleTop = true
        }
    }
}
