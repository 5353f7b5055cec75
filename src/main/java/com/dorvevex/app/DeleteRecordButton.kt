/*
 * Renders a delete button whose click removes the water library record named by the pending
 * deletion pair, reschedules for the session owner, and clears the pair. All three steps run as
 * one block handed to perform along with the busy and notice states.
 */
package com.dorvevex.app

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope

internal class DeleteRecordButton(
    private val scope: CoroutineScope,
    private val repo: JournalRepository,
    private val app: FishingApplication,
    private val session: Session,
    private val deletion: MutableState<Pair<String, String>?>,
    private val busy: MutableState<Boolean>,
    private val notice: MutableState<String?>,
) {
    @Composable
    fun Content() {
        TextButton(
            onClick = remember(scope, repo, app, session) {
                click@{
                    // A click with no pending pair does nothing.
                    val pair = deletion.value ?: return@click
                    perform(scope, busy, notice) {
                        deleteWaterLibraryRecord(repo, pair.first, pair.second)
                        app.schedule(session.owner)
                        // Reached only after both calls above return, so if either throws, the
                        // pair stays set.
                        deletion.value = null
                    }
                }
            }
        ) { Text("Удалить") }
    }
}
