/*
 * Shows the controls for an active water trip and sends each tap to a trip action. The trip name
 * is read from trip.payload parsed as JSON on each composition. The pause, preview, return and
 * cancel buttons hand a suspend block to perform together with the shared scope, busy and notice
 * states. The finish button only sets the finish flag. Starting the route first checks fine
 * location access, then either calls begin with the session, goals and record state or launches
 * the permission request.
 */
package com.dorvevex.app

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * The MutableState fields come from the caller, and this class only reads or writes their values,
 * so the caller sees every flag these buttons change.
 */
class ActiveTripActions(
    private val trip: WaterTrip,
    private val context: Context,
    private val scope: CoroutineScope,
    private val app: FishingApplication,
    private val session: Session,
    private val onMap: () -> Unit,
    private val permission: ManagedActivityResultLauncher<Array<String>, Map<String, @JvmSuppressWildcards Boolean>>,
    private val repository: JournalRepository,
    private val goals: MutableState<List<JSONObject>>,
    private val record: MutableState<Boolean>,
    private val automaticStart: MutableState<Boolean>,
    private val busy: MutableState<Boolean>,
    private val notice: MutableState<String?>,
    private val finish: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        Column(Modifier.padding(16.dp)) {
            // The JSONObject constructor throws on a malformed payload. optString returns a
            // default instead of throwing when the name key is missing.
            val payload: JSONObject = JSONObject(trip.payload)
            Text(payload.optString("name"), style = MaterialTheme.typography.titleMedium)
            // The route start gets the same busy and notice states that perform uses, so all the
            // buttons share one feedback channel.
            TextButton(onClick = { startWaterRoute(context, permission, app, session, onMap, goals, record, automaticStart, scope, busy, notice) }) {
                // A new label object is built on each composition from record and called with this
                // TextButton's RowScope.
                WaterRecordButtonLabel(record)(this)
            }
            Row {
                TextButton(onClick = onMap) {
                    Text("\u0412 \u043e\u043d\u043b\u0430\u0439\u043d \u043a\u0430\u0440\u0442\u0443")
                }
                TextButton(onClick = { perform(scope, busy, notice) { togglePause(repository) } }) {
                    // Pause lives in the trip status, which togglePause flips.
                    PauseButtonLabel(trip)
                }
            }
            // No repository call happens here; whatever watches the finish flag does the work.
            TextButton(onClick = { finish.value = true }) {
                Text("\u0417\u0430\u0432\u0435\u0440\u0448\u0438\u0442\u044c")
            }
            // The preview is stored before onMap runs, so the map can read it when it opens.
            TextButton(onClick = { perform(scope, busy, notice) { saveWaterPreview(repository, trip, onMap) } }) {
                Text("\u041f\u043e\u043a\u0430\u0437\u0430\u0442\u044c \u043d\u0430 \u043a\u0430\u0440\u0442\u0435")
            }
            // Heads back along the recorded track to where it started.
            TextButton(onClick = { perform(scope, busy, notice) { returnRouteTransaction(repository, trip, onMap) } }) {
                Text("Вернуться по треку")
            }
            // Cancel works through app and the session owner rather than the repository or the
            // trip object.
            TextButton(onClick = { perform(scope, busy, notice) { cancelWaterTrip(app, session.owner) } }) {
                Text("\u041e\u0442\u043c\u0435\u043d\u0438\u0442\u044c")
            }
        }
    }

    // Starts the route when fine location is granted, otherwise asks for location access.
    private fun startWaterRoute(context: Context, permission: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>, app: FishingApplication, session: Session, onMap: () -> Unit, goals: MutableState<List<JSONObject>>, record: MutableState<Boolean>, automaticStart: MutableState<Boolean>, scope: CoroutineScope, busy: MutableState<Boolean>, notice: MutableState<String?>) {
        // Only fine location counts here, so coarse access alone still leads to the request.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            begin(app, session, onMap, goals, record, automaticStart, scope, busy, notice)
        } else {
            // Fine and coarse access are requested together. The route does not start from here
            // after a grant; the result goes to whoever registered the launcher.
            permission.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
        }
    }
}
