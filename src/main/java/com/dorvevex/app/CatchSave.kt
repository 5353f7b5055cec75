/*
 * Turns the catch form's state and the record it was opened from into one JSON object, then passes
 * it to the journal repository with the version the form started from. CatchRules.input(initial)
 * gives the base object. Form values then overwrite their keys, while identity fields and some
 * settings come from initial when present. Success triggers a long-press haptic and onSaved; a
 * failure puts errorText into notice instead. busy is cleared in every outcome, including
 * cancellation.
 */
package com.dorvevex.app

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import java.time.OffsetDateTime
import java.util.UUID
import java.util.concurrent.CancellationException
import org.json.JSONObject

/**
 * Each MutableState is read once while the record is built; only notice and busy are written back.
 * originalVersion goes to saveEntry unchanged.
 */
internal suspend fun saveCatch(
    editing: LocalCatch?,
    context: Context,
    initial: JSONObject,
    session: Session,
    iceMode: Boolean,
    repo: JournalRepository,
    originalVersion: Int,
    haptic: HapticFeedback,
    onSaved: () -> Unit,
    at: MutableState<String>,
    zone: MutableState<String>,
    lat: MutableState<String>,
    lon: MutableState<String>,
    weight: MutableState<String>,
    species: MutableState<Int>,
    note: MutableState<String>,
    lure: MutableState<Int>,
    lureName: MutableState<String>,
    sonarPointName: MutableState<String>,
    accuracy: MutableState<Double?>,
    length: MutableState<String>,
    lureSize: MutableState<String>,
    depth: MutableState<String>,
    waterTemp: MutableState<String>,
    notice: MutableState<String>,
    busy: MutableState<Boolean>
) {
    try {
        // An edited catch keeps its id; a new one gets a random UUID, which is also the client_id
        // fallback, so both match for new records.
        val id = editing?.id ?: UUID.randomUUID().toString()
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // True only when the active network reports a validated connection; no active network or
        // no capabilities yields false. It matters only for new records, since a stored
        // created_offline value wins.
        val online = manager.getNetworkCapabilities(manager.activeNetwork)
            ?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true
        // Blank optional fields become JSON null. Non-numeric coordinates or number fields throw
        // here, so nothing is saved. Water temperature accepts a comma, e.g. "4,5" becomes 4.5.
        // saveEntry writes the local row with the queued operation, so the catch shows in the
        // journal before any sync.
        repo.saveEntry(
            CatchRules.input(initial)
                .put("id", id)
                .put("client_id", original(initial, "client_id", id))
                .put("device_id", original(initial, "device_id", session.device))
                .put(
                    "client_created_at",
                    original(initial, "client_created_at", OffsetDateTime.now().toString())
                )
                .put("created_offline", initial.optBoolean("created_offline", online.not()))
                .put("caught_at", at.value)
                .put("caught_timezone", zone.value)
                .put("latitude", lat.value.toDouble())
                .put("longitude", lon.value.toDouble())
                .put("weight_g", kilogramsToGrams(weight.value))
                .put("quantity", initial.optInt("quantity", 1))
                .put("fish_species_id", species.value)
                .put("privacy", original(initial, "privacy", "private"))
                .put("note", note.value)
                .put(
                    "fishing_method",
                    when {
                        // When editing, iceMode is ignored: the stored method is copied as is, or
                        // null if the key is absent.
                        editing != null -> if (initial.has("fishing_method")) {
                            initial.opt("fishing_method")
                        } else {
                            JSONObject.NULL
                        }

                        // A new catch in ice mode gets this fixed method even if initial already
                        // holds one, because this branch is checked first.
                        iceMode -> "Подлёдная ловля"
                        initial.has("fishing_method") -> initial.opt("fishing_method")
                        else -> JSONObject.NULL
                    }
                )
                .put("lure_type_id", if (lure.value == 0) JSONObject.NULL else lure.value)
                .put("lure_name", lureName.value.takeIf { it.isNotBlank() } ?: JSONObject.NULL)
                .put("sonar_point_name", sonarPointName.value.trim().takeIf { it.isNotBlank() } ?: JSONObject.NULL)
                .put("gps_accuracy_m", accuracy.value ?: JSONObject.NULL)
                .put("water_depth_cm", initial.opt("water_depth_cm") ?: JSONObject.NULL)
                .put("length_mm", if (length.value.isBlank()) JSONObject.NULL else centimetresToMillimetres(length.value))
                .put("lure_size_mm", if (lureSize.value.isBlank()) JSONObject.NULL else lureSize.value.toInt())
                .put("catch_depth_cm", if (depth.value.isBlank()) JSONObject.NULL else metresToCentimetres(depth.value))
                .put("water_temp_c", if (waterTemp.value.isBlank()) JSONObject.NULL else waterTemp.value.replace(',', '.').toDouble()),
            originalVersion
        )
        // Feedback and onSaved run only after repo.saveEntry returns without throwing.
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        onSaved()
    } catch (error: Exception) {
        // Отмену корутины не показываем как ошибку, а пробрасываем дальше.
        if (error is CancellationException) throw error
        // Parsing failures, such as "abc" in the latitude field, land here before saveEntry runs,
        // so nothing is written and onSaved is not called.
        notice.value = errorText(error)
    } finally {
        // Runs on success, on failure and on the rethrown cancellation alike, so busy is reset in
        // each case.
        busy.value = false
    }
}

/** An identity field already stored on the record is kept; a new record gets the fallback. */
private fun original(initial: JSONObject, key: String, fallback: Any): Any =
    if (initial.has(key) && !initial.isNull(key)) initial.get(key) else fallback
