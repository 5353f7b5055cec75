/*
 * Renders the app's Compose screens. FishingApp reads the session and deleted-account flows and
 * picks one of three screens: sign-in, cleanup of a deleted account, or the account screen. It
 * also keeps the theme choice in shared preferences. Page and Field are layout helpers used by the
 * forms. AuthScreen keeps its form fields as MutableState objects and hands them to submitAuth in
 * a coroutine. AccountScreen gets a repository for the owner, collects its DAO flows as state,
 * polls advisor availability and notifications while the screen is started, and passes all of this
 * state to AccountScreenContent, with dialogs for deleting a catch and signing out.
 */
package com.dorvevex.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.WindowManager
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.repeatOnLifecycle
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONObject

// Formats an ISO instant in the device zone; unparsable input shows a dash.
fun localTime(raw: String): String = runCatching {
    // Instant.parse accepts only ISO-8601 instants with a Z or an offset. runCatching turns any
    // parse exception into the dash, and a missing field read as empty text also ends there.
    Instant.parse(raw).atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm z"))
}.getOrDefault("—")

/**
 * Root composable that holds the theme choice and swaps whole screens from two flows. It shows
 * AuthScreen until both the session and the deleted list have emitted a value.
 */
@Composable
fun FishingApp(app: FishingApplication) {
    // collectAsStateWithLifecycle starts from null and collects only while the lifecycle is at
    // least STARTED, so the sign-in screen appears until the first session value arrives.
    val session by app.sessions.sessions.collectAsStateWithLifecycle(null)
    // Null until the deleted list has been read, so no account screen opens for a deleted account.
    val deleted: List<String>? by app.sessions.deletedAccounts.collectAsStateWithLifecycle(null)
    // remember looks up the preferences once per composition rather than on every recomposition.
    val preferences = remember { app.getSharedPreferences("appearance", Context.MODE_PRIVATE) }
    // Falls back to "system" both when the key is missing and when getString returns null, so
    // theme is never null.
    var theme by remember { mutableStateOf(preferences.getString("theme", "system") ?: "system") }
    // VodoTheme gets the same theme string that the account screen can change through its callback
    // below.
    VodoTheme(theme) {
    Surface(
        modifier = Modifier.fillMaxSize(),
        color = MaterialTheme.colorScheme.background,
    ) {
    // Copies the delegated state into locals so the null checks below can smart-cast; delegated
    // properties cannot be smart-cast directly.
    val current = session
    val gone = deleted
    // An account listed in deletedAccounts was deleted on the server while its local cleanup is
    // still pending or failed: the cleanup screen retries it and then leaves for sign-in.
    if (current == null || gone == null) AuthScreen(app)
    else if (current.owner in gone) DeletedAccountCleanup(app, current.owner)
    else AccountScreen(app, current, theme) { selected ->
        theme = selected
        // The mutable theme state redraws at once, and apply() writes the preference
        // asynchronously so the next launch starts with the same choice.
        preferences.edit().putString("theme", selected).apply()
    }
    }
    }
}

/**
 * Shared page frame: a column centred at the top, capped at 900 dp wide, that scrolls. Its
 * children are spaced 16 dp apart.
 */
@Composable
fun Page(content: @Composable ColumnScope.() -> Unit) = Box(
    Modifier.fillMaxSize(),
    contentAlignment = Alignment.TopCenter,
) {
    // imePadding comes before the inner padding, so the scrollable content shrinks above the soft
    // keyboard and focused fields stay reachable.
    Column(
        Modifier.widthIn(max = 900.dp).fillMaxSize().verticalScroll(rememberScrollState()).imePadding()
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        content = content,
    )
}

/**
 * Single-line outlined text field. The keyboard type comes from the flags and the label, and
 * password input is masked.
 */
@Composable
fun Field(
    label: String,
    value: String,
    onChange: (String) -> Unit,
    password: Boolean = false,
    decimal: Boolean = false,
) {
    // The colors are read from fieldColors() during composition, so they follow the active theme.
    val colors = fieldColors()
    OutlinedTextField(
        value,
        onChange,
        Modifier.fillMaxWidth(),
        label = { Text(label) },
        visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(
            keyboardType = when {
                // The first matching branch wins: a field flagged as both password and decimal
                // gets the password keyboard.
                password -> KeyboardType.Password
                decimal -> KeyboardType.Decimal
                // The email keyboard is chosen only when the label is exactly "Email", as in the
                // AuthScreen call. Any other label falls back to plain text.
                label == "Email" -> KeyboardType.Email
                else -> KeyboardType.Text
            },
        ),
        singleLine = true,
        shape = MaterialTheme.shapes.small,
        colors = colors,
    )
}

