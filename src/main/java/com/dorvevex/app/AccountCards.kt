package com.dorvevex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// The cards of the account route; each fills one VodoCard.

@Composable
internal fun AccountSessionCard(session: Session) = Column(Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
    Text(session.nickname, style = MaterialTheme.typography.titleMedium)
    // An empty access token means the server session ended; the journal stays on the device.
    Text(if (session.access.isEmpty()) "Вход не подтверждён. Войдите снова, чтобы синхронизировать данные." else "Вход выполнен. Записи синхронизируются с аккаунтом.")
}

@Composable
internal fun AccountIceModeCard(scope: CoroutineScope, app: FishingApplication, session: Session, iceMode: State<Boolean>) = Row(
    Modifier.fillMaxWidth().padding(24.dp),
    verticalAlignment = Alignment.CenterVertically,
    horizontalArrangement = Arrangement.spacedBy(12.dp),
) {
    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text("Подлёдная рыбалка", style = MaterialTheme.typography.titleMedium)
        Text(
            if (iceMode.value) "Новые уловы записываются как подлёдная ловля; журнал, статистика и карта показывают зимние уловы. Запись пути по воде выключена."
            else "Открытая вода: журнал, статистика и карта показывают уловы с воды.",
            style = MaterialTheme.typography.bodySmall,
        )
    }
    // The mode is stored per account; iceMode follows the stored value.
    Switch(iceMode.value, { ice -> scope.launch { app.sessions.setFishingMode(session.owner, ice) } })
}

@Composable
internal fun AccountThemeCard(theme: String, onTheme: (String) -> Unit) = Column(Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
    Text("Тема", style = MaterialTheme.typography.titleMedium)
    listOf(
        "system" to "Как в системе",
        "light" to "Светлая",
        "dark" to "Тёмная",
        "green" to "Зелёная",
        "high-contrast" to "Высокий контраст",
    ).forEach { (value, label) ->
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(label, Modifier.weight(1f))
            // The switches act as a radio group; tapping the active one keeps it on.
            Switch(theme == value, { onTheme(value) })
        }
    }
}

@Composable
internal fun AccountLicenseCard(repo: JournalRepository, app: FishingApplication, session: Session) = Column(Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
    EntitlementsScreen(repo)
    BillingCard(app, session, repo)
}

@Composable
internal fun AccountSyncCard(app: FishingApplication, session: Session, queue: State<List<PendingOperation>>, message: MutableState<String>) = Column(Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
    Text("Синхронизация", style = MaterialTheme.typography.titleMedium)
    // Conflicts and rejections wait for a choice in the journal; the rest goes with the next sync.
    val waiting = queue.value.count { it.state in setOf("conflict", "rejected") }
    Text(if (queue.value.isEmpty()) "Все изменения отправлены." else "В очереди: ${queue.value.size}" + (if (waiting > 0) ", ждут решения в журнале: $waiting." else "."))
    // Background work needs an access token, as on the account screen.
    Button(onClick = { app.schedule(session.owner); message.value = "Синхронизация начнётся, когда будет сеть." }, enabled = session.access.isNotEmpty()) { Text("Синхронизировать") }
}
