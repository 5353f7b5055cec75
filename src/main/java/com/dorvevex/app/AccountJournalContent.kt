/*
 * Builds the journal route by reading the shared catch list, species JSON, ice mode, waypoint
 * caches and pending operation queue, and turning them into the values and callbacks that
 * JournalScreen takes. Per-row state comes from the first queued operation whose entityId equals
 * the row id, and that operation drives the status, code, edit and delete checks. Edit and delete
 * only write the shared editId and deleteId holders, and edit also navigates to the catch route.
 * Conflict resolution runs through accountScreenAction with a ResolveAndSchedule action.
 */
package com.dorvevex.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope

internal class AccountJournalContent(private val nav: NavHostController, private val queue: State<List<PendingOperation>>, private val editId: MutableState<String?>, private val scope: CoroutineScope, private val repo: JournalRepository, private val session: Session, private val app: FishingApplication, private val catches: State<List<LocalCatch>>, private val fishJson: State<String?>, private val iceMode: State<Boolean>, private val waypoints: State<List<CacheEntry>>, private val waypointServers: State<List<CacheEntry>>, private val recoveryPending: State<String?>, private val deleteId: MutableState<String?>, private val message: MutableState<String>) {
    @Composable
    operator fun invoke(animatedScope: AnimatedContentScope, navEntry: NavBackStackEntry) {
        Column(modifier = Modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            val onStatistics = remember(nav) {
                { nav.navigate("statistics") }
            }
            TextButton(onClick = onStatistics) { Text("Статистика") }
            val catchRows = catches.value
            val speciesJson = fishJson.value
            val isIceFishing = iceMode.value
            val waypointList = waypoints.value
            // Waypoints whose queued operation is in conflict or rejected, paired with the server's copy
            val conflicting = waypointList.filter { entry -> queue.value.any { operation -> operation.entityId == entry.key.removePrefix("waypoint:") && setOf("conflict","rejected").contains(operation.state) } }
            val waypointConflicts = conflicting.map { entry -> 
                val serverCopy = waypointServers.value.firstOrNull { it.key == "waypoint-server:" + entry.key.removePrefix("waypoint:") }
                entry to serverCopy?.value
            }
            // Only presence counts, since any non-null recovery value sets the flag and its
            // content is not passed on.
            val showRecovery = recoveryPending.value != null
            // These lambdas are keyed on the queue State object and read queue.value when called,
            // so they see the current queue without being rebuilt.
            val pendingState = remember(queue) {
                { id: String ->
                    queue.value.firstOrNull { it.entityId == id }?.state
                }
            }
            val canEdit = remember(queue) {
                { row: LocalCatch ->
                    val operation = queue.value.firstOrNull { it.entityId == row.id }
                    // A row with no queued operation gives a null state, which is not in the set,
                    // so the row stays editable; only sending or conflict blocks editing.
                    !setOf("sending", "conflict").contains(operation?.state)
                }
            }
            val canDelete = remember(queue) {
                { row: LocalCatch ->
                    val operation = queue.value.firstOrNull { it.entityId == row.id }
                    // Deletion is allowed when nothing is queued, or when the first matched
                    // operation is still pending and the row has version 0; a pending operation on
                    // a version 1 row blocks it.
                    operation == null || (operation.state == "pending" && row.version == 0)
                }
            }
            // Setting editId before navigating lets the catch route look the row up by id.
            val onEdit = remember(editId, nav) {
                { id: String ->
                    editId.value = id
                    nav.navigate("catch")
                }
            }
            // Nothing is removed here, since the callback only records the id in deleteId.
            val onDelete = remember {
                { id: String ->
                    deleteId.value = id
                }
            }
            val onResolve = remember(scope, repo, session, app) {
                { id: String, takeServer: Boolean ->
                    accountScreenAction(
                        scope,
                        message,
                        // The UI passes true to take the server version and false to keep its
                        // data, while resolve's flag means keepCopy, so it is inverted here.
                        ResolveAndSchedule(repo, id, !takeServer, session, app)
                    )
                }
            }
            // Gives the code of the first queued operation for the id, or null when none is
            // queued.
            val pendingCode = remember(queue) {
                { id: String ->
                    queue.value.firstOrNull { it.entityId == id }?.code
                }
            }
            JournalScreen(catchRows, speciesJson, isIceFishing, pendingState, canEdit, canDelete, onEdit, onDelete, onResolve, waypointConflicts, showRecovery, pendingCode)
        }
    }
}