/**
 * Sign-in, registration and reset form. Each field keeps its MutableState object as well as a
 * delegate, so submitAuth can read the latest values and write the notice and busy flags from its
 * coroutine. onDone is passed through to submitAuth unchanged.
 */
@Composable
fun AuthScreen(app: FishingApplication, onDone: (() -> Unit)? = null) {
    // The mode string is the tab label, the key for every branch below and the submit button
    // caption.
    val modeState = remember { mutableStateOf("Вход") }
    var mode by modeState
    val emailState = remember { mutableStateOf("") }
    var email by emailState
    val passwordState = remember { mutableStateOf("") }
    var password by passwordState
    val nicknameState = remember { mutableStateOf("") }
    var nickname by nicknameState
    val termsAcceptedState = remember { mutableStateOf(false) }
    var termsAccepted by termsAcceptedState
    val context = LocalContext.current
    // One token field serves both the email confirmation code and the password reset code. Which
    // one it is depends on the mode.
    val tokenState = remember { mutableStateOf("") }
    var token by tokenState
    var revealToken by remember { mutableStateOf(false) }
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    val noticeState = remember { mutableStateOf("") }
    var notice by noticeState
    val scope = rememberCoroutineScope()
    Page {
        // The header is clipped to the large shape, so the image and the overlay share its rounded
        // corners.
        Box(Modifier.fillMaxWidth().height(260.dp).clip(MaterialTheme.shapes.large), contentAlignment = Alignment.TopStart) {
            Image(
                painterResource(R.drawable.water_dawn),
                null,
                Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
            // Drawn after the image inside the Box, so this tinted layer sits over the photo
            // behind the header text.
            Box(Modifier.fillMaxSize().background(Color(0xCCDCE6EF)))
            Column(
                Modifier.fillMaxSize().padding(12.dp),
                verticalArrangement = Arrangement.SpaceBetween,
            ) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Image(painterResource(R.drawable.brand_logo), "Код Водоёма / VodoCode", Modifier.width(280.dp).height(57.dp))
                }
                Text("Рыбалка.\nВ деталях.", color = Color(0xFF172432), style = MaterialTheme.typography.displayMedium.copy(fontSize = 44.sp, lineHeight = 46.sp))
                Text("У каждого места есть история. Сохраните свою.", color = Color(0xFF344756), style = MaterialTheme.typography.bodySmall)
            }
        }
        // Heading and subtitle follow the mode. Any mode other than "Вход" and "Регистрация" gets
        // the reset texts.
        ExperienceHeading(
            "Код Водоёма",
            when (mode) {
                "Вход" -> "С возвращением."
                "Регистрация" -> "Начните свою историю."
                else -> "Восстановите доступ."
            },
            when (mode) {
                "Вход" -> "Войдите, чтобы открыть ваши места и записи."
                "Регистрация" -> "Ваши места и уловы приватны по умолчанию. Пароль — от 12 символов."
                else -> "Отправим на email ссылку для смены пароля."
            },
        )
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            listOf("Вход", "Регистрация", "Сброс").forEach {
                // Switching tabs clears only the notice. Typed email, password and token are kept
                // across modes.
                TextButton(onClick = { mode = it; notice = "" }) { Text(it) }
            }
        }
        Field("Email", email, { email = it })
        // In "Сброс" mode the password field appears only after a reset code is typed, because
        // that is when a new password is needed.
        if (mode != "Сброс" || token.isNotBlank()) Field(
            "Пароль", password, { password = it }, true,
        )
        if (mode == "Регистрация") Field("Как к вам обращаться", nickname, { nickname = it })
        // The code field exists outside registration and stays hidden until the toggle is pressed.
        // The toggle does not clear the typed token.
        if (mode != "Регистрация") {
            TextButton({ revealToken = !revealToken }) { Text(if (revealToken) "Скрыть код" else "Ввести код") }
            if (revealToken) Field(
                    if (mode == "Сброс") "Код для смены пароля" else "Код подтверждения email",
                    token, { token = it }, true,
                )
        }
        if (mode == "Регистрация") {
            Row(verticalAlignment = Alignment.Top) {
                Checkbox(termsAccepted, { termsAccepted = it })
                Text("Принимаю условия использования")
            }
            // Opens the terms page in whatever app handles ACTION_VIEW for the URI.
            TextButton({ context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://site.example/legal/#terms"))) }) {
                Text("Условия использования")
            }
            Text("Данные аккаунта обрабатываются для предоставления сервиса. Внешний AI включается отдельно.")
        }
        TextButton({ context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://site.example/legal/#privacy"))) }) {
            Text("Политика конфиденциальности")
        }
        Text("На устройстве сохраняются настройки, сессия и офлайн-журнал. Рекламных трекеров нет.")
        // Submitting is blocked while a request runs. Registration also needs the terms checkbox
        // ticked; other modes ignore it.
        val canSubmit = !busy && (mode != "Регистрация" || termsAccepted)
        Button(
            {
                // busy is set before the coroutine starts, so the next recomposition disables the
                // button and a second tap cannot launch a second request.
                busy = true
                // submitAuth verifies a typed email code before login, registers with the terms,
                // or requests and confirms a password reset; it sets the notice and clears busy.
                scope.launch {
                    // Passes State holders rather than values, so submitAuth sees the current
                    // input and can update the notice and busy flags when it finishes.
                    submitAuth(app, onDone, modeState, tokenState, emailState, passwordState, nicknameState, termsAcceptedState, noticeState, busyState)
                }
            },
            enabled = canSubmit,
        ) { Text(if (busy) "Подождите…" else mode) }
        // The notice is shown only when non-empty. Switching mode empties it.
        if (notice.isNotEmpty()) Text(notice)
        Text("Для первого входа и подтверждения email нужен интернет.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        RecommendationDisclosure()
        ThirdPartyLicenses()
    }
}

/**
 * Signed-in shell. It remembers a repository per owner, turns DAO flows into State, runs two
 * polling loops tied to STARTED, and shows dialogs for deleting a catch and signing out.
 * AccountScreenContent builds the body from these State objects.
 */
@Composable
fun AccountScreen(
    app: FishingApplication,
    session: Session,
    theme: String,
    onTheme: (String) -> Unit,
) {
    val controller = rememberNavController()
    // Keyed on the owner, so a different account gets its own repository instead of reusing the
    // previous one.
    val repo = remember(session.owner) { app.repository(session.owner) }
    // Owner of the route recording currently running in WaterNavigationService, used to decide
    // whether the screen stays on.
    val recordingOwner by WaterNavigationService.runningOwner.collectAsStateWithLifecycle()
    val activity = LocalActivity.current
    // The effect is disposed and rerun when the activity, the recording owner or the account
    // changes. onDispose always clears the flag, so it is dropped when recording stops or another
    // account takes over.
    DisposableEffect(activity, recordingOwner, session.owner) {
        // Keep the screen on while this account records a route.
        if (recordingOwner == session.owner && activity != null) {
            activity.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
        onDispose {
            activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }
    // Lists start empty and cache entries start null until the DAO emits, so the first frame
    // renders with no data.
    val catchesState = repo.dao.observeCatches().collectAsStateWithLifecycle(emptyList())
    val queueState = repo.dao.observeQueue().collectAsStateWithLifecycle(emptyList())
    val waypointsState = repo.dao.observeWaypoints().collectAsStateWithLifecycle(emptyList())
    val waypointServersState = repo.dao.observeWaypointServers().collectAsStateWithLifecycle(emptyList())
    val syncRecoveryState = repo.dao.observeCache(SYNC_RECOVERY).collectAsStateWithLifecycle(null)
    val entitlementsState = repo.dao.observeCache("entitlements").collectAsStateWithLifecycle(null)
    val fishState = repo.dao.observeCache("fish").collectAsStateWithLifecycle(null)
    val luresState = repo.dao.observeCache("lures").collectAsStateWithLifecycle(null)
    val deleteCandidateState = remember { mutableStateOf<String?>(null) }
    var deleteCandidate by deleteCandidateState
    val statusState = remember { mutableStateOf("") }
    var status by statusState
    val logoutConfirmState = remember { mutableStateOf(false) }
    var logoutConfirm by logoutConfirmState
    // The mode flow is remembered per owner and reads as false until the stored value arrives.
    val iceModeState = remember(session.owner) { app.sessions.fishingMode(session.owner) }
        .collectAsStateWithLifecycle(false)
    // rememberSaveable keeps the map position and the expanded flag across configuration changes.
    val screenLatitudeState = rememberSaveable { mutableStateOf<Double?>(null) }
    val screenLongitudeState = rememberSaveable { mutableStateOf<Double?>(null) }
    val mapExpandedState = rememberSaveable { mutableStateOf(false) }
    var mapExpanded by mapExpandedState
    val scope = rememberCoroutineScope()
    val notificationHistoryState = repo.dao.observeCache("notification-inbox")
        .collectAsStateWithLifecycle(null)
    val notificationHistory by notificationHistoryState
    val notificationsExpandedState = remember { mutableStateOf(false) }
    var notificationsExpanded by notificationsExpandedState
    var notificationLoadError by remember { mutableStateOf("") }
    val openNotificationRequest by app.openNotifications.collectAsStateWithLifecycle()
    // The request is consumed by resetting the shared flag to false, so each request opens the
    // notification center once.
    LaunchedEffect(openNotificationRequest) {
        if (openNotificationRequest) {
            notificationsExpanded = true
            app.openNotifications.value = false
        }
    }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // The cached advisor state is shown first and then checked with the server while started.
    val advisorAvailabilityState = remember(session.owner) { mutableStateOf<String?>(null) }
    var advisorAvailability by advisorAvailabilityState
    val advisorCacheLoadedState = remember(session.owner) { mutableStateOf(false) }
    var advisorCacheLoaded by advisorCacheLoadedState
    val advisorStatusErrorState = remember(session.owner) { mutableStateOf("") }
    var advisorStatusError by advisorStatusErrorState
    // Keyed on access as well, so a refreshed token restarts the check. advisorCacheLoaded turns
    // true after the cached value is read, even if it is null. Without an access token only the
    // cache is used.
    LaunchedEffect(session.owner, session.access, lifecycle) {
        // The cached value is shown first. advisorCacheLoaded is set even when the cache holds
        // null, so the UI can tell "not read yet" from "nothing cached".
        advisorAvailability = repo.dao.cache(ADVISOR_AVAILABILITY_KEY)
        advisorCacheLoaded = true
        if (session.access.isEmpty()) return@LaunchedEffect
        // repeatOnLifecycle cancels the loop when the screen drops below STARTED and restarts it
        // when started again, so no checks run in the background.
        lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            while (isActive) {
                try {
                    advisorAvailability = app.sessions.refreshAdvisorAvailability(session, repo)
                    advisorStatusError = ""
                } catch (error: Exception) {
                    // Cancellation is rethrown so that stopping the lifecycle ends the loop
                    // instead of showing the advisor error.
                    if (error is CancellationException) throw error
                    advisorStatusError = "Настройки Advisor v2 не подтверждены. Повторим проверку автоматически."
                }
                // Waits 60 seconds between checks, after both success and failure. A failure
                // leaves the previous availability value in place.
                delay(60_000)
            }
        }
    }
    // Syncs notifications every 60 seconds while started. Keyed only on the owner, so a token
    // refresh does not restart it.
    LaunchedEffect(session.owner) {
        lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            while (isActive) {
                try {
                    app.syncNotifications(session.owner)
                } catch (error: Exception) {
                    // The saved inbox stays usable when a refresh fails.
                    if (error is CancellationException) throw error
                }
                delay(60_000)
            }
        }
    }
    // One-off sync triggered from the notification center. Success clears the load error; a
    // failure shows a message saying the saved messages are still available.
    fun refreshNotifications() {
        scope.launch {
            try {
                app.syncNotifications(session.owner)
                notificationLoadError = ""
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                notificationLoadError = "Не удалось получить новые сообщения. Сохранённые доступны без сети."
            }
        }
    }
    // Runs a suspend block and reports the outcome in status: cleared on success, or errorText of
    // the exception otherwise.
    fun action(block: suspend () -> Unit) {
        scope.launch {
            try {
                block()
                status = ""
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                status = errorText(error)
            }
        }
    }
    // The notification center is composed alongside the account UI while expanded. Its callbacks
    // mark messages read or unread, refresh and close.
    if (notificationsExpanded) NotificationCenter(
        app,
        session.owner,
        notificationHistory,
        notificationLoadError,
        { ids: List<String>, read: Boolean ->
            scope.launch {
                try {
                    // Marking finishes before refreshNotifications starts its own coroutine, so a
                    // failed refresh sets its own message rather than reaching this catch.
                    markNotifications(repo, session.owner, ids, read)
                    refreshNotifications()
                } catch (error: Exception) {
                    if (error is CancellationException) throw error
                    notificationLoadError = errorText(error)
                }
            }
        },
        { refreshNotifications() },
        { notificationsExpanded = false },
    )
    // Scheduling happens only when an access token exists, and runs again when the owner or token
    // changes.
    LaunchedEffect(session.owner, session.access) {
        if (session.access.isNotEmpty()) app.schedule(session.owner)
    }
    val entry = controller.currentBackStackEntryAsState()
    val editId = rememberSaveable { mutableStateOf<String?>(null) }
    // AccountScreenContent receives State holders rather than values, so its returned lambda can
    // read and change them. Scaffold calls it with the inner padding.
    val content = AccountScreenContent(
        session, controller, app, repo, iceModeState, catchesState, fishState, waypointsState, queueState,
        waypointServersState, syncRecoveryState, editId, scope, screenLatitudeState, screenLongitudeState,
        advisorAvailabilityState, advisorCacheLoadedState, mapExpandedState, advisorStatusErrorState, luresState,
        entitlementsState, theme, onTheme, entry, notificationHistoryState, notificationsExpandedState, statusState,
        deleteCandidateState, logoutConfirmState,
    )
    // The bar is hidden while the map is expanded and on the catch form.
    Scaffold(bottomBar = {
        if (!mapExpanded && entry.value?.destination?.route != "catch") AccountNavBarContent(controller, entry)
    }) { padding -> content(padding) }
    // deleteCandidate holds the id of the catch awaiting confirmation, and the dialog exists only
    // while it is non-null.
    deleteCandidate?.let { candidate ->
        AlertDialog(
            { deleteCandidate = null },
            confirmButton = {
                TextButton({
                    // Cleared before the coroutine starts, so the dialog closes at once whether or
                    // not the delete succeeds.
                    deleteCandidate = null
                    scope.launch {
                        try {
                            // The local delete runs first, then a sync is scheduled for the owner,
                            // matching the text that the catch disappears after synchronisation.
                            repo.delete(candidate)
                            app.schedule(session.owner)
                            status = ""
                        } catch (error: Exception) {
                            if (error is CancellationException) throw error
                            status = errorText(error)
                        }
                    }
                }) { Text("Удалить") }
            },
            dismissButton = { TextButton({ deleteCandidate = null }) { Text("Оставить") } },
            title = { Text("Удалить улов?") },
            text = { Text("После синхронизации улов исчезнет из журнала.") },
        )
    }
    // The confirmation reads the current queue size, for example "3 записей в очереди" with three
    // queued records.
    if (logoutConfirm) AlertDialog(
        { logoutConfirm = false },
        confirmButton = { TextButton({
            logoutConfirm = false
            // Signing out goes through action, so a failure shows in status and the confirmation
            // dialog stays closed.
            action { app.sessions.logout(session) }
        }) { Text("Выйти") } },
        dismissButton = { TextButton({ logoutConfirm = false }) { Text("Остаться") } },
        title = { Text("Выйти из аккаунта?") },
        text = { Text("${queueState.value.size} записей в очереди. Они сохранятся локально; отправка возобновится после входа. Без сети серверная сессия завершится по сроку действия.") },
    )
}

/**
 * Plan and usage summary built from the cached "entitlements" JSON. Nothing is requested from the
 * server here.
 */
@Composable
fun EntitlementsScreen(repo: JournalRepository) {
    val rawEntitlements by repo.dao.observeCache("entitlements").collectAsStateWithLifecycle(null)
    // The cached text is parsed again on each recomposition. When nothing is cached, descriptor is
    // null and the usage and trial lines are skipped.
    val descriptor = rawEntitlements?.let { JSONObject(it) }
    Text("Доступ и подписка", style = MaterialTheme.typography.titleLarge)
    // paidAccess decides from the raw cached string, and without a cache entry the free-tier
    // limits text is shown.
    Text(if (paidAccess(rawEntitlements)) "Возможности подписки доступны" else "Бесплатный тариф: 20 точек, 1 маршрут до 20 целей, прогноз на 24 часа, статистика за 30 дней.")
    Text("При регистрации — 15 дней возможностей подписки без карты. После окончания ваши записи сохраняются.")
    val usage = descriptor?.optJSONObject("usage")
    // The daily count shows only when the key exists, and the period count is appended only when
    // present. For example, {"ai_daily_remaining":3,"ai_period_remaining":40} gives "Осталось AI
    // сегодня: 3; за период: 40".
    if (usage?.has("ai_daily_remaining") == true) Text("Осталось AI сегодня: ${usage.optInt("ai_daily_remaining")}${if (usage.has("ai_period_remaining")) "; за период: ${usage.optInt("ai_period_remaining")}" else ""}")
    // Shown whenever the cache parsed. A missing or unparsable trial_ends_at shows as the dash
    // from localTime.
    if (descriptor != null) Text("Trial до: ${localTime(descriptor.optString("trial_ends_at"))}. Срок и права проверяет сервер; офлайн данные могут устареть.")
}
