/*
 * Chooses which fishing-advice page to show and drives the newer advisor screen. That screen
 * observes several cache keys as flows and keeps the stored plan runs that match the current area,
 * species and dates. It then picks one recommendation to show and passes the shared state holders
 * to the page content. refreshAdvisorPlan fetches one forecast per planned day and writes them
 * under "advisor-v2-plan", so new plans reach the screen through the cache observer rather than
 * through a return value. action serialises such jobs behind a shared busy flag, and
 * syncAdvisorSessions uploads locally pending sessions before marking them saved.
 */
package com.dorvevex.app

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import java.net.URLEncoder
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.CancellationException

/**
 * mapNotNull drops entries that are not objects, so the list can be shorter than the array.
 */
fun JSONArray.objects(): List<JSONObject> = (0 until length()).mapNotNull { optJSONObject(it) }
/**
 * optString turns missing or non-string entries into strings, so the list always has the array's
 * length.
 */
fun JSONArray.texts(): List<String> = List(length()) { optString(it) }

/**
 * Anything other than "high" or "medium", including an empty value, gets the low-data label.
 */
fun advisorQuality(value: String) =
    when (value) { "high" -> "Хорошая обоснованность"; "medium" -> "Умеренная обоснованность"; else -> "Мало данных" }

/**
 * Sorts by opportunity_score descending with id as tie-break and keeps the best recommendation per
 * zone_id. It pairs each one with its zone, drops those whose zone is not listed, then takes five.
 * Example: A(0.9, z1), B(0.8, z1), C(0.7, z2) gives A and C. Because distinctBy runs before the
 * zone lookup, a zone's lower recommendations are dropped even when its best one has no zone
 * entry.
 */
fun advisorRankedPlaces(run: JSONObject): List<Pair<JSONObject, JSONObject>> {
    val zones = run.optJSONArray("zones")?.objects().orEmpty()
    return run.optJSONArray("recommendations")?.objects()
        ?.sortedWith(compareByDescending<JSONObject> { it.optDouble("opportunity_score") }.thenBy { it.optString("id") })
        ?.distinctBy { it.optString("zone_id") }
        ?.mapNotNull { recommendation ->
            zones.firstOrNull { it.optString("id") == recommendation.optString("zone_id") }?.let { it to recommendation }
        }?.take(5)
        .orEmpty()
}

/**
 * A missing or unparsable expires_at counts as expired instead of throwing.
 */
fun advisorFresh(run: JSONObject, now: Instant): Boolean =
    runCatching {
        Instant.parse(run.getString("expires_at")) > now
    }.getOrDefault(false)

/**
 * A window needs a fresh run and at least five independent_days. The weather object must exist
 * with stale explicitly false, because a missing stale defaults to true and fails. The end must
 * also be in the future.
 */
fun advisorHasWindow(run: JSONObject, candidate: JSONObject, now: Instant): Boolean =
    advisorFresh(run, now) && candidate.optInt("independent_days") >= 5 &&
        candidate.optJSONObject("weather")?.optBoolean("stale", true) == false &&
        runCatching {
            // start_at is parsed only so that a malformed or missing start fails the check; its
            // value is never compared.
            Instant.parse(candidate.getString("start_at"))
            Instant.parse(candidate.getString("end_at")) > now
        }.getOrDefault(false)

@Composable
fun AdvisorEntry(
    app: FishingApplication,
    session: Session,
    repo: JournalRepository,
    latitude: Double?,
    longitude: Double?,
    iceMode: Boolean,
    availability: String?,
    fetched: Boolean,
    statusError: String,
    onDone: () -> Unit = {},
    onMap: (Double, Double) -> Unit,
) = when {
    // Branch order matters: suspension wins over everything, and default content covers both the
    // not-yet-fetched case and a signed-in user with no availability and no status error.
    availability == RECOMMENDATIONS_SUSPENDED -> Page(AdviceSuspendedContent)
    !fetched || (availability == null && statusError.isEmpty() && session.access.isNotEmpty()) -> Page(AdviceDefaultContent)
    // Only the exact string "true" opens the newer screen; any other value that reaches here falls
    // to the older screen.
    availability == "true" -> AdvisorV2Screen(app, session, repo, iceMode, onMap, latitude, longitude, onDone)
    else -> {
        // An error status is shown above the older screen, which still renders.
        if (statusError.isNotEmpty()) Page { Text(statusError) }
        AdviceScreen(app, session, repo, latitude, longitude, iceMode)
    }
}

