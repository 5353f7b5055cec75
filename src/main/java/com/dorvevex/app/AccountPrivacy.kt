/*
 * Provides two account screens: one for deleting the account, which needs a password and a typed
 * confirmation word, and one that clears local data after the server has deleted the account.
 * Exporting is a two-step flow. startExport fetches the archive into the export state and opens
 * the system document picker, and the picker's callback writes that payload on the IO dispatcher.
 * One busy flag is shared by export and deletion, so neither can start while the other runs. The
 * message state is shown under the buttons while the dialog is closed and inside the dialog while
 * it is open.
 */
package com.dorvevex.app

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.IOException
import java.time.LocalDate
import java.util.concurrent.CancellationException

/**
 * Runs app.cleanupDeletedAccount for the owner and shows progress text, or a failure text with a
 * retry button when the cleanup throws.
 */
@Composable
fun DeletedAccountCleanup(app: FishingApplication, owner: String) {
    var retry by remember { mutableIntStateOf(0) }
    var failed by remember { mutableStateOf(false) }
    // Keying the effect on retry makes each retry press relaunch the cleanup, and failed is reset
    // first so the progress text returns while it runs.
    LaunchedEffect(owner, retry) {
        failed = false
        try { app.cleanupDeletedAccount(owner) }
        catch (error: Exception) {
            // Cancellation is rethrown so that leaving the screen or changing owner stops the
            // attempt instead of being shown as a failed cleanup.
            if (error is CancellationException) throw error
            failed = true
        }
    }
    Page {
        Text("Аккаунт удалён на сервере", style = MaterialTheme.typography.headlineSmall)
        Text(
            if (failed) "Не удалось очистить данные на этом устройстве. Повторите очистку."
            else "Очищаем локальный журнал и очередь…"
        )
        if (failed) Button(onClick = { retry++ }) { RetryLabel() }
    }
}

/**
 * Renders the export and delete controls for the signed-in session; queued is only shown as the
 * count of pending entries in the delete warning.
 */
