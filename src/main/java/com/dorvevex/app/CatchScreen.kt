/*
 * Builds the form for entering or viewing one catch. CatchScreen seeds saveable state from an
 * existing catch's JSON payload, converting stored units into display units. It also observes the
 * cached fish and lure lists, earlier catches and waypoints, starts a location fix for new
 * catches, and hands every state holder to CatchScreenBody. locate fills the coordinate, accuracy
 * and status states from a coroutine. The three pickers report the user's choice only through
 * their choose callback.
 */
package com.dorvevex.app

import android.Manifest
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.rememberCoroutineScope
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import java.time.OffsetDateTime
import java.time.ZoneId
import java.util.Locale

/**
 * Edits the catch when editing is non-null and starts a blank one otherwise, with version 0 and
 * the current time and zone. Back presses go through a confirm dialog that calls onDismiss.
 */
@Composable
fun CatchScreen(
    session: Session,
    repo: JournalRepository,
    editing: LocalCatch?,
    readOnly: Boolean = false,
    onDismiss: () -> Unit = {},
    onSaved: () -> Unit
) {
    val context = LocalContext.current
    val access = remember { DeviceAccess(context) }
    val feedback = LocalHapticFeedback.current
    val scope = rememberCoroutineScope()
    // The payload is parsed once and kept across recompositions, because remember has no key and a
    // later editing value does not reparse it.
    val payload = remember { if (editing != null) JSONObject(editing.payload) else JSONObject() }
    val version = rememberSaveable { editing?.version ?: 0 }
    // Returns the value's string form when the key is present and not JSON null, otherwise
    // fallback, so a stored number 55.7 becomes "55.7".
    fun jsonText(key: String, fallback: String = "") = if (payload.has(key) && !payload.isNull(key)) payload.get(key).toString() else fallback
    val latitude = rememberSaveable { mutableStateOf(jsonText("latitude")) }
    val longitude = rememberSaveable { mutableStateOf(jsonText("longitude")) }
    // Weight is stored in grams and shown in kilograms, so 2500 becomes "2.5".
    val weight = rememberSaveable { mutableStateOf(if (payload.has("weight_g") && !payload.isNull("weight_g")) (payload.getDouble("weight_g") / 1000).toString() else "") }
    val note = rememberSaveable { mutableStateOf(jsonText("note")) }
    // A new catch defaults to the current moment as an ISO-8601 text with offset.
    val caughtAt = rememberSaveable { mutableStateOf(jsonText("caught_at", OffsetDateTime.now().toString())) }
    val timezone = rememberSaveable { mutableStateOf(jsonText("caught_timezone", ZoneId.systemDefault().id)) }
    // A value of 0 means nothing is selected, since optInt returns 0 when the key is absent.
    val fish = rememberSaveable { mutableStateOf(payload.optInt("fish_species_id", 0)) }
    val lure = rememberSaveable { mutableStateOf(payload.optInt("lure_type_id", 0)) }
    val lureName = rememberSaveable { mutableStateOf(jsonText("lure_name")) }
    // Length is stored in millimetres and shown in centimetres, so 455 becomes "45.5".
    val length = rememberSaveable { mutableStateOf(if (payload.has("length_mm") && !payload.isNull("length_mm")) (payload.getDouble("length_mm") / 10).toString() else "") }
    val lureSize = rememberSaveable { mutableStateOf(jsonText("lure_size_mm")) }
    // Depth is stored in centimetres and shown in metres, so 350 becomes "3.5".
    val depth = rememberSaveable { mutableStateOf(if (payload.has("catch_depth_cm") && !payload.isNull("catch_depth_cm")) (payload.getDouble("catch_depth_cm") / 100).toString() else "") }
    val temperature = rememberSaveable { mutableStateOf(jsonText("water_temp_c")) }
    val sonarPoint = rememberSaveable { mutableStateOf(jsonText("sonar_point_name")) }
    // Stays null when the payload has no accuracy and no fix has been taken yet.
    val accuracy = rememberSaveable { mutableStateOf(if (payload.has("gps_accuracy_m") && !payload.isNull("gps_accuracy_m")) payload.getDouble("gps_accuracy_m") else null) }
    val message = rememberSaveable { mutableStateOf("") }
    val saving = rememberSaveable { mutableStateOf(false) }
    // Both caches are null until their first emission, and the pickers treat null as an empty
    // list.
    val fishData by repo.dao.observeCache("fish").collectAsStateWithLifecycle(null)
    val lureData by repo.dao.observeCache("lures").collectAsStateWithLifecycle(null)
    val previousCatches by repo.dao.observeCatches().collectAsStateWithLifecycle(emptyList())
    // Lure names from earlier catches, newest first, without blanks and case-insensitive duplicates
    val previousLures = previousCatches.sortedByDescending { JSONObject(it.payload).optString("caught_at") }
        .map { JSONObject(it.payload).optString("lure_name").trim() }
        .filter { it.isNotBlank() && it != "null" }
        .distinctBy { it.lowercase(Locale.ROOT) }
    val waypoints by repo.dao.observeWaypoints().collectAsStateWithLifecycle(emptyList())
    val waypointPicker = rememberSaveable { mutableStateOf(false) }
    // The result map is ignored, and permission is checked again through GpsReader so partial
    // grants follow the same rule as the start-up path.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        if (GpsReader.permitted(context)) locate(scope, access, context, message, latitude, longitude, accuracy)
        else message.value = "Разрешение не выдано. Разрешите геолокацию в настройках устройства."
    }
    // Keyed on the catch id, so it runs once per catch. Only a new catch tries to locate: with
    // permission it locates at once, on the first geo request it asks the system, and otherwise it
    // only shows a hint.
    LaunchedEffect(editing?.id) {
        if (editing == null) {
            if (GpsReader.permitted(context)) locate(scope, access, context, message, latitude, longitude, accuracy)
            else if (access.firstGeoRequest()) permissionLauncher.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
            else message.value = "Настройте геопозицию в профиле"
        }
    }
    // Held with remember, not rememberSaveable, so an open dialog does not survive a configuration
    // change.
    val leaveDialog = remember { mutableStateOf(false) }
    // Back is always intercepted, read-only mode included, so leaving goes through the dialog's
    // confirm button.
    BackHandler { leaveDialog.value = true }
    if (leaveDialog.value) {
        AlertDialog(
            onDismissRequest = { leaveDialog.value = false },
            confirmButton = {
                TextButton(onClick = { leaveDialog.value = false; onDismiss() }) {
                    Text("Выйти")
                }
            },
            dismissButton = {
                TextButton(onClick = { leaveDialog.value = false }) {
                    Text("Продолжить")
                }
            },
            title = { Text("Выйти без сохранения?") },
            text = { Text("Введённые данные не сохранены.") }
        )
    }

    Page {
        // Every field is passed as a MutableState so the body can write edits straight back into
        // these holders.
        CatchScreenBody(
            editing = editing,
            previousLures = previousLures,
            waypoints = waypoints,
            fishData = fishData,
            lureData = lureData,
            waypointPicker = waypointPicker,
            saving = saving,
            message = message,
            latitude = latitude,
            longitude = longitude,
            weight = weight,
            note = note,
            caughtAt = caughtAt,
            timezone = timezone,
            fish = fish,
            lure = lure,
            lureName = lureName,
            length = length,
            lureSize = lureSize,
            depth = depth,
            temperature = temperature,
            sonarPoint = sonarPoint,
            accuracy = accuracy,
            readOnly = readOnly,
            version = version,
            feedback = feedback,
            onSaved = onSaved,
            session = session,
            repository = repo,
            payload = payload,
            scope = scope,
            context = context,
            access = access,
            leaveDialog = leaveDialog
        )
    }
}