@Composable
fun AdvisorV2Screen(
    app: FishingApplication,
    session: Session,
    repo: JournalRepository,
    iceMode: Boolean,
    onMap: (Double, Double) -> Unit,
    latitude: Double? = null,
    longitude: Double? = null,
    onDone: () -> Unit = {},
) {
    // Every observed value is null until the flow first emits, so all the derived values below
    // must handle null.
    val geoValue by repo.dao.observeCache("entitlements").collectAsStateWithLifecycle(initialValue = null)
    // The state object is kept alongside the delegate because runAdvisorClock needs the state
    // itself.
    val planState = repo.dao.observeCache("advisor-v2-plan").collectAsStateWithLifecycle(initialValue = null); val planValue by planState
    val areaValue by repo.dao.observeCache("advisor-v2-area").collectAsStateWithLifecycle(initialValue = null)
    val fishValue by repo.dao.observeCache("fish").collectAsStateWithLifecycle(initialValue = null)
    val activeValue by repo.dao.observeCache("advisor-v2-active").collectAsStateWithLifecycle(initialValue = null)
    val sessions = repo.dao.observeAdvisorSessions().collectAsStateWithLifecycle(initialValue = emptyList())
    val catches = repo.dao.observeCatches().collectAsStateWithLifecycle(initialValue = emptyList())
    // The page edits these holders directly; the plan below reads them through the delegates.
    val dateState = rememberSaveable { mutableStateOf(LocalDate.now().toString()) }; val fishingStarted by dateState
    val periodState = rememberSaveable { mutableIntStateOf(1) }; val fishingDays by periodState; val onWaterState = rememberSaveable { mutableStateOf(false) }; val onWater by onWaterState
    val forecastRequested = remember { mutableStateOf(false) }; val showSpecies = rememberSaveable { mutableStateOf(false) }
    val speciesState = rememberSaveable { mutableStateOf("") }; val selected by speciesState; val activeState = rememberSaveable { mutableStateOf<String?>(null) }; val activeId by activeState
    val status = remember { mutableStateOf("") }; val busy = remember { mutableStateOf(false) }
    val feedbackOpen = remember { mutableStateOf(false) }; val thread = remember { mutableStateOf("") }; val zeroCatches = remember { mutableStateOf(false) }
    val catchIds = remember { mutableStateOf(emptySet<String>()) }; var external by remember { mutableStateOf(false) }
    val answers = remember { mutableStateOf<List<JSONObject>>(emptyList()) }; var answerHistory by answers
    val scope = rememberCoroutineScope()
    // The clock follows the current time, and wakes when the stored plan expires, so access and freshness checks stay current.
    val clock = remember { mutableStateOf(Instant.now()) }; val now by clock; LaunchedEffect(Unit) { runAdvisorClock(clock, planState) }
    val access = paidAccess(geoValue, now)
    // Keyed on now, so connectivity is re-read on each clock tick. The screen counts as online
    // only when the active network reports a validated capability.
    val isOnline = remember(now) { val manager = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager; manager.getNetworkCapabilities(manager.activeNetwork)?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true }
    val timezone = ZoneId.systemDefault().id
    // A stored area wins over the passed coordinates. With neither, area is null and no run
    // matches.
    val area = areaValue ?: if (latitude != null && longitude != null) advisorSquare(latitude, longitude) else null
    // On the water the start is always today, and an unparsable saved date also falls back to
    // today.
    val startDate = if (onWater) LocalDate.now() else runCatching { LocalDate.parse(fishingStarted) }.getOrDefault(LocalDate.now())
    // Example: start day D with fishingDays 3 gives D, D+1 and D+2 as ISO strings, while 0 days
    // gives an empty set.
    val fishingDates = (0 until fishingDays).map { startDate.plusDays(it.toLong()).toString() }.toSet()
    // Recomputed only when one of these keys changes. Malformed plan JSON yields no runs rather
    // than an error.
    val runs = remember(planValue, area, selected, fishingStarted, fishingDays, onWater) {
        planValue?.let { text ->
            runCatching {
                JSONArray(text).objects().filter { area != null && advisorRunMatches(it, selected, area, fishingDates) }
            }.getOrDefault(emptyList())
        }.orEmpty()
    }
    // Each recommendation stays paired with its run, so the chosen advice carries the run it came
    // from.
    val candidates = runs.flatMap { run -> run.optJSONArray("recommendations")?.objects().orEmpty().map { run to it } }
    // With no activeId, or one not in the current candidates, the first candidate is used.
    // The species chips store a species id, which picks that species' first candidate.
    val selectedAdvice = candidates.firstOrNull { it.second.optString("id") == activeId || it.second.optLong("species_id").toString() == activeId } ?: candidates.firstOrNull()
    val advice = selectedAdvice?.second; val currentRun = selectedAdvice?.first
    // Rewrites the cached map plan whenever the selection changes, storing "[]" when there is no
    // plan, and clears the answers tied to the old selection.
    LaunchedEffect(currentRun, advice) {
        // With no candidate, the whole first matching run becomes the map plan.
        val mapPlan = selectedAdvice?.let { advisorSpeciesPlan(it.first, it.second.optInt("species_id")) } ?: runs.firstOrNull()
        repo.dao.put(CacheEntry("advisor-v2-map-plan", mapPlan?.let { JSONArray().put(it).toString() } ?: "[]"))
        answerHistory = emptyList()
    }
    // Unparsable fish JSON gives an empty list.
    val fish = fishValue?.let { runCatching { JSONArray(it).objects() }.getOrDefault(emptyList()) }.orEmpty()
    val activeSession = activeValue?.let { JSONObject(it) }

    Page {
        AdvisorV2PageContent(
            paid = access,
            area = area,
            scope = scope,
            current = selectedAdvice,
            speciesState = speciesState,
            repo = repo,
            onPickArea = onDone,
            dateState = dateState,
            periodState = periodState,
            online = isOnline,
            onWaterState = onWaterState,
            timezone = timezone,
            app = app,
            session = session,
            selectedState = activeState,
            choices = candidates,
            runs = runs,
            active = activeSession,
            busyState = busy,
            noticeState = status,
            showSpeciesState = showSpecies,
            fish = fish,
            forecastRequestedState = forecastRequested,
            clockState = clock,
            external = external,
            onMap = onMap,
            answersState = answers,
            threadState = thread,
            zeroState = zeroCatches,
            catchesState = catches,
            selectedCatchesState = catchIds,
            queueState = sessions,
            feedbackOpenState = feedbackOpen,
        )
        // The consent decides whether the chat and explanations may use the external AI.
        ExternalAIChoice(app, session) { external = it }
    }
}

