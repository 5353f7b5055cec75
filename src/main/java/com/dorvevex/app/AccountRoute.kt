/*
 * Builds the account screen as one scrolling page of cards for session, ice mode, theme, license,
 * sync, and data and privacy. It performs no work itself: each card gets the shared objects and
 * state holders from the caller, and user actions either go through those holders or through the
 * navigation controller.
 */
package com.dorvevex.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun AnimatedContentScope.AccountRoute(
    session: Session,
    scope: CoroutineScope,
    application: FishingApplication,
    iceMode: State<Boolean>,
    theme: String,
    onTheme: (String) -> Unit,
    repository: JournalRepository,
    queue: State<List<PendingOperation>>,
    message: MutableState<String>,
    nav: NavHostController,
    logout: MutableState<Boolean>,
    entry: NavBackStackEntry,
) = Page {
    ExperienceHeading("Ваше пространство", "Профиль", "Доступ, данные и настройки — в одном месте.")
    VodoCard(Modifier.fillMaxWidth()) { AccountSessionCard(session) }
    // iceMode is passed as a State rather than a plain Boolean, so the card reads the current
    // value when it recomposes.
    VodoCard(Modifier.fillMaxWidth()) { AccountIceModeCard(scope, application, session, iceMode) }
    VodoCard(Modifier.fillMaxWidth()) { AccountThemeCard(theme, onTheme) }
    VodoCard(Modifier.fillMaxWidth()) { AccountLicenseCard(repository, application, session) }
    // The queue and message holders are the caller's own, so changes made inside the sync card are
    // visible to the caller.
    VodoCard(Modifier.fillMaxWidth()) { AccountSyncCard(application, session, queue, message) }
    VodoCard(Modifier.fillMaxWidth()) {
        Column(
            Modifier.padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text("Данные и приватность", style = MaterialTheme.typography.titleMedium)
            ExternalAIChoice(application, session) { }
            DevicePermissions()
            // The route string has to match a destination registered on this controller, or the
            // navigation call throws.
            Button(onClick = { nav.navigate("import") }) { Text("Импорт данных") }
            // Reading queue.value here subscribes this page to the queue, so the count passed in
            // refreshes whenever the list changes.
            AccountPrivacy(application, session, repository, queue.value.size)
            ThirdPartyLicenses()
            Text("Данные остаются на устройстве после выхода и доступны после входа в тот же аккаунт. Android backup отключён.")
            // This only sets the shared flag to true; this function does nothing else to sign out.
            OutlinedButton({ logout.value = true }) { Text("Выйти") }
        }
    }
}
