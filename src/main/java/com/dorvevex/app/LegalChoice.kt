/*
 * Shows a consent checkbox for external AI explanations for the signed-in owner. It loads the
 * saved choice from the server first, then writes each toggle back to it. The checkbox is disabled
 * until the load succeeds and while a write is pending, and it only ever shows the value the
 * server returns. Each outcome goes to the caller through onChoice, which gets false whenever the
 * choice is unknown.
 */
package com.dorvevex.app

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.UUID
import java.util.concurrent.CancellationException

@Composable
fun ExternalAIChoice(
    app: FishingApplication,
    session: Session,
    onChoice: (Boolean) -> Unit = {}
) {
    // Keyed on session.owner, so a new owner starts unchecked and unloaded until that owner's
    // value arrives.
    var allowed by remember(session.owner) { mutableStateOf(false) }
    var loaded by remember(session.owner) { mutableStateOf(false) }
    // Not keyed on the owner, so a pending write and its notice carry over an owner change.
    var busy by remember { mutableStateOf(false) }
    var notice by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    LaunchedEffect(session.owner) {
        try {
            val latest = JSONObject(app.api.request(session.owner, "me/external-ai"))
            allowed = latest.getBoolean("allowed")
            loaded = true
            onChoice(allowed)
        } catch (e: Exception) {
            // Coroutine cancellation, as when the owner changes or the composable leaves, must
            // propagate rather than show the unavailable notice.
            if (e is CancellationException) throw e
            // loaded stays false here, so the checkbox remains disabled for this owner.
            notice = "Настройка AI недоступна. Используется план без внешнего AI."
            onChoice(false)
        }
    }

    Row {
        // Unchecking reports false to the caller at once, before the server answers, while
        // checking reports true only after confirmation.
        Checkbox(
            checked = allowed,
            enabled = loaded && !busy,
            onCheckedChange = { checked ->
                busy = true
                if (!checked) onChoice(false)
                scope.launch {
                    // Each toggle sends a fresh random operation id alongside the requested value.
                    try {
                        // The server's answer is the confirmed choice.
                        val body = JSONObject()
                            .put("operation_id", UUID.randomUUID().toString())
                            .put("allowed", checked)
                            .put("document_version", "2026-10-10")
                        val confirmed = JSONObject(
                            app.api.request(
                                session.owner,
                                "me/external-ai",
                                body
                            )
                        )
                        // allowed is never set from the tapped value, so after a failed request
                        // the box keeps its previous state.
                        allowed = confirmed.getBoolean("allowed")
                        onChoice(allowed)
                        notice = if (allowed) "Разрешение сохранено на сервере."
                        else "Разрешение отозвано на сервере."
                    } catch (e: Exception) {
                        if (e is CancellationException) throw e
                        notice = "Сервер не подтвердил изменение. Проверьте интернет."
                    } finally {
                        // Runs on success, failure and cancellation alike, so the checkbox is
                        // always re-enabled.
                        busy = false
                    }
                }
            }
        )
        Text("Разрешаю внешние AI-пояснения")
    }
    Text("Производные признаки передаются через Polza поставщику модели. " +
        "Точные точки, email и заметки не отправляются. Отказ не отключает журнал.")
    TextButton(
        onClick = {
            context.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/legal/#ai-choice"))
            )
        },
        content = { Text("Политика и замена поставщика") }
    )
    // The empty string means no message has been set yet.
    if (notice.isNotEmpty()) Text(notice)
}