@Composable
fun AccountPrivacy(
    app: FishingApplication,
    session: Session,
    repo: JournalRepository,
    queued: Int
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Stays true from the start of an export until the picker result is handled, and during
    // deletion; it disables both entry buttons and the dialog inputs.
    var busy by remember { mutableStateOf(false) }
    var confirming by remember { mutableStateOf(false) }
    var password by remember { mutableStateOf("") }
    var confirmation by remember { mutableStateOf("") }
    var message by remember { mutableStateOf("") }
    // Holds the exported archive until the document picker returns a destination.
    var export by remember { mutableStateOf<String?>(null) }
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/json")
    ) { destination ->
        val payload = export
        export = null
        if (destination == null) {
            busy = false
            message = "Сохранение отменено."
        } else {
            scope.launch {
                try {
                    // If no payload was stored, requireNotNull throws IllegalArgumentException,
                    // which the generic catch reports as a failed save.
                    val text = requireNotNull(payload)
                    withContext(Dispatchers.IO) {
                        // Mode "wt" truncates the chosen document, so replacing a longer existing
                        // file leaves no old bytes after the new JSON; a null stream becomes an
                        // IOException.
                        val stream = context.contentResolver.openOutputStream(destination, "wt")
                            ?: throw IOException("Destination unavailable")
                        stream.use {
                            it.write(text.toByteArray(Charsets.UTF_8))
                        }
                    }
                    message = "Архив сохранён. Храните его в безопасном месте."
                } catch (error: CancellationException) { throw error }
                catch (error: Exception) { message = "Не удалось сохранить архив. Попробуйте снова." }
                finally { busy = false }
            }
        }
    }
    // On success busy stays true, because the launcher callback clears it after the destination is
    // chosen or the picker is cancelled.
    fun startExport() {
        busy = true
        message = ""
        scope.launch {
            try {
                export = repo.exportAccount { app.api.request(session.owner, "me/export") }
                // The suggested name ends with the device's current date in LocalDate's ISO form
                // (year-month-day).
                launcher.launch("vodocode-account-${LocalDate.now()}.json")
            } catch (error: CancellationException) { throw error }
            catch (error: Exception) {
                export = null
                busy = false
                message = errorText(error)
            }
        }
    }
    // Dismissal is ignored while busy, so the dialog cannot be closed mid-deletion; closing clears
    // the typed password, the confirmation word and any message.
    fun closeConfirmation() {
        if (!busy) {
            confirming = false
            password = ""
            confirmation = ""
            message = ""
        }
    }
    SectionTitle("Ваши данные")
    Text(
        "Архив JSON содержит серверные данные и локальные уловы, точки и очередь. " +
            "В нём есть точные координаты. Скачанные файлы остаются у вас после удаления аккаунта."
    )
    OutlinedButton(onClick = ::startExport, enabled = !busy) {
        // The preparing label appears only when busy comes from an export, not from a deletion in
        // the dialog.
        Text(if (busy && !confirming) "Готовим архив…" else "Скачать все данные")
    }
    TextButton(
        onClick = { message = ""; confirming = true },
        enabled = !busy
    ) { DeleteAccountLabel() }
    Text("Для получения серверного архива и удаления нужен интернет.", style = MaterialTheme.typography.bodySmall)
    if (message.isNotBlank() && !confirming) Text(message)
    if (confirming) {
        AlertDialog(
            onDismissRequest = ::closeConfirmation,
            title = { DeleteDialogTitle() },
            text = {
                Column(
                    Modifier.heightIn(max = 440.dp).verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    Text(
                        "Аккаунт, уловы, точки и сессии на сервере и данные на этом устройстве " +
                            "будут удалены. Отменить действие нельзя. Записей в очереди: $queued. " +
                            "Сначала сохраните архив или синхронизируйте их."
                    )
                    Text(
                        "Резервные копии удаляются по политике хранения. Локальные копии на других " +
                            "устройствах и скачанные файлы нужно удалить отдельно."
                    )
                    // Input longer than 128 characters is rejected, and edits are ignored while a
                    // deletion is running.
                    Field("Текущий пароль", password, { if (!busy && it.length <= 128) password = it }, true)
                    Field("Введите УДАЛИТЬ", confirmation, { if (!busy) confirmation = it })
                    if (message.isNotBlank()) Text(message, color = MaterialTheme.colorScheme.error)
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        busy = true
                        message = ""
                        scope.launch {
                            // The password is cleared in finally whatever the outcome, so a retry
                            // always requires typing it again.
                            try { app.deleteAccount(session.owner, password) }
                            catch (error: CancellationException) { throw error }
                            catch (error: Exception) {
                                // Only an ApiFailure with code password_incorrect gets the
                                // wrong-password text; every other failure gets the generic
                                // connection message.
                                message = if (
                                    error is ApiFailure &&
                                    error.code == "password_incorrect"
                                ) "Неверный пароль. Аккаунт и локальные данные сохранены."
                                else "Не удалось подтвердить завершение удаления. " +
                                    "Проверьте связь и вход; локальные данные не очищаются без ответа сервера."
                            } finally { busy = false; password = "" }
                        }
                    },
                    enabled = !busy && password.isNotBlank() && confirmation == "УДАЛИТЬ"
                ) {
                    Text(
                        if (busy) "Удаляем…" else "Удалить навсегда",
                        color = MaterialTheme.colorScheme.error
                    )
                }
            },
            dismissButton = {
                TextButton(onClick = ::closeConfirmation, enabled = !busy) { CancelLabel() }
            }
        )
    }
}

/**
 * The RowScope receiver lets this label be called only inside row content such as a button's.
 */
@Composable
private fun RowScope.RetryLabel() = Text("Повторить очистку")

@Composable
private fun RowScope.DeleteAccountLabel() = Text("Удалить аккаунт", color = MaterialTheme.colorScheme.error)

@Composable
private fun DeleteDialogTitle() = Text("Удалить аккаунт навсегда?")

@Composable
private fun RowScope.CancelLabel() = Text("Отмена")