/**
 * Runs in the caller's scope so the work is cancelled when that scope ends. The status message
 * moves from the searching text to either an error or the accuracy.
 */
internal fun locate(
    scope: CoroutineScope,
    access: DeviceAccess,
    context: android.content.Context,
    message: MutableState<String>,
    latitude: MutableState<String>,
    longitude: MutableState<String>,
    accuracy: MutableState<Double?>
) {
    scope.launch {
        try {
            message.value = "Определяем координаты…"
            // The profile switch is checked inside the coroutine, after the searching message, so
            // a disabled switch replaces that message.
            if (!access.geoEnabled) { message.value = "Включите геопозицию в профиле"; return@launch }
            val location = GpsReader.locate(context)
            // A null location keeps the previous coordinates and only changes the message.
            if (location == null) {
                message.value = "GPS недоступен. Включите геолокацию устройства и откройте форму снова."
                return@launch
            }
            // Coordinates are stored as text because they back editable fields.
            latitude.value = location.latitude.toString()
            longitude.value = location.longitude.toString()
            accuracy.value = location.accuracy.toDouble()
            // Accuracy is truncated for display, so 12.8 is shown as 12 m while the state keeps
            // 12.8.
            message.value = "Точность: ${location.accuracy.toInt()} м"
        } catch (error: Exception) {
            // Cancellation is rethrown so that leaving the screen stops the coroutine instead of
            // showing the GPS error.
            if (error is CancellationException) throw error
            message.value = "Нет доступа к GPS. Разрешите геолокацию в настройках устройства."
        }
    }
}

