/*
 * Builds the main app shell: a top row with an unread-notification badge, an optional login
 * button, a shared status message, a recommendation disclosure, and a navigation host that maps
 * route names to destination content. All screen state comes in through constructor-held State and
 * MutableState handles, and each destination gets only the handles it reads or writes. The current
 * back-stack route decides which parts of the shell are drawn, so navigating inside the host also
 * changes the chrome above it.
 */
package com.dorvevex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import kotlinx.coroutines.CoroutineScope

/**
 * Holds the shared state handles; the MutableState ones are passed into destinations, so changes
 * made there recompose this shell.
 */
internal class AccountScreenContent(
    private val session: Session,
    private val nav: NavHostController,
    private val app: FishingApplication,
    private val repo: JournalRepository,
    private val iceMode: State<Boolean>,
    private val catches: State<List<LocalCatch>>,
    private val fishJson: State<String?>,
    private val waypoints: State<List<CacheEntry>>,
    private val queue: State<List<PendingOperation>>,
    private val waypointServers: State<List<CacheEntry>>,
    private val recoveryPending: State<String?>,
    private val editId: MutableState<String?>,
    private val scope: CoroutineScope,
    private val selectedLat: MutableState<Double?>,
    private val selectedLon: MutableState<Double?>,
    private val advisorAvailability: MutableState<String?>,
    private val advisorCacheLoaded: MutableState<Boolean>,
    private val mapExpanded: MutableState<Boolean>,
    private val advisorStatusError: MutableState<String>,
    private val lureJson: State<String?>,
    private val rightsJson: State<String?>,
    private val theme: String,
    private val onTheme: (String) -> Unit,
    private val entry: State<NavBackStackEntry?>,
    private val inboxJson: State<String?>,
    private val notificationsOpen: MutableState<Boolean>,
    private val message: MutableState<String>,
    private val deleteId: MutableState<String?>,
    private val logout: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(padding: PaddingValues) {
    Column(Modifier.padding(padding)) {
        // The map destination receives mapExpanded, so the map can hide the badge row.
        if (!mapExpanded.value) {
            val current = entry.value?.destination?.route
            // The badge row is also left out while the catch route is showing.
            if (current != "catch") {
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 0.dp),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.Top,
                ) {
                    // A notification counts as unread only if it is neither read nor deleted; with
                    // 5 rows, 2 read and 1 deleted but unread, the badge shows 2.
                    val unread = notificationRows(inboxJson.value).count { !isNotificationRead(it) && !isNotificationDeleted(it) }
                    BadgedBox(badge = { AccountBadgeCount(unread) }) { AccountBadgeIcon(notificationsOpen) }
                }
            }
        }
        // The sign-in button appears whenever the access value is an empty string and opens the
        // login route inside the same host below.
        if (session.access.isEmpty()) TextButton(onClick = { nav.navigate("login") }) { Text("Войти") }
    // The journal, catch and account destinations receive this message state, so text they set
    // shows here above the host.
    if (message.value.isNotEmpty()) Text(message.value, Modifier.padding(horizontal = 20.dp), color = MaterialTheme.colorScheme.onSurface)
    // Recommendation disclosure on the advice and account screens.
    if (entry.value?.destination?.route in setOf("advice", "account")) RecommendationDisclosure()
        // The map is the start destination; weight(1f) gives the host the column height left after
        // the rows above.
        NavHost(nav, startDestination = "map", modifier = Modifier.weight(1f)) {
            composable("routes") { with(WaterRoutesContent(app, session, repo, nav, iceMode)) { Content(it) } }
                // The journal gets the widest set of state, including the pending queue, deleteId
                // and recoveryPending, since it edits and deletes catches.
                composable("journal") { AccountJournalContent(nav, queue, editId, scope, repo, session, app, catches, fishJson, iceMode, waypoints, waypointServers, recoveryPending, deleteId, message)(this, it) }
                composable("catch") { AccountCatchContent(session, repo, nav, app, catches, editId, iceMode, message)(this, it) }
                composable("map") { AccountMapDestination(app, session, repo, nav, selectedLat, selectedLon, mapExpanded, editId, catches, iceMode, advisorAvailability, advisorCacheLoaded)(this, it) }
                composable("advice") { AccountAdvisorDestination(app, session, repo, nav, selectedLat, selectedLon, iceMode, advisorAvailability, advisorCacheLoaded, advisorStatusError)(this, it) }
                composable("statistics") { AccountStatisticsDestination(catches, iceMode, fishJson, lureJson, rightsJson)(this, it) }
                composable("import") { AccountImportDestination(app, session, repo)(this, it) }
                composable("login") { AccountLoginDestination(app, nav)(this, it) }
                // The account route is a plain composable call, not a class instance, and it gets
                // the back-stack entry directly.
                composable("account") { AccountRoute(session, scope, app, iceMode, theme, onTheme, repo, queue, message, nav, logout, it) }
            }
    }
}
}
