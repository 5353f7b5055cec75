/*
 * Draws one saved-route card from a route JSON object and its cache row, and turns button presses
 * into writes on the caller's shared state holders. Editing loads the route into the editor state,
 * deleting only records a pending request, and following loads the route points as goals before
 * starting navigation or asking for location permission.
 */
package com.dorvevex.app

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

@Composable
internal fun SavedRouteItem(route: JSONObject, row: CacheEntry, mode: Boolean, context: Context, scope: CoroutineScope, application: FishingApplication, session: Session, navigateToMap: () -> Unit, locationPermission: ManagedActivityResultLauncher<Array<String>, Map<String, @JvmSuppressWildcards Boolean>>, priorRoute: MutableState<CacheEntry?>, routeName: MutableState<String>, routeGoals: MutableState<List<JSONObject>>, editorOpen: MutableState<Boolean>, pendingDelete: MutableState<Pair<String, String>?>, busy: MutableState<Boolean>, automaticRouteStart: MutableState<Boolean>, record: MutableState<Boolean>, notice: MutableState<String?>) {
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // optString shows an empty title when "name" is absent, while the edit handler's getString
        // throws in that case.
        Text(route.optString("name"))
        // getJSONArray throws if "points" is missing, so every route is expected to carry that
        // array.
        Text("${route.getJSONArray("points").length()} точек")
        // The editor is opened only after the prior row, name and goal list are filled in.
        TextButton(onClick = {
            priorRoute.value = row
            routeName.value = route.getString("name")
            val points = route.getJSONArray("points"); routeGoals.value = List(points.length()) { index -> points.getJSONObject(index) }
            editorOpen.value = true
        }) { Text("Изменить") }
        // Nothing is deleted here; the pair awaits handling elsewhere, e.g. key "water-route:lake"
        // becomes ("route", "lake"), and a key without the prefix is kept whole.
        TextButton(onClick = { pendingDelete.value = "route" to row.key.removePrefix("water-route:") }) { Text("Удалить") }
        // The start flag and goals are set before the permission check, so both branches see them;
        // disabled while mode is true or busy.
        Button(onClick = {
            automaticRouteStart.value = true
            val points = route.getJSONArray("points"); routeGoals.value = List(points.length()) { index -> points.getJSONObject(index) }
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) begin(application, session, navigateToMap, routeGoals, record, automaticRouteStart, scope, busy, notice) else locationPermission.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
        }, enabled = !mode && !busy.value) { Text("Следовать") }
    }
}