/**
 * The selected value is a millimetre string. A size outside commonLureSizes is still labelled with
 * its raw millimetres, so a stored size is not lost from view.
 */
@Composable
fun InchPicker(selected: String, choose: (String) -> Unit) {
    var open by rememberSaveable { mutableStateOf(false) }
    // The match is on text, so selected must equal the option's millimetres toString exactly.
    val size = commonLureSizes.firstOrNull { it.millimetres.toString() == selected }
    val label = size?.inches?.let { "$it″" }
        ?: if (selected.isBlank()) "Не указан" else "Прежний размер · $selected мм"
    OutlinedButton(onClick = { open = true }) {
        Text("Размер приманки, дюймы: $label")
    }
    DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
        // An empty string clears the size.
        DropdownMenuItem(text = { Text("Не указан") }, onClick = { choose(""); open = false })
        commonLureSizes.forEach { option ->
            DropdownMenuItem(
                text = { Text("${option.inches}″") },
                onClick = { choose(option.millimetres.toString()); open = false }
            )
        }
    }
}

/**
 * Lists entries from a JSON array that carry an integer id and a name under nameKey. An id with no
 * visible entry is shown as a number, and 0 is shown as the prompt.
 */
@Composable
fun ReferencePicker(
    label: String,
    json: String?,
    selected: Int,
    nameKey: String,
    optional: Boolean = false,
    choose: (Int) -> Unit
) {
    var open by rememberSaveable { mutableStateOf(false) }
    // The array is parsed again on every recomposition. A null json gives an empty menu.
    val array = if (json != null) JSONArray(json) else JSONArray()
    // Inactive entries are hidden from the list
    val options = (0 until array.length()).map { array.getJSONObject(it) }.filter { it.optBoolean("active", true) }
    OutlinedButton(onClick = { open = true }) {
        // An inactive selected entry is filtered out of options, so it falls back to the numbered
        // label.
        val name = options.firstOrNull { it.getInt("id") == selected }?.optString(nameKey)
            ?: if (selected > 0) "№ $selected" else "выбрать"
        Text("$label: $name")
    }
    DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
        // Only optional pickers offer a way back to 0.
        if (optional) {
            DropdownMenuItem(text = { Text("Не выбрано") }, onClick = { choose(0); open = false })
        }
        options.forEach { option ->
            DropdownMenuItem(
                text = { Text(option.optString(nameKey)) },
                onClick = { choose(option.getInt("id")); open = false }
            )
        }
    }
}

/**
 * Shows each species as a chip with art and its Russian name, in one horizontally scrolling row.
 */
@Composable
internal fun FishSelector(json: String?, selected: Int, choose: (Int) -> Unit) {
    val array = if (json != null) JSONArray(json) else JSONArray()
    Row(
        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Entries keep their array order.
        for (index in 0 until array.length()) {
            val fishEntry = array.getJSONObject(index)
            // An inactive species stays visible while it is the selected one
            if (fishEntry.optBoolean("active", true) || fishEntry.optInt("id") == selected) {
                FilterChip(
                    selected = selected == fishEntry.optInt("id"),
                    onClick = { choose(fishEntry.optInt("id")) },
                    label = {
                        Column(
                            Modifier.padding(vertical = 8.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            // The art is chosen by the species id.
                            FishArt(fishEntry.optInt("id"))
                            Text(fishEntry.optString("localized_name_ru"))
                        }
                    }
                )
            }
        }
    }
}
