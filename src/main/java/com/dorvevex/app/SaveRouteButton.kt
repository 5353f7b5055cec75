/*
 * Renders the route save button, whose click hands the name, goals, prior route and editing states
 * to saveWaterRouteAndClose through perform with the shared busy and notice states.
 */
package com.dorvevex.app

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class SaveRouteButton(
    private val scope: CoroutineScope,
    private val repo: JournalRepository,
    private val session: Session,
    private val app: FishingApplication,
    private val name: MutableState<String>,
    private val goals: MutableState<List<JSONObject>>,
    private val priorRoute: MutableState<CacheEntry?>,
    private val editing: MutableState<Boolean>,
    private val busy: MutableState<Boolean>,
    private val notice: MutableState<String?>,
) {
    // Save is only possible once the route has a name and at least one goal.
    @Composable
    fun Content() {
        TextButton(
            onClick = remember(scope, repo, session, app) {
                {
                    // The states are passed as objects rather than values, so the save sees what
                    // they hold at click time even though they are not remember keys.
                    perform(scope, busy, notice) {
                        saveWaterRouteAndClose(repo, session, app, name, goals, priorRoute, editing)
                    }
                }
            },
            enabled = name.value.isNotBlank() && goals.value.isNotEmpty()
        ) { Text("Сохранить маршрут") }
    }
}