// Runs one piece of work at a time; failures other than cancellation end up in the notice.
internal fun action(scope: CoroutineScope, busy: MutableState<Boolean>, notice: MutableState<String>, work: suspend () -> Unit) {
    // The delegates read and write the caller's holders, so every caller sharing busy sees the
    // same running flag.
    var running by busy; var status by notice
    // A call made while work is running is ignored, not queued.
    if (running) return
    // The flag is set before launching, so a second call in the same frame is already rejected.
    // The old notice is cleared.
    running = true; status = ""
    scope.launch {
        try {
            work()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            status = errorText(e)
        } finally {
            // Runs on success, failure and cancellation alike, so the busy flag is always
            // released.
            running = false
        }
    }
}

// Requests one forecast run per planned day and stores them together as the local plan.
internal fun refreshAdvisorPlan(
    access: Boolean,
    area: String?,
    repo: JournalRepository,
    app: FishingApplication,
    session: Session,
    onWaterState: MutableState<Boolean>,
    dateState: MutableState<String>,
    periodState: MutableIntState,
    timeZoneId: String,
    speciesState: MutableState<String>,
    selectedState: MutableState<String?>,
    forecastRequestedState: MutableState<Boolean>,
    noticeState: MutableState<String>,
    scope: CoroutineScope,
    busyState: MutableState<Boolean>,
) = action(scope, busyState, noticeState) {
    // The holders are read when the coroutine runs, not when refreshAdvisorPlan was called.
    val onWater by onWaterState; val fishingStarted by dateState; val fishingDays by periodState; val selected by speciesState
    var activeId by selectedState; var forecastRequested by forecastRequestedState; var status by noticeState
    // check and checkNotNull throw IllegalStateException, whose message action turns into the
    // notice.
    check(access) { "Персональные рекомендации доступны по подписке. Выберите тариф в профиле." }
    val targetArea = checkNotNull(area) { "Выберите участок на карте" }
    // The area is cached before any request, so it stays changed even if the refresh fails later.
    repo.dao.put(CacheEntry("advisor-v2-area", targetArea))
    val firstDay = if (onWater) LocalDate.now() else LocalDate.parse(fishingStarted)
    // The first day must fall between today and seven days ahead; otherwise require throws with
    // its default message. A bad saved date already throws in parse.
    require(!firstDay.isBefore(LocalDate.now()) && !firstDay.isAfter(LocalDate.now().plusDays(7)))
    val requested = JSONArray()
    // Days are requested one after another. Any failure aborts the loop, and since the plan is
    // written only after it, the old plan stays.
    repeat(fishingDays) { offset ->
        val day = firstDay.plusDays(offset.toLong())
        val timezone = URLEncoder.encode(timeZoneId, "UTF-8")
        // A blank selection requests all species; otherwise the selection must parse as an
        // integer.
        val speciesFilter = if (selected.isBlank()) "" else "&species_id=${selected.toInt()}"
        val bbox = URLEncoder.encode(targetArea, "UTF-8")
        val response = app.api.request(
            session.owner,
            "advisor-v2/recommendations?date=$day&timezone=$timezone&mode=all&min_evidence=low&start_hour=0&end_hour=24&limit=5$speciesFilter&bbox=$bbox",
        )
        val body = JSONObject(response)
        // Each response must match the selected species, the target area and exactly its own day.
        require(advisorRunMatches(body, selected, targetArea, setOf(firstDay.plusDays(offset.toLong()).toString()))) {
            "Прогноз другого вида или участка"
        }
        // When a species is selected, every returned recommendation must belong to it.
        require(
            body.getJSONArray("recommendations").objects()
                .all { selected.isBlank() || it.optInt("species_id") == selected.toInt() }
        )
        requested.put(body)
    }
    // The new plan replaces the old one whole, and the screen's cache observer picks it up.
    repo.dao.put(CacheEntry("advisor-v2-plan", requested.toString()))
    // Clearing the selection makes the screen fall back to the first candidate of the new plan.
    activeId = null; forecastRequested = true
    // Sync runs after the plan is saved, so a sync failure shows in the notice even though the
    // plan is already stored.
    syncAdvisorSessions(repo, app.api, session.owner); status = "План сохранён на устройстве."
}

/**
 * Only rows in state "pending" are sent. The session value goes first, then any feedback as a
 * "used" event linked by the session id, and finally the row is rewritten as "saved". A failing
 * request throws mid-loop: earlier rows are already saved, and this row stays pending, so a later
 * call sends it again.
 */
suspend fun syncAdvisorSessions(repo: JournalRepository, api: ApiClient, owner: String) {
    repo.dao.advisorSessions().forEach { row ->
        val stored = JSONObject(row.value)
        if (stored.optString("state") == "pending") {
            api.request(owner, "advisor-v2/sessions", stored.getJSONObject("value"))
            stored.optJSONObject("feedback")?.let { feedback ->
                api.request(owner, "advisor-v2/recommendations/${feedback.getString("candidate_id")}/feedback", JSONObject().put("id", feedback.getString("id")).put("event", "used").put("session_id", stored.getJSONObject("value").getString("id")))
            }
            repo.dao.put(CacheEntry(row.key, stored.put("state", "saved").toString()))
        }
    }
}
